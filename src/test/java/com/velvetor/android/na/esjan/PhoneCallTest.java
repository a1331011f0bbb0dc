/*
 * Checks how calls dialled with the phone's own dialler are intercepted, handed to a chooser, or
 * let through, and how phone-state broadcasts log calls through SqlHandler. dial sends the
 * outgoing-call ordered broadcast as Android does and returns the result data the receivers leave:
 * null means the call was cancelled, and the unchanged number means it went through. phoneState
 * sends phone-state broadcasts, which the tests use to end calls and have them logged. setUp puts
 * a GB user on the application, so numbers are judged against that country.
 */
package com.velvetor.android.na.esjan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.velvetor.android.common.utils.commonlib.domain.ActionItem;
import com.velvetor.android.common.utils.commonlib.domain.AmiUser;
import com.velvetor.android.na.esjan.activity.OutgoingCallChooser;
import com.velvetor.android.na.esjan.db.SqlHandler;
import com.velvetor.stub.ServiceStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhoneCallTest {
	private static final String USER = "+447700900001";
	private static final String BERLIN = "+4930123456";
	/**
	 * The number in the form the chooser hands it on, with a suffix; dialling this form later
	 * passes through without interception.
	 */
	private static final String TAGGED = BERLIN + ";0009500";
	private Velvetor app;

	@Before
	public void setUp() {
		app = (Velvetor) RuntimeEnvironment.getApplication();
		AmiUser au = new AmiUser(USER, "1234");
		au.setCountrycode("GB");
		app.setAmiUser(au);
	}

	/** Dials with the phone: Android asks the receivers in order, then places the result data, or nothing. */
	private String dial(String number) {
		// A one-element array lets the anonymous receiver write the result. "unset" would remain
		// if the final receiver never ran.
		String[] placed = {"unset"};
		Intent intent = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number);
		// The final receiver runs after the app's receivers and reads the result data they left.
		// The initial data is the dialled number.
		app.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
			public void onReceive(Context context, Intent result) {
				placed[0] = getResultData();
			}
		}, null, Activity.RESULT_OK, number, null);
		shadowOf(Looper.getMainLooper()).idle();
		return placed[0];
	}

	private void phoneState(String state, String number) {
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Opens the chooser with the intercepted intent and, if choice is not negative, clicks that
	 * item in its dialog. The chooser has to finish in every case, and the method returns what it
	 * started.
	 */
	private Intent chooseIn(Intent chooser, int choice) {
		Activity activity = Robolectric.buildActivity(OutgoingCallChooser.class, chooser).setup().get();
		if (choice >= 0) {
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
		}
		assertTrue(activity.isFinishing());
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void anInternationalCallFromThePhoneGoesThroughTheChooser() throws Exception {
		// An international number from a GB user is cancelled and handed to the chooser in tagged
		// form.
		assertNull(dial(BERLIN));
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(OutgoingCallChooser.class.getName(), chooser.getComponent().getClassName());
		assertEquals(TAGGED, chooser.getStringExtra(Intent.EXTRA_PHONE_NUMBER));

		// The first choice starts the app's own call screen with the plain number, without the
		// suffix.
		Intent viaApp = chooseIn(chooser, 0);
		assertEquals(OutGoingCallActivity.class.getName(), viaApp.getComponent().getClassName());
		assertEquals(BERLIN, viaApp.getStringExtra("msisdn"));

		// The second choice places a phone call to the tagged number.
		Intent viaPhone = chooseIn(chooser, 1);
		assertEquals(Intent.ACTION_CALL, viaPhone.getAction());
		assertEquals("tel:" + TAGGED, viaPhone.getDataString());
		// The tagged number passes through as the plain number and opens no chooser, so the redial
		// is not intercepted again.
		assertEquals(BERLIN, dial(TAGGED));
		assertNull(shadowOf(app).getNextStartedActivity());
		// Off-hook then idle ends this call and logs the outgoing item checked at the end.
		phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
		phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);

		// With a Bluetooth device connected, the chooser starts the app call without a dialog, so
		// no item is clicked.
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(BERLIN, chooseIn(chooser, -1).getStringExtra("msisdn"));
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(app.isBluetoothConnected());

		// A ringing call that ends in idle is logged as incoming. With two items in total, the
		// order is not assumed, so each item is picked out by its number.
		phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+4989123456");
		phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
		List<ActionItem> calls = new SqlHandler(app).getRecentActionItems(true);
		assertEquals(2, calls.size());
		ActionItem incoming = calls.get(0).getBMsisdn().equals("+4989123456") ? calls.get(0) : calls.get(1);
		ActionItem outgoing = calls.get(0) == incoming ? calls.get(1) : calls.get(0);
		assertFalse(incoming.isOutgoing());
		assertEquals(BERLIN, outgoing.getBMsisdn());
		assertTrue(outgoing.isOutgoing());
	}

	@Test
	public void theServicesCallbackClosesTheOutgoingCallScreen() throws Exception {
		ServiceStub stub = TestSupport.startService();
		TestSupport.signIn(stub, USER);
		Activity screen = Robolectric.buildActivity(OutGoingCallActivity.class,
				new Intent().putExtra("msisdn", BERLIN)).setup().get();
		TestSupport.until(() -> stub.callbacks().size() == 1);
		// The callback rings from a number that carries the user's digits after a different
		// prefix, and the call screen still recognises it and finishes.
		phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+1" + USER.substring(1));
		assertTrue(screen.isFinishing());
		phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
		phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
		// Only one item is logged for the whole callback call.
		assertEquals(1, new SqlHandler(app).getRecentActionItems(true).size());
		stub.stop();
	}

	@Test
	public void localEmergencyAndUssdNumbersAreNotIntercepted() {
		// A national number, an emergency number and two star codes all come back unchanged, and
		// no chooser is started.
		for (String number : new String[] {"02079460000", "112", "*#06#", "*31#" + BERLIN}) {
			assertEquals(number, dial(number));
		}
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void theInterceptPreferencesAndRoamingDecide() {
		// With international interception turned off, the international number passes.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("com.velvetor.preferences.intercept.international", false).commit();
		assertEquals(BERLIN, dial(BERLIN));

		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// While roaming on a network whose operator code shares the SIM's first three digits, a
		// national number passes. Once those digits differ, it is cancelled.
		shadowOf(tm).setIsNetworkRoaming(true);
		shadowOf(tm).setSimOperator("23410");
		shadowOf(tm).setNetworkOperator("23415");
		assertEquals("02079460000", dial("02079460000"));
		shadowOf(tm).setNetworkOperator("26201");
		assertNull(dial("02079460000"));

		shadowOf(tm).setIsNetworkRoaming(false);
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("com.velvetor.preferences.intercept.always", true).commit();
		assertNull(dial("02079460000"));
		assertEquals("112", dial("112"));
	}
}
