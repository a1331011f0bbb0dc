/*
 * Feeds a RecyclerView of recent actions from a list of ActionItems. Each row is inflated from
 * recent_list_item and wrapped in an ActionItemHolder. On bind, the item at that position is
 * handed to the holder to display.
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

public class ActionItemAdapter  extends RecyclerView.Adapter<ActionItemHolder> {
	private List<ActionItem> mActionList;
	private final Context context;
	
	public ActionItemAdapter(Context ctx,List<ActionItem> myList) {
		this.mActionList = myList;
		this.context = ctx;
	}
	public void setActionList(List<ActionItem> mylist ) {
		this.mActionList = mylist;
		this.notifyDataSetChanged();
	}

	@Override
	public ActionItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
	    View view = LayoutInflater.from(parent.getContext())
	          .inflate(R.layout.recent_list_item, parent, false);
	        return new ActionItemHolder(view);
	}
	
	@Override
	public void onBindViewHolder(ActionItemHolder holder, int pos) {
		ActionItem ai = mActionList.get(pos);
        holder.bindActionItem(ai);
	}
	/**
	 * Unlike setActionList, this swaps the list without calling notifyDataSetChanged. The view
	 * keeps its old rows until the caller notifies the adapter.
	 */
	public void updateActionList(List<ActionItem> myList) {
		
	     this.mActionList = myList;
	}

	@Override
	public int getItemCount() {
	    return mActionList.size();
	}

}
