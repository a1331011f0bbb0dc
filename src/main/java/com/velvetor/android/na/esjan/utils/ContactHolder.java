/*
 * Displays one contact row. bindContact sets the name and number text, links the QuickContactBadge
 * to the contact's lookup URI when one exists, and draws a circular photo or the default icon.
 * Taps on the name or number text are forwarded to whichever OnContactClickListener was set,
 * together with the currently bound contact.
 */
package com.velvetor.android.na.esjan.utils;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import com.velvetor.android.common.utils.contactlib.Contact;
import com.velvetor.android.na.esjan.R;

import java.io.IOException;

public class ContactHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private Contact mContact;
    private final QuickContactBadge mImage;
    private final TextView mName;
    private final TextView mMsisdn;
    private OnContactClickListener myListener=null;
    
    
    public  ContactHolder(View itemView) {
        super(itemView);
               
        mName = (TextView) itemView.findViewById(R.id.item_name);
        
        mName.setOnClickListener(this);
        mMsisdn = (TextView) itemView.findViewById(R.id.item_msisdn);
        // The number view shares this handler; because it is also a TextView, onClick reports its
        // taps as name clicks.
        mMsisdn.setOnClickListener(this);
        mImage = (QuickContactBadge) itemView.findViewById(R.id.item_image);
        

    }
    
    public void setOnContactClickListener(OnContactClickListener listener) {
    	myListener = listener;
    }
    public void bindContact(Contact contact) {
        mContact = contact;
        mName.setText(contact.getName());
        mMsisdn.setText(contact.getMsisdn());
        if(mContact.getContactUri()!=null)
        	mImage.assignContactUri(mContact.getContactUri());
        if (contact.getPhotoUri() != null) {
	    	try {
				mImage.setImageBitmap(GraphicsUtils.getCircleBitmap(itemView.getContext(),contact.getPhotoUri(),64));
			} catch (IOException e) {
				mImage.setImageBitmap(GraphicsUtils.getCircleBitmap(itemView.getContext(),R.drawable.ic_action_person,64));
			}
        } else {
	    	mImage.setImageBitmap(GraphicsUtils.getCircleBitmap(itemView.getContext(),R.drawable.ic_action_person,64));
        }
    }

	@Override
	public void onClick(View v) {

		Log.d("AMIMD",mContact.getName()+v.toString());
		if(myListener!=null) {
			// Dispatch is chosen by the clicked view's type: TextView is tested first, then
			// QuickContactBadge.
			if(v instanceof TextView)
				myListener.onNameClick(mContact);
			else if(v instanceof QuickContactBadge)
				myListener.onPhotoClick(mContact);
		}
	}
}
