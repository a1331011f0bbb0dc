/*
 * Creates an account on the server from a NewUser in the background and reports the outcome to a
 * listener on the main thread. doInBackground sets at most one of two fields: the response, or an
 * AmiError built from the caught exception. onPostExecute then calls the success or the error
 * callback for whichever field is set.
 */
package com.velvetor.android.common.commlib.action;

import android.os.AsyncTask;

import com.velvetor.android.common.commlib.actionlistener.IOnCreateAccountCompleted;
import com.velvetor.android.common.commlib.http.APIActionsImpl;
import com.velvetor.android.common.commlib.http.AmiComException;
import com.velvetor.android.common.commlib.http.AmiError;
import com.velvetor.android.common.commlib.http.AmiResponse;
import com.velvetor.android.common.utils.commonlib.domain.NewUser;

import java.io.IOException;

public class CreateAccountTask extends AsyncTask<NewUser, Void, Void>{
	APIActionsImpl apiActions = new APIActionsImpl();
	private IOnCreateAccountCompleted listener;
	private AmiResponse result = null;
	private AmiError amiError = null;

	@Override
	protected void onPostExecute(Void vresult) {
		super.onPostExecute(vresult);
		if (listener != null){
			// If createAccount returns null without throwing, neither field is set and neither
			// callback fires.
			if (result != null){
				listener.onCreateAccountCompleted(result);
			}
			if (amiError != null){
				listener.onTaskError(amiError);
			}
		}
	}
	
	public CreateAccountTask(IOnCreateAccountCompleted listener) {
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(NewUser...params) {
		// Only the first NewUser is used; any further arguments are ignored.
		NewUser nu = params[0];
		try {
			result = apiActions.createAccount(nu);
		} catch (IOException e) {
			e.printStackTrace();
			// -10 is the local code for an IO failure, as in InitiateCallTask.
			amiError = new AmiError(-10, e.getMessage());
		}catch (AmiComException e) {
			e.printStackTrace();
			// Carries the exception's code and message over unchanged, so the listener can tell
			// server errors from the local -10.
			amiError = new AmiError(e.getCode(), e.getMessage());
		}
		return null;
	}
}
