/*
 * Stand-in for the parts of Android's AccountManager that Robolectric, the app's host here, lacks.
 * getAuthTokenByFeatures: as the system does, it asks for a new account when there is none of the
 * type (Robolectric keeps that request pending: a test opens the login screen) and otherwise for
 * the token of the first account. getAuthToken: where no token is stored, it binds the app's
 * authenticator service as the system does, asks it for one and keeps it.
 * Registered for every run in src/test/resources/robolectric.properties.
 */
package com.velvetor.stub;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

@Implements(AccountManager.class)
public class ShadowSystemAccountManager extends ShadowAccountManager {

	@Implementation
	protected AccountManagerFuture<Bundle> getAuthTokenByFeatures(String accountType, String authTokenType,
			String[] features, Activity activity, Bundle addAccountOptions, Bundle getAuthTokenOptions,
			AccountManagerCallback<Bundle> callback, Handler handler) {
		Account[] accounts = getAccountsByType(accountType);
		if (accounts.length == 0) {
			return addAccount(accountType, authTokenType, features, addAccountOptions, activity, callback, handler);
		}
		return getAuthToken(accounts[0], authTokenType, getAuthTokenOptions, activity, callback, handler);
	}

	@Implementation
	@Override
	protected AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options,
			Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
		if (blockingGetAuthToken(account, authTokenType, false) == null) {
			String token = askAuthenticator(account, authTokenType, options);
			if (token != null) {
				setAuthToken(account, authTokenType, token);
			}
		}
		return super.getAuthToken(account, authTokenType, options, activity, callback, handler);
	}

	private static String askAuthenticator(Account account, String authTokenType, Bundle options) {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName());
		ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
		if (info == null) {
			return null;
		}
		try {
			Service service = Robolectric.buildService(
					Class.forName(info.serviceInfo.name).asSubclass(Service.class), intent).create().get();
			// The system holds this permission; the authenticator's binder checks for it.
			shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
			Bundle[] result = new Bundle[1];
			IAccountAuthenticator.Stub.asInterface(service.onBind(intent)).getAuthToken(new IAccountAuthenticatorResponse.Stub() {
				public void onResult(Bundle value) { result[0] = value; }
				public void onRequestContinued() { }
				public void onError(int errorCode, String errorMessage) { }
			}, account, authTokenType, options != null ? options : new Bundle());
			return result[0] != null ? result[0].getString(AccountManager.KEY_AUTHTOKEN) : null;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
