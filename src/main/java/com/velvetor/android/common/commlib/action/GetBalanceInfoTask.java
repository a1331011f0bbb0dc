/*
 * Fetches balance data for a token in the background and reports it to a listener on the main
 * thread. On success the listener gets only the BalanceInfo extracted from the response, not the
 * whole response. IO and server failures are turned into an AmiError and delivered through
 * onTaskError.
 */
package com.velvetor.android.common.commlib.action;

import android.os.AsyncTask;

import com.velvetor.android.common.commlib.actionlistener.IOnGetBalanceInfo;
import com.velvetor.android.common.commlib.http.APIActionsImpl;
import com.velvetor.android.common.commlib.http.AmiComException;
import com.velvetor.android.common.commlib.http.AmiError;
import com.velvetor.android.common.commlib.http.AmiResponse;

import java.io.IOException;

public class GetBalanceInfoTask extends AsyncTask<String, Void, Void>{
	APIActionsImpl apiActions = new APIActionsImpl();
	private IOnGetBalanceInfo listener;
	private AmiResponse result = null;
	private AmiError amiError = null;
	
	public GetBalanceInfoTask(IOnGetBalanceInfo listener) {
		this.listener = listener;
	}
	
	@Override
	protected Void doInBackground(String... args) {
	
		// Only the token at index 0 is read; extra arguments are ignored.
		String xtoken = args[0];
		
		try {
			result = apiActions.getBalanceInfo(xtoken);
		} catch (IOException e) {
			e.printStackTrace();
			// -10 is the local code for an IO failure, as in InitiateCallTask.
			amiError = new AmiError(-10, e.getMessage());
		}catch (AmiComException e) {
			e.printStackTrace();
			// An AmiComException's AmiError carries the server's code and message.
			amiError = new AmiError(e.getCode(), e.getMessage());
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void vresult) {
		super.onPostExecute(vresult);
		if (listener != null){
			if (result != null){
				// The BalanceInfo is extracted here on the main thread, and whatever
				// getBalanceInfo returns, null included, is passed on unchanged.
				listener.onGetBalanceInfo(result.getBalanceInfo());
			}
			if (amiError != null){
				listener.onTaskError(amiError);
			}
		}
	}
}
