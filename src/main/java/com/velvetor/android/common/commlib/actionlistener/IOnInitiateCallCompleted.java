/*
 * Receives InitiateCallTask's non-null response; IO, server and timeout failures go to
 * onTaskError.
 */
package com.velvetor.android.common.commlib.actionlistener;

import com.velvetor.android.common.commlib.http.AmiResponse;

public interface IOnInitiateCallCompleted  extends IOnTaskCompletedListener{
	public void onInitiateCallTaskCompleted(AmiResponse result);
}
