package com.velvetor.android.na.esjan;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

/**
 * The calls and messages of one contact, given as the "contact" extra; without one the fragment
 * asks for the contact first.
 */
public class UserHistoryActivity extends Activity implements UserHistoryFragment.OnFragmentInteractionListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_history);
		if (savedInstanceState == null) {
			UserHistoryFragment uhf = new UserHistoryFragment();
			uhf.setContact(getIntent().getParcelableExtra("contact"));
			getFragmentManager().beginTransaction()
					.add(R.id.container, uhf)
					.commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The fragment handles the call item in onOptionsItemSelected.
		getMenuInflater().inflate(R.menu.user_history, menu);
		return true;
	}

	@Override
	public void onFragmentInteraction(String msisdn) {

	}
}
