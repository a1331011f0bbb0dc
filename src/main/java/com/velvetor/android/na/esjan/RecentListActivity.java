/*
 * Hosts the recent list fragment in the container of its layout and ignores the fragment's
 * interaction callback.
 */
package com.velvetor.android.na.esjan;

import android.app.Activity;
import android.os.Bundle;

/**
 * The launcher: hosts the list of recent calls and messages.
 */
public class RecentListActivity extends Activity implements RecentListFragment.OnFragmentInteractionListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recent_list);
		// The fragment is added only on first creation; on recreation the restored fragment is
		// reused, so the list is never stacked twice.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(R.id.container, new RecentListFragment())
					.commit();
		}
	}

	@Override
	public void onFragmentInteraction(String id) {

	}
}
