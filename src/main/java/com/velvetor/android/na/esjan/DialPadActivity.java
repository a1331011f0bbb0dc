/*
 * Hosts the dial pad fragment in the container of its layout.
 */
package com.velvetor.android.na.esjan;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

public class DialPadActivity extends Activity implements DialPadFragment.OnFragmentInteractionListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dial_pad);
		// After a recreation the fragment manager restores the fragment it already holds, so
		// adding it again here would put a second pad on top.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(R.id.container, DialPadFragment.newInstance())
					.commit();
		}
	}

	@Override
	public void onFragmentInteraction(Uri uri) {

	}
}
