/*
 * Each bind creates a new AmiAuthenticator and hands its binder to the account framework.
 */
package com.velvetor.android.na.esjan.authentication;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AmiAuthenticatorService extends Service{

	@Override
	public IBinder onBind(Intent intent) {
		AmiAuthenticator mAuthenticator = new AmiAuthenticator(this);
		return mAuthenticator.getIBinder();
	}
}
