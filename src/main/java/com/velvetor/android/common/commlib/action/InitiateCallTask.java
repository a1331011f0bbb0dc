/*
 * Asks the server to start a call in the background and reports the response or an AmiError to a
 * listener on the main thread. It separates three failure kinds by code: -10 for IO errors, -100
 * for timeouts, and the server's own code for AmiComException.
 */
package com.velvetor.android.common.commlib.action;

import android.os.AsyncTask;

import com.velvetor.android.common.commlib.actionlistener.IOnInitiateCallCompleted;
import com.velvetor.android.common.commlib.http.APIActionsImpl;
import com.velvetor.android.common.commlib.http.AmiComException;
import com.velvetor.android.common.commlib.http.AmiError;
import com.velvetor.android.common.commlib.http.AmiResponse;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

public class InitiateCallTask extends AsyncTask<String, Void, Void> {
	APIActionsImpl apiActions = new APIActionsImpl();
	private AmiResponse result = null;
	private AmiError amiError = null;
	private IOnInitiateCallCompleted listener;

	@Override
	protected void onPostExecute(Void vresult) {
		super.onPostExecute(vresult);
		if (listener != null) {
			if (result != null) {
				listener.onInitiateCallTaskCompleted(result);
			}
			if (amiError != null) {
				listener.onTaskError(amiError);
			}
		}
	}

	public InitiateCallTask(IOnInitiateCallCompleted listener) {
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(String... args) {
		// Positional arguments: token, anumber, msisdn, then the length as a decimal string.
		String xtoken = args[0];
		String anumber = args[1];
		String msisdn = args[2];
		// Parsed outside the try, so a non-integer such as "abc" throws NumberFormatException
		// before any server call is made.
		int clen = Integer.parseInt(args[3]);
		try {
			// makecall takes msisdn before anumber, so the order differs from args, where anumber
			// is at index 1 and msisdn at index 2.
			result = apiActions.makecall(xtoken, msisdn, anumber, clen);
		} catch (IOException e) {
			e.printStackTrace();
			amiError = new AmiError( -10, e.getMessage());
		} catch (AmiComException e) {
			e.printStackTrace();
			amiError = new AmiError(e.getCode(), e.getMessage());
		}catch (TimeoutException e){
			e.printStackTrace();
			// -100 marks a timeout and keeps it distinct from the -10 used for IO failures.
			amiError = new AmiError( -100, e.getMessage());
		}
		return null;
	}
}
