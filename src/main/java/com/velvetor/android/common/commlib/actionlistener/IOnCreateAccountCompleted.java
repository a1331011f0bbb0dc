/*
 * Receives CreateAccountTask's non-null response; failures arrive through the inherited
 * onTaskError instead.
 */
package com.velvetor.android.common.commlib.actionlistener;

import com.velvetor.android.common.commlib.http.AmiResponse;

public interface IOnCreateAccountCompleted extends IOnTaskCompletedListener{
	public void onCreateAccountCompleted(AmiResponse result);
}
