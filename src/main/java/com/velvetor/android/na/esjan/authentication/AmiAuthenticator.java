/*
 * Bridges the AccountManager and the service's login. addAccount and a failed getAuthToken both
 * return a bundle holding an intent for the login activity, which the AccountManager then starts.
 * getAuthToken first checks the AccountManager's cached token, then signs in again with the stored
 * password, and only when both give nothing falls back to the login screen. Labels are known for
 * two token types; other account operations are unsupported or report no result.
 */
package com.velvetor.android.na.esjan.authentication;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

/**
 * The app's account authenticator: new accounts go through the login screen, and a token missing
 * from the AccountManager is fetched by signing in with the account's stored password.
 */
public class AmiAuthenticator extends AbstractAccountAuthenticator {
	private final Context mContext;
	/**
	 * Used only in getAuthToken to get a fresh token from the server when none is cached.
	 */
	private final ServerAuthenticate mServerAuthenticate = new VelvetorServerAuthenticate();

	public AmiAuthenticator(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
			String authTokenType, String[] requiredFeatures, Bundle options) {
		return loginIntent(response, accountType);
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
			String authTokenType, Bundle options) {
		AccountManager am = AccountManager.get(mContext);
		// peekAuthToken only reads the AccountManager's cache and goes to no server; an
		// invalidated token reads as empty here.
		String authToken = am.peekAuthToken(account, authTokenType);
		if (TextUtils.isEmpty(authToken)) {
			String password = am.getPassword(account);
			// Without a stored password there is nothing to sign in with, so the code goes
			// straight to the login screen.
			if (password != null) {
				try {
					authToken = mServerAuthenticate.userSignIn(account.name, password, authTokenType).getToken();
				} catch (Exception e) {
					// A failed sign-in is only logged; the token stays empty and the check below
					// turns that into a login request.
					Log.d("AMIMD", "Sign-in with the stored password failed: " + e.getMessage());
				}
			}
		}
		// An empty token, whether never cached or not returned by the sign-in, ends in the login
		// screen instead of an error.
		if (TextUtils.isEmpty(authToken)) {
			return loginIntent(response, account.type);
		}
		Bundle result = new Bundle();
		result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
		result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
		result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
		return result;
	}

	/**
	 * A bundle holding KEY_INTENT tells the AccountManager to start that activity; the response
	 * goes with it so the login screen can report the account back to the caller that asked.
	 */
	private Bundle loginIntent(AccountAuthenticatorResponse response, String accountType) {
		Intent intent = new Intent(mContext, AmiAuthenticatorActivity.class);
		intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, accountType);
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		Bundle bundle = new Bundle();
		bundle.putParcelable(AccountManager.KEY_INTENT, intent);
		return bundle;
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		if (AmiAuthGeneral.AUTHTOKEN_TYPE_FULL_ACCESS.equals(authTokenType)) {
			return AmiAuthGeneral.AUTHTOKEN_TYPE_FULL_ACCESS_LABEL;
		} else if (AmiAuthGeneral.AUTHTOKEN_TYPE_READ_ONLY.equals(authTokenType)) {
			return AmiAuthGeneral.AUTHTOKEN_TYPE_READ_ONLY_LABEL;
		}
		// Any token type other than the two known ones has no label.
		return null;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
		return null;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
			String authTokenType, Bundle options) {
		return null;
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
		Bundle result = new Bundle();
		// Reports false for every feature list asked about, so callers requiring features never
		// match an account.
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
		return result;
	}
}
