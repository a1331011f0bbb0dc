/*
 * Stand-in for the parts of Android's AccountManager that Robolectric, the app's host here, lacks.
 * As the system does, it binds the app's authenticator service and asks it for a new account, or
 * for a token that is not stored (and keeps the token it answers with). Where the answer is an
 * intent (the login screen) and an activity was given, that activity starts it, and the request
 * ends when the screen hands its result to the authenticator's response.
 * getAuthTokenByFeatures asks for a new account when there is none of the type, and otherwise for
 * the token of the first account.
 * Registered for every run in src/test/resources/robolectric.properties.
 */
package com.velvetor.stub;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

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
	protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType, String[] requiredFeatures,
			Bundle addAccountOptions, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
		return askAuthenticator(authTokenType, activity, callback, handler, (authenticator, response) -> authenticator
				.addAccount(response, accountType, authTokenType, requiredFeatures, orEmpty(addAccountOptions)));
	}

	@Implementation
	@Override
	protected AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options,
			Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
		if (blockingGetAuthToken(account, authTokenType, false) != null) {
			return super.getAuthToken(account, authTokenType, options, activity, callback, handler);
		}
		return askAuthenticator(authTokenType, activity, callback, handler, (authenticator, response) -> authenticator
				.getAuthToken(response, account, authTokenType, orEmpty(options)));
	}

	private static Bundle orEmpty(Bundle options) {
		return options != null ? options : new Bundle();
	}

	/** One call on the authenticator's binder. */
	private interface Call {
		void on(IAccountAuthenticator authenticator, IAccountAuthenticatorResponse response) throws RemoteException;
	}

	private AccountManagerFuture<Bundle> askAuthenticator(String authTokenType, Activity activity,
			AccountManagerCallback<Bundle> callback, Handler handler, Call call) {
		Answer answer = new Answer(callback, handler);
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName());
		ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
		try {
			Service service = Robolectric.buildService(
					Class.forName(info.serviceInfo.name).asSubclass(Service.class), intent).create().get();
			// The system holds this permission; the authenticator's binder checks for it.
			shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
			call.on(IAccountAuthenticator.Stub.asInterface(service.onBind(intent)), new IAccountAuthenticatorResponse.Stub() {
				public void onResult(Bundle value) {
					Intent login = value.getParcelable(AccountManager.KEY_INTENT);
					if (login != null && activity != null) {
						activity.startActivity(login);
						return;
					}
					String token = value.getString(AccountManager.KEY_AUTHTOKEN);
					if (token != null && value.getString(AccountManager.KEY_ACCOUNT_NAME) != null) {
						setAuthToken(new Account(value.getString(AccountManager.KEY_ACCOUNT_NAME),
								value.getString(AccountManager.KEY_ACCOUNT_TYPE)), authTokenType, token);
					}
					answer.set(value);
				}

				public void onRequestContinued() { }

				public void onError(int errorCode, String errorMessage) {
					answer.setException(new AuthenticatorException(errorMessage));
				}
			});
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return answer;
	}

	/** A request's future: done once the authenticator's response has its result; the callback runs on the handler. */
	private static class Answer extends FutureTask<Bundle> implements AccountManagerFuture<Bundle> {
		private final AccountManagerCallback<Bundle> callback;
		private final Handler handler;

		Answer(AccountManagerCallback<Bundle> callback, Handler handler) {
			super(() -> null);
			this.callback = callback;
			this.handler = handler != null ? handler : new Handler(Looper.getMainLooper());
		}

		@Override
		protected void set(Bundle value) {
			super.set(value);
		}

		@Override
		protected void setException(Throwable t) {
			super.setException(t);
		}

		@Override
		protected void done() {
			if (callback != null) {
				handler.post(() -> callback.run(this));
			}
		}

		public Bundle getResult() throws OperationCanceledException, AuthenticatorException {
			return getResult(Long.MAX_VALUE, TimeUnit.DAYS);
		}

		public Bundle getResult(long timeout, TimeUnit unit) throws OperationCanceledException, AuthenticatorException {
			try {
				return get(timeout, unit);
			} catch (ExecutionException e) {
				throw new AuthenticatorException(e.getCause());
			} catch (InterruptedException | TimeoutException | CancellationException e) {
				throw new OperationCanceledException(e);
			}
		}
	}
}
