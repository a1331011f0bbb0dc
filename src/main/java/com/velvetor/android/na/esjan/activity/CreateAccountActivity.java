/*
 * Runs account creation as two screens in one container. On first creation the form fragment is
 * added with the launching Intent's extras. When the form reports back with a bundle, the result
 * fragment replaces it. The result fragment then returns an Intent: if it has an "ERR_MSG" extra,
 * the message is shown as a toast and the activity stays open; otherwise the Intent becomes this
 * activity's RESULT_OK result and the activity finishes.
 */
package com.velvetor.android.na.esjan.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.velvetor.android.na.esjan.R;
import com.velvetor.android.na.esjan.fragment.CreateAccountFragment;
import com.velvetor.android.na.esjan.fragment.CreateAccountResultFragment;

public class CreateAccountActivity extends Activity implements CreateAccountFragment.OnFragmentInteractionListener,
						CreateAccountResultFragment.OnFragmentInteractionListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_account);
		// On recreation the fragment manager restores the fragment that was already added, so
		// adding it again would stack a second one in the container.
		if (savedInstanceState == null) {
			CreateAccountFragment caf = new CreateAccountFragment();
			caf.onAttach(this);
			caf.setBundle(getIntent().getExtras());
			getFragmentManager().beginTransaction()
					.add(R.id.container, caf).commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Nothing is inflated here; returning true still lets the empty menu be shown.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed without any action, and other items go to the default
		// handling.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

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
