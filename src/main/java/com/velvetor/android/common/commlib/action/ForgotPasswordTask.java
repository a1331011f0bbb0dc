/*
 * Asks the server to issue a password for a number in the background, passing a transport value
 * parsed from text. The response, or an AmiError built from a caught exception, is stored in a
 * field. onPostExecute then routes it to the matching listener callback on the main thread.
 */
package com.velvetor.android.common.commlib.action;

import android.os.AsyncTask;

import com.velvetor.android.common.commlib.actionlistener.IOnForgotPasswordCompleted;
import com.velvetor.android.common.commlib.http.APIActionsImpl;
import com.velvetor.android.common.commlib.http.AmiComException;
import com.velvetor.android.common.commlib.http.AmiError;
import com.velvetor.android.common.commlib.http.AmiResponse;

import java.io.IOException;

public class ForgotPasswordTask extends AsyncTask<String, Void, Void>{
	APIActionsImpl apiActions = new APIActionsImpl();
	private IOnForgotPasswordCompleted listener;
	private AmiResponse result = null;
	private AmiError amiError = null;

	@Override
	protected void onPostExecute(Void vresult) {
		super.onPostExecute(vresult);
		if (listener != null){
			if (result != null){
				listener.onForgotPasswordCompleted(result);
			}
			if (amiError != null){
				listener.onTaskError(amiError);
			}
		}
	}
	
	public ForgotPasswordTask(IOnForgotPasswordCompleted listener) {
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(String... params) {
		String msisdn = params[0];
		// Transport must be a decimal integer string such as "1", because it is parsed with
		// Integer.parseInt below.
		String transport = params[1];
		
		try {
			// A non-numeric transport makes parseInt throw NumberFormatException, which neither
			// catch clause handles, so it leaves doInBackground without setting result or
			// amiError.
			result = apiActions.requestPassword(msisdn, Integer.parseInt(transport));
		} catch (IOException e) {
			e.printStackTrace();
			// -10 is the local code for an IO failure, as in InitiateCallTask.
			amiError = new AmiError(-10, e.getMessage());
		}catch (AmiComException e) {
			e.printStackTrace();
			amiError = new AmiError(e.getCode(), e.getMessage());
		}
		return null;
	}
}
