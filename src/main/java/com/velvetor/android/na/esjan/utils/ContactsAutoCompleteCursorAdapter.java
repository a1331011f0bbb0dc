/*
 * Backs a contacts autocomplete field. As the user types, runQueryOnBackgroundThread finds phone
 * rows whose display name or number contains the typed text. bindView shows each row's name and
 * number in contact_list_item. convertToString puts the chosen row's display name into the text
 * field.
 */
package com.velvetor.android.na.esjan.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.TextView;

import com.velvetor.android.na.esjan.R;

public class ContactsAutoCompleteCursorAdapter extends CursorAdapter implements Filterable {
    
	
	private TextView mName;
	private TextView mNumber;
	private TextView mType;

	private ContentResolver mContent;

	public ContactsAutoCompleteCursorAdapter(Context context, Cursor c) {
		super(context, c);
		mContent = context.getContentResolver();
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		View ret =  LayoutInflater.from(context).inflate(R.layout.contact_list_item,null);
		return ret;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		// Get the column indexes we will need.
		int nameIdx = cursor
				.getColumnIndexOrThrow(Phone.DISPLAY_NAME);
		int numberIdx = cursor.getColumnIndex(Phone.NUMBER);

		String name = cursor.getString(nameIdx);
		String number = cursor.getString(numberIdx);

		mName=(TextView) view.findViewById(R.id.item_name);
		mNumber=(TextView) view.findViewById(R.id.item_msisdn);
		mName.setText(name);
		
		if (number != null) {
			mNumber.setText(number);
		}

	}

	@Override
	public String convertToString(Cursor cursor) {

		// Get the label for this row out of the "name" column
		final int columnIndex = cursor
				.getColumnIndexOrThrow(Phone.DISPLAY_NAME);
		final String str = cursor.getString(columnIndex);
		return str;
	}

	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {

		Cursor cursor = null;

		// A null constraint returns a null cursor, so no suggestions are shown.
		if (constraint != null) {

			// A filter query provider set by the caller replaces the built-in search entirely.
			if (getFilterQueryProvider() != null) {
				return getFilterQueryProvider().runQuery(constraint);
			}
			
			String[] projection = { Phone._ID, Phone.DISPLAY_NAME,
					Phone.TYPE, Phone.NUMBER };
			String selection ="UPPER("+Phone.DISPLAY_NAME + ") LIKE ?"
					+ " or UPPER("
					+ Phone.NUMBER
					+ ") LIKE ? ";
			// Both sides are upper-cased, so typing "ann" becomes %ANN% and matches "Joanne"
			// regardless of case. The typed text goes in as a selection argument, not spliced into
			// the SQL.
			String pattern = "%" + constraint.toString().toUpperCase() + "%";
			String[] selectionArgs = { pattern, pattern };
					
			// Results are sorted by display name using the localized collation.
			cursor = mContent.query(
					
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					  projection 
					, selection 
					, selectionArgs
					, Phone.DISPLAY_NAME
					+ " COLLATE LOCALIZED ASC");

		}
		return cursor;
		

	}

}
