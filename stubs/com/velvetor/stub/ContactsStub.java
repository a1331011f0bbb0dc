/*
 * Stand-in for Android's contacts provider (authority com.android.contacts), which Robolectric
 * does not have. The start and the tests register it through Robolectric and insert a few
 * contacts; it answers the queries the app makes (the Phone table and its filter, PhoneLookup,
 * Data and Contacts) from one in-memory table, one number a contact.
 */
package com.velvetor.stub;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ContactsStub extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("create table contacts (_id integer primary key autoincrement, contact_id integer,"
				+ " lookup text, display_name text, data1 text, data2 integer default 2,"
				+ " has_phone_number integer default 1, in_visible_group integer default 1,"
				+ " photo_id integer, photo_uri text, photo_thumb_uri text)");
		return true;
	}

	/** Adds a contact from its display_name and data1 (the number). */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = db.insert("contacts", null, values);
		db.execSQL("update contacts set contact_id = _id, lookup = 'lookup' || _id where _id = ?", new Object[] {id});
		return Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(id));
	}

	/**
	 * A filter URI (data/phones/filter/x, phone_lookup/x) narrows the rows: the phone filter to
	 * names or numbers that hold x, the lookup to the numbers that Android takes for the number x.
	 * A URI that ends in an id (contacts/2, data/phones/3) addresses that row alone.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String path = uri.getPath();
		String term = uri.getLastPathSegment();
		List<String> filterArgs = new ArrayList<>();
		String filter;
		if (path.startsWith("/phone_lookup/")) {
			try (Cursor all = db.query("contacts", new String[] {"_id", "data1"}, null, null, null, null, null)) {
				while (all.moveToNext()) {
					if (PhoneNumberUtils.compare(term, all.getString(1))) filterArgs.add(all.getString(0));
				}
			}
			filter = "_id in (" + String.join(",", Collections.nCopies(filterArgs.size(), "?")) + ")";
		} else if (path.startsWith("/data/phones/filter/")) {
			filter = "(display_name like ? or data1 like ?)";
			filterArgs.add("%" + term + "%");
			filterArgs.add("%" + term + "%");
		} else if (term != null && term.matches("\\d+")) {
			filter = "_id = ?";
			filterArgs.add(term);
		} else {
			return db.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
		}
		if (selectionArgs != null) {
			filterArgs.addAll(Arrays.asList(selectionArgs));
		}
		String where = selection == null ? filter : filter + " and (" + selection + ")";
		return db.query("contacts", projection, where, filterArgs.toArray(new String[0]), null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete("contacts", selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update("contacts", values, selection, selectionArgs);
	}
}
