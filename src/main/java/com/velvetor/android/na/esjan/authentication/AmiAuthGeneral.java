/*
 * Wraps AccountManager for the app's account type. It fetches an auth token, letting the framework
 * add or pick an account when needed, and stores the username and token on the application's
 * AmiUser. It can also invalidate the current token and look up the first stored account. All
 * state is static, so every instance shares the most recently supplied Activity and the cached
 * AccountManager. getAccount and invalidateAuthToken use mAccountManager directly, so it must
 * already be set, by a token request or setAccountManager, before they are called.
 */
package com.velvetor.android.na.esjan.authentication;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.velvetor.android.common.utils.commonlib.domain.AmiUser;
import com.velvetor.android.na.esjan.Velvetor;

public class AmiAuthGeneral {
	public static AccountManager getAccountManager() {
		return mAccountManager;
	}

	public static void setAccountManager(AccountManager accountManager) {
		AmiAuthGeneral.mAccountManager = accountManager;
	}

	public final static String ACCOUNT_TYPE = "com.velvetor.android.login";
	public final static String ACCOUNT_NAME = "Velvetor";

	public final static String AUTHTOKEN_TYPE_FULL_ACCESS = "Full access";
	public final static String AUTHTOKEN_TYPE_FULL_ACCESS_LABEL = "Full access to an Velvetor account";
	public final static String AUTHTOKEN_TYPE_READ_ONLY = "Read only";
	public final static String AUTHTOKEN_TYPE_READ_ONLY_LABEL = "Read only access to an Velvetor account";

	private static Activity mActivity;
	private static AmiUser au = new AmiUser();
	private static AccountManager mAccountManager;
	
	/**
	 * The constructor replaces the static Activity seen by every instance, not only this one.
	 */
	public AmiAuthGeneral(Activity act) {
		mActivity = act;
	}

	public void getTokenForAccountCreateIfNeeded() {
		getTokenForAccountCreateIfNeeded(ACCOUNT_TYPE, AUTHTOKEN_TYPE_FULL_ACCESS);
	}

	public void getTokenForAccountCreateIfNeeded(String accountType,
			String authTokenType) {

		Log.d("AMIMD", "GetTokenForAccountCre...: " + accountType + ": "
				+ authTokenType);
		// Without an Activity the call does nothing, and no callback ever runs.
		if (mActivity != null) {
			if (mAccountManager == null)
				mAccountManager = AccountManager.get(mActivity);
			// No features are given, so any account of this type qualifies. Passing the Activity
			// lets the framework show its own screens to choose or create an account. With a null
			// handler the callback runs on the main thread.
			mAccountManager.getAuthTokenByFeatures(accountType, authTokenType,
					null, mActivity, null, null,
					new AccountManagerCallback<Bundle>() {

						@Override
						public void run(AccountManagerFuture<Bundle> future) {
							Bundle bnd = null;
							try {
								bnd = future.getResult();
								final String authtoken = bnd
										.getString(AccountManager.KEY_AUTHTOKEN);
								final String username = bnd.getString(AccountManager.KEY_ACCOUNT_NAME);
								// The application's current AmiUser is updated in place and set
								// back, so its other fields are kept.
								au = ((Velvetor) mActivity.getApplicationContext()).getAmiUser();
								au.setUsername(username);
								au.setToken(authtoken);
								((Velvetor) mActivity.getApplicationContext()).setAmiUser(au);
								Log.d("AMIMD",
										"GetTokenForAccount token received for " + username);

							} catch (Exception e) {
								// A cancelled or failed request is only printed, and the stored
								// AmiUser stays unchanged.
								e.printStackTrace();
							}
						}
					}, null /* handler */);
		}
	}

	public void invalidateAuthToken(String authTokenType) {
		final Account account = getAccount();
		if (account != null) {
			// getResult on this future blocks until the token arrives, which is why it is read on
			// a separate thread rather than the caller's.
			final AccountManagerFuture<Bundle> future = mAccountManager
					.getAuthToken(account, authTokenType, null, mActivity,
							null, null);
			new Thread(new Runnable() {
				@Override
				public void run() {
					Bundle bnd = null;
					try {
						bnd = future.getResult();
						final String authtoken = bnd
								.getString(AccountManager.KEY_AUTHTOKEN);
						// Invalidating removes the token from the account cache, so the next token
						// request has to obtain a fresh one.
						mAccountManager.invalidateAuthToken(account.type,
								authtoken);
						Log.d("AMIMD", "Invalidated:" + account.name);

					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}).start();
		}
	}

	public Account getAccount() {
		// Only the first account of the type is used, and null is returned when none exist.
		Account[] availableAccounts = mAccountManager.getAccountsByType(ACCOUNT_TYPE);
		if (availableAccounts.length > 0) {
			Account availableAccount = new Account(availableAccounts[0].name,
					ACCOUNT_TYPE);
			return availableAccount;
		}
		return null;
	}
}
