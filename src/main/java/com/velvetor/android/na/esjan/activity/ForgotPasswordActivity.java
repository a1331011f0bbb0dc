/*
 * Runs password recovery as two screens in one container. The recovery form fragment starts with
 * the launching Intent's extras, and its bundle is then shown in the account result fragment. That
 * fragment's Intent either shows its "ERR_MSG" as a toast and keeps the activity open, or becomes
 * the RESULT_OK result, after which the activity finishes.
 */
package com.velvetor.android.na.esjan.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.velvetor.android.na.esjan.R;
import com.velvetor.android.na.esjan.fragment.CreateAccountResultFragment;
import com.velvetor.android.na.esjan.fragment.ForgotPasswordFragment;

public class ForgotPasswordActivity extends Activity implements ForgotPasswordFragment.OnFragmentInteractionListener,
							CreateAccountResultFragment.OnFragmentInteractionListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot_password);
		// Adding only on first creation avoids a duplicate form after a configuration change,
		// since the fragment manager restores the existing one.
		if (savedInstanceState == null) {
			ForgotPasswordFragment fpf = new ForgotPasswordFragment();
			fpf.onAttach(this);
			fpf.setBundle(getIntent().getExtras());
			getFragmentManager().beginTransaction()
					.add(R.id.container, fpf).commit();
		}	}

	@Override
	public void onFragmentInteraction(Bundle bundle) {
		CreateAccountResultFragment carf = new CreateAccountResultFragment();
		carf.setBundle(bundle);
		carf.onAttach(this);
		getFragmentManager().beginTransaction()
				.replace(R.id.container, carf).commit();
	}

	@Override
	public void onCreateAccountResult(Intent intent) {
		if (intent.hasExtra("ERR_MSG")) {
			Toast.makeText(this, intent.getStringExtra("ERR_MSG"), Toast.LENGTH_SHORT)
					.show();
		} else {
			setResult(RESULT_OK, intent);
			finish();
		}
	}
}
