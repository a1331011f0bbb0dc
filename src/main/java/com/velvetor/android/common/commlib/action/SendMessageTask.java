/*
 * Sends a text message to a number using a token in the background. The server response or an
 * AmiError is stored in a field, and onPostExecute delivers it to the listener on the main thread.
 * At most one field is set per run, so at most one callback fires.
 */
package com.velvetor.android.common.commlib.action;

import android.os.AsyncTask;

import com.velvetor.android.common.commlib.actionlistener.IOnSendMessageCompleted;
import com.velvetor.android.common.commlib.http.APIActionsImpl;
import com.velvetor.android.common.commlib.http.AmiComException;
import com.velvetor.android.common.commlib.http.AmiError;
import com.velvetor.android.common.commlib.http.AmiResponse;

import java.io.IOException;

public class SendMessageTask extends AsyncTask<String, Void, Void>{
	APIActionsImpl apiActions = new APIActionsImpl();
	private IOnSendMessageCompleted listener;
	private AmiResponse result = null;
	/**
	 * Package-private rather than private, so other classes in this package can read it.
	 */
	AmiError amiError = null;

	@Override
	protected void onPostExecute(Void vresult) {
		super.onPostExecute(vresult);
		if (listener != null){
			if (result != null){
				listener.onSendMessageTaskCompleted(result);
			}
			if (amiError != null){
				listener.onTaskError(amiError);
			}	
		}
	}
	
	public SendMessageTask(IOnSendMessageCompleted listener) {
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(String... args) {
		// Positional arguments: token at index 0, recipient number at 1, message text at 2; fewer
		// than three throws ArrayIndexOutOfBoundsException.
		String xtoken = args[0];
		String msisdn = args[1];
		String msg = args[2];
		try {
			result = apiActions.sendsms(xtoken, msisdn, msg);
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
