/*
 * Callback for a tapped recent-actions row, given the view and its ActionItem.
 */
package com.velvetor.android.na.esjan.utils;

import android.view.View;

import com.velvetor.android.common.utils.commonlib.domain.ActionItem;

public interface OnRecentItemClickListener<Model> {
	void onItemClick(View view, ActionItem ai);
}
