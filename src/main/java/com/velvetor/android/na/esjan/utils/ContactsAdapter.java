/*
 * Shows contacts in a RecyclerView and relays row clicks. The list is filled either from a
 * caller's list or by swapCursor, which turns each cursor row into a Contact using ContactsQuery's
 * column positions. Each bound holder gets this adapter as its listener. The adapter passes name,
 * photo and number clicks on to the outside listener, if one is set.
 */
package com.velvetor.android.na.esjan.utils;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velvetor.android.common.utils.contactlib.Contact;
import com.velvetor.android.na.esjan.R;

import java.util.List;

public class ContactsAdapter extends RecyclerView.Adapter<ContactHolder> implements OnContactClickListener{
	private List<Contact> mContactList;
	private Cursor mCursor;
	private final Context context;
	private OnContactClickListener listener=null;
	
	public ContactsAdapter(Context ctx,List<Contact> myList) {
		this.mContactList = myList;
		this.context = ctx;
	}
	public void setContactList(List<Contact> mylist ) {
		this.mContactList = mylist;
		this.notifyDataSetChanged();
	}
	
	 @Override
	    public ContactHolder onCreateViewHolder(ViewGroup parent, int viewType) {
	    	
	        View view = LayoutInflater.from(parent.getContext())
	          .inflate(R.layout.contact_list_item, parent, false);
	        return new ContactHolder(view);
	    }
	  
	  @Override
	    public void onBindViewHolder(ContactHolder holder, int pos) {
		  Contact contact = mContactList.get(pos);
	        holder.bindContact(contact);
	        // Set on every bind so that recycled holders keep reporting to this adapter.
	        holder.setOnContactClickListener(this);
	    }
	public void updateContactList(List<Contact> myList) {
	     this.mContactList = myList;
	}
	
	public void setOnContactClickListener(OnContactClickListener listener) {
		this.listener = listener;
	}
	@Override
	public int getItemCount() {
	    return mContactList.size();
	}

	/**
	 * Rebuilds the current list in place, so mContactList must be mutable. Values are read by
	 * index, so the cursor must follow ContactsQuery.PROJECTION's column order.
	 */
	public void swapCursor(Cursor cursor) {
		this.mCursor = cursor;
		// The list is cleared even for a null cursor, but in that case notifyDataSetChanged is not
		// called.
		mContactList.clear();
		if(cursor!=null) {
			cursor.moveToFirst();
			while(cursor.isAfterLast() == false) {
				Contact contact = new Contact();
		    	contact.setContactUri(ContactsContract.Contacts.getLookupUri(cursor.getLong(ContactsQuery.ID), cursor.getString(ContactsQuery.LOOKUP_KEY)));
		    	contact.setId(cursor.getString(ContactsQuery.ID));
		    	contact.setName(cursor.getString(ContactsQuery.DISPLAY_NAME));
		    	contact.setPhotoUri(cursor.getString(ContactsQuery.PHOTO_THUMBNAIL_DATA));
		    	// HAS_PHONE_NUMBER is read as a string. Only "1" copies the number; any other
		    	// value leaves the contact's number unset.
		    	if(cursor.getString(ContactsQuery.HAS_PHONE_NUMBER).equals("1")) {
		    		contact.setMsisdn(cursor.getString(ContactsQuery.PHONE_NUMBER));
		    	}
		    	mContactList.add(contact);
				cursor.moveToNext();
			}
			notifyDataSetChanged();
		}
   	
	}
	@Override
	public void onNameClick(Contact contact) {
		Log.d("AMIMD", "On name click: "+contact.getName());
		if(listener!=null) listener.onNameClick(contact);
		
	}
	@Override
	public void onPhotoClick(Contact contact) {
		Log.d("AMIMD", "On photo click: "+contact.getPhotoUri());
		if(listener!=null) 
			listener.onPhotoClick(contact);
		
	}
	@Override
	public void onMsisdnClick(Contact contact) {
		Log.d("AMIMD", "On name click: "+contact.getName());
		if(listener!=null) 
			listener.onMsisdnClick(contact);
		
	}
}
