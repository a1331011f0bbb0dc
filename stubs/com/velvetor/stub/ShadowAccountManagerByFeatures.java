/*
 * Stand-in for the part of Android's AccountManager that Robolectric, the app's host here, lacks:
 * getAuthTokenByFeatures. As the system does, it asks for a new account when there is none of the
 * type (Robolectric keeps that request pending) and otherwise for the token of the first account.
 * Registered for every run in src/test/resources/robolectric.properties.
 */
package com.velvetor.stub;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

@Implements(AccountManager.class)
public class ShadowAccountManagerByFeatures extends ShadowAccountManager {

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
}
