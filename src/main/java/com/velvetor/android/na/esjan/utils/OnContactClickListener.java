/*
 * Callbacks for taps on a contact's name, number or photo, each given the tapped contact.
 */
package com.velvetor.android.na.esjan.utils;

import com.velvetor.android.common.utils.contactlib.Contact;

public interface OnContactClickListener {
	void onNameClick(Contact contact);
	void onMsisdnClick(Contact contact);
	void onPhotoClick(Contact contact);
}
