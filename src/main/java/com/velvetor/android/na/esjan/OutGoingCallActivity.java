/*
 * Full-screen call screen that hides the action bar and hosts an OutGoingCallFragment built from
 * the number passed in the "msisdn" intent extra.
 */
package com.velvetor.android.na.esjan;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

public class OutGoingCallActivity extends Activity implements OutGoingCallFragment.OnFragmentInteractionListener  {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_out_going_call);
		
		this.getActionBar().hide();

		Bundle extras = getIntent().getExtras(); 
		// Stays empty when there are no extras; when there are extras but no "msisdn" key, the
		// placeholder default is used.
		String msisdn="";
		if(extras !=null) {
			msisdn = extras.getString("msisdn","xxxxxxx");
		}

		//Check that we dont already have a fragment running
		if (savedInstanceState == null) {
			// This runs only on first creation, because on recreation the fragment manager
			// restores the earlier fragment and adding it again would duplicate it.
			Log.d("AMIMD","Msisdn: "+msisdn);
			OutGoingCallFragment ogcf = OutGoingCallFragment.newInstance(msisdn);	
			ogcf.onAttach(this);
			getFragmentManager().beginTransaction()
					.add(R.id.container, ogcf)
			        .commit();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onFragmentInteraction(Uri uri) {
		
	}


}
