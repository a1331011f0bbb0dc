/*
 * Runs the server call that sets a new number for a token in the background, then hands the
 * response to the listener on the main thread. doInBackground stores the response in a field that
 * onPostExecute reads afterwards.
 */
package com.velvetor.android.common.commlib.action;

import android.os.AsyncTask;

import com.velvetor.android.common.commlib.actionlistener.IOnAnumChangeCompleted;
import com.velvetor.android.common.commlib.http.APIActionsImpl;
import com.velvetor.android.common.commlib.http.AmiResponse;

public class ChangeAnumberTask extends AsyncTask<String, Void, Void>{
	APIActionsImpl apiActions = new APIActionsImpl();
	private IOnAnumChangeCompleted listener;
	private AmiResponse result = null;
	private String toNumber = null;
	private String aNumber = null;
	private String errorStr = null;
	
	@Override
	protected void onPostExecute(Void vresult) {
		super.onPostExecute(vresult);
		if (listener != null){
			// There is no separate error path here, so the listener gets whatever setNewAnumber
			// returned, null included.
			listener.onAnumChangeTaskCompleted(result);
		}
	}

	

	public ChangeAnumberTask(IOnAnumChangeCompleted listener) {
		this.listener = listener;
	}



	@Override
	protected Void doInBackground(String... args) {
		// Arguments are positional: token at index 0, new number at index 1. Fewer than two throws
		// ArrayIndexOutOfBoundsException.
		String xtoken = args[0];
		aNumber = args[1];
		result = apiActions.setNewAnumber(xtoken,aNumber);
		return null;
	}
	
	
}
