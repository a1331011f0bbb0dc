/*
 * Receives SendMessageTask's non-null response after sending; failures are delivered through
 * onTaskError instead.
 */
package com.velvetor.android.common.commlib.actionlistener;

import com.velvetor.android.common.commlib.http.AmiResponse;

public interface IOnSendMessageCompleted extends IOnTaskCompletedListener{
	public void onSendMessageTaskCompleted(AmiResponse result);
}
