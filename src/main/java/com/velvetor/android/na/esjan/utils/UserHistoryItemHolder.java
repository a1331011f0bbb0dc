/*
 * Holds the time, image and message views of one history row and fills them from an ActionItem.
 * The message is the item's text if it has one, else a "call initiated" or "call received" string
 * by direction. The image is the contact's photo cut into a 64-pixel circle for incoming items
 * that have one, else a person icon.
 */
package com.velvetor.android.na.esjan.utils;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvetor.android.common.utils.commonlib.domain.ActionItem;
import com.velvetor.android.na.esjan.R;

import java.io.IOException;

public class UserHistoryItemHolder extends RecyclerView.ViewHolder {

    private final TextView mTime;
    private final ImageView mImage;
    private final TextView mMsg;

    private ActionItem mActionItem;
    private OnRecentItemClickListener<ActionItem> itemClickListener;
    private View mView;

    public UserHistoryItemHolder(View itemView) {

        super(itemView);

        // Views are looked up once here; both row layouts must contain these ids, or
        // bindActionItem fails on a null view.
        mTime = (TextView) itemView.findViewById(R.id.userhistory_time);
        mImage = (ImageView) itemView.findViewById(R.id.item_image);
        mMsg = (TextView) itemView.findViewById(R.id.userhistory_msg);

    }

    public void bindActionItem(ActionItem ai) {
        mActionItem = ai;

        mTime.setText(ai.getTimestampFormatted());

        // Text wins over direction: an outgoing item with a text shows that text, not the call
        // string.
        if (ai.getTxtMsg() != null) {
            mMsg.setText(ai.getTxtMsg());
        } else if (ai.isOutgoing()) {
            mMsg.setText(itemView.getContext().getString(R.string.call_initiated));

        } else {
            mMsg.setText(itemView.getContext().getString(R.string.call_received));

        }


        // getContact() is read outside the try, so a null contact throws here. Example: an
        // outgoing item with a photo still gets the icon; an incoming one without a photo gets it
        // too.
        if (ai.getContact().getPhotoUri() != null && !ai.isOutgoing()) {
            try {
                mImage.setImageBitmap(GraphicsUtils.getCircleBitmap(itemView.getContext(), ai.getContact().getPhotoUri(), 64));
            } catch (IOException | NullPointerException e) {
                setmImageBitmap(ai.getType());
            }
        } else {
            setmImageBitmap(ai.getType());
        }

    }

    /**
     * Both branches draw the same 64-pixel person icon, so the type does not change the image.
     */
    private void setmImageBitmap(ActionItem.TYPE type) {
        if (type == ActionItem.TYPE.CALL) {
            mImage.setImageBitmap(GraphicsUtils.getCircleBitmap(itemView.getContext(), R.drawable.ic_action_person, 64));
        } else {
            mImage.setImageBitmap(GraphicsUtils.getCircleBitmap(itemView.getContext(), R.drawable.ic_action_person, 64));
        }
    }


}
