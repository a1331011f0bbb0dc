/*
 * Drives the calling screens end to end under Robolectric against a service stub started fresh for
 * each test. Each test signs a user in through TestSupport, then opens the dial pad or the
 * outgoing call screen and checks what reaches the stub, the local broadcast, the call history and
 * the screen. Further tests cover the paths around a normal call: no credit, a service that cannot
 * be reached (SMS fallback), an expired token, and the SMS encoding itself. Background work is
 * awaited with TestSupport.until, sleeps and idling the main looper.
 */
package com.velvetor.android.na.esjan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.TextView;

import com.velvetor.android.common.utils.commonlib.domain.ActionItem;
import com.velvetor.android.common.utils.commonlib.domain.AmiUser;
import com.velvetor.android.common.utils.commonlib.domain.BalanceInfo;
import com.velvetor.android.common.commlib.AmiServiceInfo;
import com.velvetor.android.common.commlib.http.APIActionsImpl;
import com.velvetor.android.common.utils.phonelib.MSISDN;
import com.velvetor.android.na.esjan.authentication.AmiAuthGeneral;
import com.velvetor.api.request.SMSCallMessage;
import com.velvetor.system.action.Command;
import com.velvetor.android.na.esjan.db.SqlHandler;
import com.velvetor.api.request.CommandRequest;
import com.velvetor.encrypt.MessageEncrypt;
import com.velvetor.stub.ServiceStub;
import com.velvetor.system.action.CallCommand;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.URL;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Native graphics mode lets bitmap work such as the round contact pictures run with real drawing
 * instead of stubs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallTest {
	/**
	 * Serves both as the signed-in username and, because no other callback number is set, as the
	 * number the service calls back.
	 */
	private static final String USER = "+447700900001";
	private static final String BERLIN = "+4930123456";
	private ServiceStub stub;
	private Velvetor app;

	@Before
	public void setUp() throws Exception {
		// A new stub per test, stopped in tearDown, so one test's recorded callbacks never reach
		// the next.
		stub = TestSupport.startService();
		app = (Velvetor) RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() throws Exception {
		stub.stop();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Opens the call screen for a number through setup, which creates, starts and resumes it, then
	 * makes it visible.
	 */
	private ActivityController<OutGoingCallActivity> call(String msisdn) {
		Intent intent = new Intent(app, OutGoingCallActivity.class).putExtra("msisdn", msisdn);
		return Robolectric.buildActivity(OutGoingCallActivity.class, intent).setup().visible();
	}

	@Test
	public void theDialPadDialsTypedAndPickedNumbers() throws Exception {
		TestSupport.signIn(stub, USER);
		TestSupport.addContact("Anna", BERLIN);
		Activity pad = Robolectric.buildActivity(DialPadActivity.class).setup().visible().get();
		// With nothing typed, pressing call must start no activity.
		pad.findViewById(R.id.image_call).findViewById(R.id.item_image).performClick();
		assertNull(shadowOf(pad).getNextStartedActivity());

		pad.findViewById(R.id.image_four).performClick();
		pad.findViewById(R.id.image_nine).performClick();
		// A long press on zero gives the plus, which the assertion shows ahead of the 4 and 9
		// already typed.
		pad.findViewById(R.id.image_zero).performLongClick();
		assertEquals("+49", text(pad, R.id.dialpad_number));
		pad.findViewById(R.id.dialpad_backspace).performClick();
		assertEquals("+4", text(pad, R.id.dialpad_number));
		// A short press of backspace drops one character, a long press clears the whole number.
		pad.findViewById(R.id.dialpad_backspace).performLongClick();
		assertEquals("", text(pad, R.id.dialpad_number));
		// Tapping the number field hides the keypad and a second tap shows it again.
		pad.findViewById(R.id.dialpad_number).performClick();
		assertEquals(View.GONE, pad.findViewById(R.id.dialpad_numberpad).getVisibility());
		pad.findViewById(R.id.dialpad_number).performClick();
		assertEquals(View.VISIBLE, pad.findViewById(R.id.dialpad_numberpad).getVisibility());

		// The digits 301 occur inside the stored contact's number, so the contact list narrows to
		// that one row.
		for (int key : new int[] {R.id.image_three, R.id.image_zero, R.id.image_one}) {
			pad.findViewById(key).performClick();
		}
		RecyclerView contacts = pad.findViewById(R.id.contactlist);
		// The list fills in the background, so the test polls until exactly one row is shown.
		TestSupport.until(() -> contacts.getChildCount() == 1);
		assertEquals("Anna", text(pad, R.id.item_name));
		// Picking the row copies its number into the field and hides the keypad.
		pad.findViewById(R.id.item_name).performClick();
		assertEquals(BERLIN, text(pad, R.id.dialpad_number));
		assertEquals(View.GONE, pad.findViewById(R.id.dialpad_numberpad).getVisibility());

		pad.findViewById(R.id.image_call).findViewById(R.id.item_image).performClick();
		Intent started = shadowOf(pad).getNextStartedActivity();
		assertEquals(OutGoingCallActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(BERLIN, started.getStringExtra("msisdn"));
	}

	@Test
	public void anOutgoingCallAsksForTheCallbackAndStoresTheCall() throws Exception {
		TestSupport.signIn(stub, USER);
		TestSupport.addContact("Anna", BERLIN);
		// A one-element array because the anonymous receiver may only capture a final local, and
		// it must hand the balance back.
		BalanceInfo[] broadcast = new BalanceInfo[1];
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				broadcast[0] = (BalanceInfo) intent.getSerializableExtra("balanceinfo");
			}
		}, new IntentFilter("smsbroadcast"));

		// Counted before the screen opens so the test can prove the screen unregisters its
		// receivers when destroyed.
		int listening = TestSupport.localReceivers();
		ActivityController<OutGoingCallActivity> controller = call(BERLIN);
		Activity screen = controller.get();
		assertEquals("We call you back on " + USER, text(screen, R.id.outcall_anumber_text));
		TestSupport.until(() -> broadcast[0] != null);
		// The balance that comes back in the broadcast after the call has been placed.
		assertEquals(0.30, broadcast[0].getBalance(), 0.001);
		assertEquals("Anna", text(screen, R.id.outcall_msisdn));
		assertEquals(View.GONE, screen.findViewById(R.id.outcall_progress).getVisibility());
		// Turned, the screen places no second call; closed, it stops listening.
		controller.recreate();
		// The sleep gives background threads time, and idling the looper runs whatever they posted
		// back to the main thread.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		controller.pause().stop().destroy();
		assertEquals(listening, TestSupport.localReceivers());
		// Only one callback despite the recreation; index 1 holds the number called and index 2
		// the callback number.
		assertEquals(1, stub.callbacks().size());
		assertEquals(BERLIN, stub.callbacks().get(0)[1]);
		assertEquals(USER, stub.callbacks().get(0)[2]);

		// The placed call is written to history as a single outgoing call to the number dialled.
		List<ActionItem> history = new SqlHandler(app).getRecentActionItems(true);
		assertEquals(1, history.size());
		assertEquals(BERLIN, history.get(0).getBMsisdn());
		assertTrue(history.get(0).isOutgoing());
		assertEquals(ActionItem.TYPE.CALL, history.get(0).getType());

		// Left before the service answers, the screen takes the answer without failing.
		synchronized (stub) {
			call(BERLIN).pause().stop().destroy();
		}
		// Waits for the second callback, then lets its late answer run against the destroyed
		// screen; the test passes as long as nothing throws.
		TestSupport.until(() -> stub.callbacks().size() == 2);
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void withoutCreditTheTopUpOpensTheUnpaidPayPage() throws Exception {
		AmiUser au = TestSupport.signIn(stub, USER);
		// Two calls made directly with the token before the screen opens, so that the screen's
		// call meets the no-credit reply asserted below.
		new APIActionsImpl().makecall(au.getToken(), BERLIN);
		new APIActionsImpl().makecall(au.getToken(), BERLIN);

		Activity screen = call(BERLIN).get();
		TestSupport.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Not enough credit, please top up", shadowOf(dialog).getMessage());
		// A refused call leaves no entry in the history.
		assertTrue(new SqlHandler(app).getRecentActionItems(true).isEmpty());

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The top-up button opens the buy screen, which is already finishing because it only
		// starts the browser.
		Activity buy = TestSupport.start(shadowOf(screen).getNextStartedActivity());
		assertTrue(buy.isFinishing());
		Intent browser = shadowOf(buy).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		try (InputStream page = new URL(browser.getDataString()).openStream()) {
			assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("Unpaid"));
		}
		// Still two callbacks: the refused call placed none.
		assertEquals(2, stub.callbacks().size());
	}

	@Test
	public void withoutTheServiceTheCallGoesByEncryptedSms() throws Exception {
		AmiUser au = TestSupport.signIn(stub, USER);
		// Binds a free port and closes it again, so the server address points at a port with
		// nothing listening and every request fails.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("velvetor.server", "http://127.0.0.1:" + closed.getLocalPort());
		}
		call(BERLIN);
		TestSupport.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// The dialog shown on failure offers the SMS path; accepting it sends the text.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		org.robolectric.shadows.ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("+15555550100", sms.getDestinationAddress());
		// The text decrypts with the user's password as key, giving the call command with the
		// number called and the callback number.
		String plain = new MessageEncrypt().decryptString(sms.getText(), au.getPassword());
		assertEquals("call " + BERLIN + " " + USER, plain);
		CallCommand command = (CallCommand) new CommandRequest(plain).getCommand();
		assertEquals(BERLIN, command.getMsisdn());
		assertEquals(USER, command.getAnumber());
	}

	@Test
	public void aRejectedTokenIsInvalidatedAskedAgainAndTheCallRetried() throws Exception {
		AmiUser au = TestSupport.signIn(stub, USER);
		AccountManager am = AccountManager.get(app);
		Account account = new Account(USER, AmiAuthGeneral.ACCOUNT_TYPE);
		// The stale token is put both in the AccountManager and in the app's user, so neither can
		// supply a good one.
		am.setAuthToken(account, AmiAuthGeneral.AUTHTOKEN_TYPE_FULL_ACCESS, "expired");
		au.setToken("expired");
		app.setAmiUser(au);

		call(BERLIN);
		TestSupport.until(() -> stub.callbacks().size() == 1);
		// The call went through once and the app now holds a different token, so the rejected one
		// was replaced before the retry.
		assertNotEquals("expired", app.getAmiUser().getToken());
	}

	@Test
	public void theSmsCallGoesToTheGatewayOfTheCountryAndDecodesOnTheServiceSide() throws Exception {
		// Numbers starting with +86 and +43 go to one gateway, a national number read as GB to the
		// other.
		assertEquals("+15555550101", AmiServiceInfo.getSMSGWNumber(new MSISDN("+861012345678", "GB")));
		assertEquals("+15555550101", AmiServiceInfo.getSMSGWNumber(new MSISDN("+4311234567", "GB")));
		assertEquals("+15555550100", AmiServiceInfo.getSMSGWNumber(new MSISDN("02079460000", "GB")));

		SMSCallMessage message = new SMSCallMessage();
		// Both numbers are given with brackets and dashes; after the round trip they come back as
		// a plus followed by digits only.
		message.setMsisdn("+49(30)123-456");
		message.setAnumber("+44-7700-900001");
		message.setPrivatekey("secret");
		String sms = message.getSmsmessage();
		// The SMS body must be upper-case hex and nothing else.
		assertTrue(sms.matches("[0-9A-F]+"));
		String plain = new MessageEncrypt().decryptString(sms, "secret");
		CallCommand command = (CallCommand) new CommandRequest(plain).getCommand();
		assertEquals(Command.Command_Action.CALL, command.getAction());
		assertEquals("+4930123456", command.getMsisdn());
		assertEquals(USER, command.getAnumber());
		try {
			// Decrypting with a different key is expected to throw.
			new MessageEncrypt().decryptString(sms, "other");
			fail();
		} catch (Exception expected) {
		}
		try {
			// Text that is not a call command is expected to fail in the constructor with
			// NullPointerException.
			new CommandRequest("hello +4930123456");
			fail();
		} catch (NullPointerException expected) {
		}
	}
}
