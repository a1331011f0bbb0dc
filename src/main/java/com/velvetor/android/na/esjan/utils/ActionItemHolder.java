/*
 * Holds and fills one row of the recent-actions list. bindActionItem stores the item and shows its
 * contact's name, its formatted time and a circular photo of size 64, falling back to the default
 * person icon. The stored item is what both click handlers read. Tapping the row opens the
 * contact's history, and tapping the call icon opens the outgoing-call screen for the contact's
 * number.
 */
package com.velvetor.android.na.esjan.utils;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvetor.android.common.utils.commonlib.domain.ActionItem;
import com.velvetor.android.na.esjan.OutGoingCallActivity;
import com.velvetor.android.na.esjan.R;
import com.velvetor.android.na.esjan.UserHistoryActivity;

import java.io.IOException;

public class ActionItemHolder extends RecyclerView.ViewHolder  implements View.OnClickListener
{ 
    private ActionItem mActionItem;
    private final ImageView mImage, mCallImage;
    private final TextView mName;
    private final TextView mTime;
    private OnRecentItemClickListener<ActionItem> itemClickListener;
    
    public ActionItemHolder(View itemView) 
    	{
	        super(itemView);
	        itemView.setOnClickListener(this);
	        mName=(TextView) itemView.findViewById(R.id.recentitem_name);
			mTime=(TextView) itemView.findViewById(R.id.recentitem_time);
			mImage = (ImageView) itemView.findViewById(R.id.item_image);
	        mCallImage = (ImageView) itemView.findViewById(R.id.recentitem_call);
	        // This anonymous listener reads mActionItem at click time, so it dials whichever item
	        // was last bound to this recycled holder.
	        mCallImage.setOnClickListener(new ImageView.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent ii = new Intent(v.getContext(),OutGoingCallActivity.class);
		            ii.putExtra("msisdn", mActionItem.getContact().getMsisdn());
		            v.getContext().startActivity(ii);
				}
			});
	        
    	}
    public void bindActionItem(final ActionItem ai) {
	    mActionItem = ai;
	    mName.setText(ai.getContact().getName());
	    mTime.setText(ai.getTimestampFormatted());
	    // A photo URI whose bitmap cannot be read (IOException) shows the same default icon as a
	    // contact with no photo.
	    if (ai.getContact().getPhotoUri() != null) {
	    	try {
				mImage.setImageBitmap(GraphicsUtils.getCircleBitmap(itemView.getContext(),ai.getContact().getPhotoUri(),64));
			} catch (IOException e) {
				mImage.setImageBitmap(GraphicsUtils.getCircleBitmap(itemView.getContext(),R.drawable.ic_action_person,64));
			}

	    } else {
	    	mImage.setImageBitmap(GraphicsUtils.getCircleBitmap(itemView.getContext(),R.drawable.ic_action_person,64));
	    }
    }
    public void setOnItemClickListener(OnRecentItemClickListener<ActionItem> itemClickListener) {
    	this.itemClickListener = itemClickListener;
    }

    @Override
    public void onClick(View v) {
    	// Ignores clicks that arrive before the first bind, when no item is stored yet.
    	if(mActionItem!=null) {
    		Intent ii = new Intent(v.getContext(),UserHistoryActivity.class);
    		ii.putExtra("contact", mActionItem.getContact());
    		v.getContext().startActivity(ii);
    	}
    	
    }


}
