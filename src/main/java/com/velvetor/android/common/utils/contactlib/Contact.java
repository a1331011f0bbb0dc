/*
 * Carries one contact (id, name, main number, further numbers, picture and contact URIs) between
 * screens as a Parcelable. The Parcel constructor and writeToParcel must handle the same fields in
 * the same order, because a Parcel holds only values and no field names. Most fields are plain
 * holders, with one exception: setPhotoUri also accepts the URI as a string and parses it.
 */
package com.velvetor.android.common.utils.contactlib;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Vector;

/**
 * A contact from the contacts provider, or just a number. getName gives the number while no name
 * is known, which the lists use to find unnamed rows.
 */
public class Contact implements Parcelable {
	private String id;
	private String name;
	private String msisdn;
	/**
	 * Starts as an empty vector so the Parcel constructor can read the list into it in place
	 * instead of creating one.
	 */
	private Vector<String> msisdnVector = new Vector<String>();
	private Uri photoUri;
	private Uri contactUri;

	public Contact() {
	}

	public Contact(String msisdn) {
		this.msisdn = msisdn;
	}

	/**
	 * Reads three strings, the list and the two URIs in exactly the order writeToParcel writes
	 * them; reordering one side and not the other would shift every later field.
	 */
	private Contact(Parcel in) {
		id = in.readString();
		name = in.readString();
		msisdn = in.readString();
		// readStringList fills the given vector, which is why the field is never null at this
		// point.
		in.readStringList(msisdnVector);
		photoUri = in.readParcelable(Uri.class.getClassLoader());
		contactUri = in.readParcelable(Uri.class.getClassLoader());
	}

	/**
	 * Parcelable needs this static CREATOR so Android can rebuild contacts, singly or as arrays,
	 * from a Parcel.
	 */
	public static final Creator<Contact> CREATOR = new Creator<Contact>() {
		@Override
		public Contact createFromParcel(Parcel in) {
			return new Contact(in);
		}

		@Override
		public Contact[] newArray(int size) {
			return new Contact[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(name);
		dest.writeString(msisdn);
		dest.writeStringList(msisdnVector);
		dest.writeParcelable(photoUri, flags);
		dest.writeParcelable(contactUri, flags);
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name != null ? name : msisdn;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMsisdn() {
		return msisdn;
	}

	public void setMsisdn(String msisdn) {
		this.msisdn = msisdn;
	}

	public void setMsisdnVector(Vector<String> msisdnVector) {
		this.msisdnVector = msisdnVector;
	}

	public Uri getPhotoUri() {
		return photoUri;
	}

	public void setPhotoUri(Uri photoUri) {
		this.photoUri = photoUri;
	}

	public void setPhotoUri(String photoUri) {
		// A null string clears the picture instead of being handed to Uri.parse.
		this.photoUri = photoUri != null ? Uri.parse(photoUri) : null;
	}

	public Uri getContactUri() {
		return contactUri;
	}

	public void setContactUri(Uri contactUri) {
		this.contactUri = contactUri;
	}
}
