package com.velvetor.android.na.esjan.authentication;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.velvetor.android.common.utils.commonlib.domain.AmiUser;
import com.velvetor.android.na.esjan.R;
import com.velvetor.android.na.esjan.Velvetor;
import com.velvetor.android.na.esjan.activity.CreateAccountActivity;
import com.velvetor.android.na.esjan.activity.ForgotPasswordActivity;

/**
 * The login screen the authenticator opens: sign-up or a new password, then the account with its
 * password and token goes to the AccountManager and to the app's user.
 */
public class AmiAuthenticatorActivity extends AccountAuthenticatorActivity {
	private static final int REQ_SIGNIN = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		findViewById(R.id.login_create_account).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startForResult(CreateAccountActivity.class);
			}
		});
		findViewById(R.id.login_forgot_password).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startForResult(ForgotPasswordActivity.class);
			}
		});
	}

	/**
	 * The forms' fragments write the account name and type into the extras handed on here.
	 */
	private void startForResult(Class<?> screen) {
		Intent intent = new Intent(this, screen);
		intent.putExtras(getIntent());
		startActivityForResult(intent, REQ_SIGNIN);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQ_SIGNIN && resultCode == RESULT_OK) {
			finishLogin(data);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void finishLogin(Intent intent) {
		String accountName = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
		String password = intent.getStringExtra("USER_PASS");
		String authtoken = intent.getStringExtra(AccountManager.KEY_AUTHTOKEN);
		Account account = new Account(accountName, intent.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE));
		AccountManager am = AccountManager.get(this);
		// A new password for an account that is already here replaces the stored one.
		if (!am.addAccountExplicitly(account, password, null)) {
			am.setPassword(account, password);
		}
		am.setAuthToken(account, AmiAuthGeneral.AUTHTOKEN_TYPE_FULL_ACCESS, authtoken);

		Velvetor velvetor = (Velvetor) getApplicationContext();
		AmiUser au = velvetor.getAmiUser();
		au.setUsername(accountName);
		au.setPassword(password);
		au.setToken(authtoken);
		velvetor.setAmiUser(au);

		Bundle result = intent.getExtras();
		result.remove("USER_PASS");
		setAccountAuthenticatorResult(result);
		setResult(RESULT_OK, intent);
		finish();
	}
}
