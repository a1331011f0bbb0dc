/*
 * Checks that the manifest's launcher is RecentListActivity, that the application object is
 * Velvetor, and that a first start shows only the empty view.
 */
package com.velvetor.android.na.esjan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherShowsTheEmptyRecentListWithoutTheCallbackBlock() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		assertEquals(RecentListActivity.class.getName(), launch.getComponent().getClassName());
		assertTrue(RuntimeEnvironment.getApplication() instanceof Velvetor);

		Activity activity = Robolectric.buildActivity(RecentListActivity.class, launch).setup().get();
		// On a fresh start the empty view is shown, while the list and the callback field are gone
		// entirely, not just invisible.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.myrecentlist).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.callback_field).getVisibility());
	}
}
