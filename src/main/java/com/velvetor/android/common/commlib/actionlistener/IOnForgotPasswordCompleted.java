/*
 * Receives ForgotPasswordTask's non-null response; IO and server failures arrive through the
 * inherited onTaskError.
 */
package com.velvetor.android.common.commlib.actionlistener;

import com.velvetor.android.common.commlib.http.AmiResponse;

public interface IOnForgotPasswordCompleted extends IOnTaskCompletedListener{
	public void onForgotPasswordCompleted(AmiResponse result);
}
