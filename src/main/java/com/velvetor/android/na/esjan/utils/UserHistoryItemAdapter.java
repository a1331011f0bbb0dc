/*
 * Shows a list of ActionItems in a RecyclerView, with outgoing items drawn in the right-hand
 * layout and the others in the left-hand layout. getItemViewType picks 1 or 0 per item,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder hands the item to the
 * holder. The list is kept by reference, so swapping it through setActionList or updateActionList
 * redraws every row.
 */
package com.velvetor.android.na.esjan.utils;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velvetor.android.common.utils.commonlib.domain.ActionItem;
import com.velvetor.android.na.esjan.R;

import java.util.List;

public class UserHistoryItemAdapter extends RecyclerView.Adapter<UserHistoryItemHolder> {


    private List<ActionItem> mActionList;
    private final Context context;

    public UserHistoryItemAdapter(Context ctx, List<ActionItem> myList) {
        mActionList = myList;
        context = ctx;
    }

    /**
     * Outgoing gives 1 and anything else 0; onCreateViewHolder treats 0 as left and every other
     * value as right.
     */
    @Override
    public int getItemViewType(int position) {
        ActionItem rowItem = mActionList.get(position);

        return rowItem.isOutgoing() ? 1 : 0;
    }

    /**
     * Does the same as updateActionList: replaces the reference and refreshes all rows, not just
     * the changed ones.
     */
    public void setActionList(List<ActionItem> mylist) {
        mActionList = mylist;
        notifyDataSetChanged();
    }

    @Override
    public UserHistoryItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view;
        // A view type of 0 selects the left layout.
        if (viewType == 0) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_historylist_item_left, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_historylist_item_right, parent, false);
        }

        return new UserHistoryItemHolder(view);

    }

    @Override
    public void onBindViewHolder(UserHistoryItemHolder holder, int pos) {
        ActionItem ai = mActionList.get(pos);
        holder.bindActionItem(ai);
    }

    public void updateActionList(List<ActionItem> myList) {
        mActionList = myList;
        notifyDataSetChanged();
    }


    @Override
    public int getItemCount() {

        // A null list counts as empty, so the adapter can be attached before any data arrives.
        return mActionList != null ? mActionList.size() : 0;
    }

}
