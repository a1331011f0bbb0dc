/*
 * Static helpers that query the Android contacts provider through the caller's Context and turn
 * the rows into a phone number, a display name or a Contact. getContactPhoto is the shared base:
 * it reads a contact's name and id from a URI and derives the photo URI. getContact and
 * getContactInfo both start from its result and add phone numbers, and getContactNameByFullNumber
 * builds a PhoneLookup filter URI and hands it to getContactInfo. Each method closes the cursors
 * it opens before returning.
 */
package com.velvetor.android.common.utils.contactlib;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;

import java.util.Vector;

public class ContactListUtils {

    /**
     * Returns the NUMBER of the first phone row for the contact id, or an empty string when the
     * contact has no phone rows.
     */
    public static String getContactNumber(Context ctx, String contactID) {
        String contactNumber = "";
        Cursor cursorPhone = ctx.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                new String[]{String.valueOf(contactID)},
                null);

        if (cursorPhone.moveToFirst()) {
            contactNumber = cursorPhone.getString(cursorPhone.
                    getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
        }

        cursorPhone.close();

        return contactNumber;
    }

    /**
     * Matches the needle anywhere in the stored number with LIKE. With several matches the loop
     * keeps overwriting name, so the last row's display name is returned; with none it returns an
     * empty string.
     */
    public static String getContactName(Context ctx, String needle) {
        String name = "";

        ContentResolver cr = ctx.getContentResolver();
        Cursor c = cr.query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data._ID,
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME},
                ContactsContract.CommonDataKinds.Phone.NUMBER + " like ?",
                new String[]{"%" + needle + "%"},
                null);
        while (c.moveToNext()) {
            String id = c.getString(0);
            String number = c.getString(1);
            name = c.getString(2);
            Log.d("id", id);
            Log.d("number", number);
        }
        c.close();
        return name;
    }

    public static Contact getContactNameByFullNumber(Context ctx, String number) {
        // define the base Uri object
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Contact mContact = getContactInfo(ctx, uri);
        // When no number was found, the caller's number is kept as the MSISDN so the Contact still
        // carries it.
        if (mContact.getMsisdn() == null)
            mContact.setMsisdn(number);
        return mContact;
    }

    /**
     * Returns a Contact with only its name and photo URI set. With no matching row both stay
     * unset, and a URI the provider rejects is logged and yields the same empty Contact.
     */
    public static Contact getContactPhoto(Context ctx, Uri cUri) {
        Contact mContact = new Contact();
        String id = "";
        try {
            ContentResolver cr = ctx.getContentResolver();
            Cursor contactLookup = cr.query(cUri, new String[]{
                    ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.Contacts.HAS_PHONE_NUMBER,
                    ContactsContract.Contacts.PHOTO_ID
            }, null, null, null);
            try {
                if (contactLookup != null && contactLookup.getCount() > 0) {
                    // Only the first row is used, even if the URI matches several contacts.
                    contactLookup.moveToNext();
                    mContact.setName(contactLookup.getString(contactLookup.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
                    id = contactLookup.getString(contactLookup.getColumnIndex(ContactsContract.Contacts._ID));
                }
            } finally {
                if (contactLookup != null)
                    contactLookup.close();
            }
        } catch (IllegalArgumentException ex) {
            Log.d("AMIMD", "cUri empty: " + ex.getMessage());
        }

        // The photo URI is the contact's entry under Contacts.CONTENT_URI with the Photo directory
        // appended. It is built only when an id was read, since parsing an empty id would throw
        // NumberFormatException.
        if (!id.equals(""))
            mContact.setPhotoUri(Uri.withAppendedPath(ContentUris.withAppendedId(
                    ContactsContract.Contacts.CONTENT_URI,
                    Long.parseLong(id)),
                    ContactsContract.Contacts.Photo.CONTENT_DIRECTORY));

        return mContact;
    }

    public static Contact getContact(Context ctx, String cUri) {
        return getContact(ctx, Uri.parse(cUri));
    }

    public static Contact getContact(Context ctx, Uri cUri) {
        Uri contactUri = cUri;
        String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER};

        Cursor cursor = ctx.getContentResolver().query(contactUri,
                projection,    // Which columns to return
                null,          // Which rows to return (all rows)
                null,          // Selection arguments (none)
                null);         // Ordering

        // this returns only one although there can be more in fact
        // With no row the number stays null.
        boolean found = cursor.moveToFirst();

        int column = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
        String number = found ? cursor.getString(column) : null;
        cursor.close();
        // Name and photo come from a second query on the same URI. The number from this query then
        // overwrites any MSISDN on that Contact, null included.
        Contact mContact = getContactPhoto(ctx, cUri);
        mContact.setMsisdn(number);
        return mContact;
    }

    /**
     * Collects every phone number of the contact whose id is the URI's last path segment, in
     * provider row order. The first becomes the Contact's MSISDN and all of them form its MSISDN
     * vector; with no numbers, the Contact from getContactPhoto is returned without an MSISDN.
     */
    public static Contact getContactInfo(Context ctx, Uri cUri) {
        Vector<String> mMsisdns = new Vector<String>();
        String cId = cUri.getLastPathSegment();

        Cursor c = ctx.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
                new String[]{cId},
                null);

        if (c != null) {
            int phoneIdx = c.getColumnIndex(Phone.NUMBER);
            int phoneType = c.getColumnIndex(Phone.TYPE);
            if (c.getCount() > 1) {
                CharSequence[] numbers;
                numbers = new CharSequence[c.getCount()];
                int i = 0;
                String number;
                if (c.moveToFirst()) {
                    for (; !c.isAfterLast(); c.moveToNext()) {
                        // the current one should be "type: number"
                        String type = (String) Phone.getTypeLabel(ctx.getResources(), c.getInt(phoneType), "");
                        number = type + ": " + c.getString(phoneIdx);

                        numbers[i++] = number;
                        mMsisdns.add(c.getString(phoneIdx));
                    }
                }
            } else if (c.getCount() == 1 && phoneIdx > 0) {
                c.moveToFirst();
                mMsisdns.add(c.getString(phoneIdx));
            }
            c.close();
        }
        Contact mContact = getContactPhoto(ctx, cUri);
        if (!mMsisdns.isEmpty()) {
            mContact.setMsisdn(mMsisdns.elementAt(0));
            mContact.setMsisdnVector(mMsisdns);
        }
        return mContact;
    }

}
