/*
 * Fills an AmiUser in the background from the first two string arguments, username then password.
 * It writes only the username to the debug log under the tag AMIDB.
 */
package com.velvetor.android.common.commlib.action;

import android.os.AsyncTask;
import android.util.Log;

import com.velvetor.android.common.commlib.actionlistener.IOnTaskCompletedListener;
import com.velvetor.android.common.utils.commonlib.domain.AmiUser;

public class UserLoginTask extends AsyncTask<String, Void, Void> {
	private AmiUser result = null;
	private String errorStr = null;
	private IOnTaskCompletedListener listener;

		@Override
		protected void onPostExecute(Void vresult) {
			super.onPostExecute(vresult);
		}

		@Override
		protected void onCancelled() {
		}

		public UserLoginTask(IOnTaskCompletedListener listener) {
			this.listener = listener;
		}

		@Override
		protected Void doInBackground(String... args) {
			AmiUser au = new AmiUser();
			au.setUsername(args[0]);
			au.setPassword(args[1]);
			// Only the username is logged; the password set just above does not appear in the log.
			Log.d("AMIDB", "Login: " + au.getUsername());
			
			return null;
		}

}
