package com.velvetor.android.na.esjan.utils;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

/**
 * This interface defines constants for the Cursor and CursorLoader, based on constants
 * defined in the {@link android.provider.ContactsContract.CommonDataKinds.Phone} class.
 */
public interface ContactsQuery {

    // An identifier for the loader
    final static int QUERY_ID = 1;

    // A content URI for the phone numbers table
    final static Uri CONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

    // The search/filter query Uri
    final static Uri FILTER_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI;


    // The projection for the CursorLoader query. This is a list of columns that the Contacts
    // Provider should return in the Cursor.
    @SuppressLint("InlinedApi")
	final static String[] PROJECTION = {

            // The contact's row id
            Phone.CONTACT_ID,    

            // A pointer to the contact that is guaranteed to be more permanent than _ID. Given
            // a contact's current _ID value and LOOKUP_KEY, the Contacts Provider can generate
            // a "permanent" contact URI.
            Phone.LOOKUP_KEY,

            Phone.DISPLAY_NAME,

                    // The thumbnail photo
					Phone.PHOTO_THUMBNAIL_URI,
                    Phone.HAS_PHONE_NUMBER,

                    Phone.NUMBER,
                    Phone.PHOTO_URI,
            // Placeholder column for the sort key (should order by display_name)
            Phone.DISPLAY_NAME,
    };

    // The query column numbers which map to each value in the projection
    final static int ID = 0;
    /**
     * These indexes must follow the order of PROJECTION. Reordering one without the other makes
     * ContactsAdapter read the wrong columns.
     */
    final static int LOOKUP_KEY = 1;
    final static int DISPLAY_NAME = 2;
    /**
     * This column holds PHOTO_THUMBNAIL_URI, a URI string.
     */
    final static int PHOTO_THUMBNAIL_DATA = 3;
    final static int HAS_PHONE_NUMBER = 4;
    final static int PHONE_NUMBER = 5;
    final static int PHOTO_URI = 6;

    /**
     * DISPLAY_NAME appears twice in PROJECTION; this index points to the second copy.
     */
    final static int SORT_KEY = 7;
    
	/**
	 * Keeps only visible contacts that have a non-empty name and a phone number.
	 */
	@SuppressLint("InlinedApi")
	final static String SELECTION =
	        Phone.DISPLAY_NAME + "<>'' AND " + Phone.IN_VISIBLE_GROUP + "=1 AND " + Phone.HAS_PHONE_NUMBER + "=1";

    // Sort order for the query result
    @SuppressLint("InlinedApi")
	final static String  SORT_ORDER =
            Phone.DISPLAY_NAME;



  
}
