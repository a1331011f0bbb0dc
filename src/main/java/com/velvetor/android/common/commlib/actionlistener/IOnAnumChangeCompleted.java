/*
 * Callback that ChangeAnumberTask invokes on the main thread with the response, possibly null.
 */
package com.velvetor.android.common.commlib.actionlistener;

import com.velvetor.android.common.commlib.http.AmiResponse;

public interface IOnAnumChangeCompleted extends IOnTaskCompletedListener{
	public void onAnumChangeTaskCompleted(AmiResponse result);
}
