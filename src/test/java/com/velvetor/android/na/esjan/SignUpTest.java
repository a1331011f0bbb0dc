/*
 * Drives sign-up and password renewal against a local service stub in a Robolectric runtime: each
 * test reaches the app's screens the way a user does, fills a form, and checks what lands in the
 * Android AccountManager and on the app's user. setUp starts a fresh stub and points the app at it
 * before any screen is built, and tearDown closes its socket. The password SMS is produced by
 * reading the stub's outbox and broadcasting it as a received PDU, so the app's own SMS handling
 * fills the password field. Background work is waited on with TestSupport.until, which pumps the
 * main looper until a condition holds or 15 seconds pass.
 */
package com.velvetor.android.na.esjan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.provider.Telephony;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import com.velvetor.android.common.utils.commonlib.domain.AmiUser;
import com.velvetor.android.na.esjan.activity.ForgotPasswordActivity;
import com.velvetor.android.na.esjan.authentication.AmiAuthGeneral;
import com.velvetor.android.na.esjan.authentication.AmiAuthenticatorActivity;
import com.velvetor.stub.ServiceStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
	/**
	 * The stub keys its accounts and outbox by this exact string, so the number typed into a form
	 * must match it character for character.
	 */
	private static final String USER = "+447700900001";
	/**
	 * A new stub per test, so accounts, tokens and outbox never carry over from one test to the
	 * next.
	 */
	private ServiceStub stub;
	private AccountManager am;
	private Velvetor app;

	@Before
	public void setUp() throws Exception {
		// Must run before any activity is built: it sets the server property and clears
		// AmiAuthGeneral's cached AccountManager, which would otherwise belong to an earlier
		// test's application.
		stub = TestSupport.startService();
		app = (Velvetor) RuntimeEnvironment.getApplication();
		am = AccountManager.get(app);
	}

	@After
	public void tearDown() throws Exception {
		stub.stop();
	}

	/** A new user opens the dial pad from the launcher: it asks for a token, and the login screen opens over it. */
	private Activity loginScreenFromTheApp() throws Exception {
		Activity recent = Robolectric.buildActivity(RecentListActivity.class).setup().get();
		recent.findViewById(R.id.action_call).performClick();
		// Robolectric records started intents rather than launching them, so each screen is built
		// from its recorded intent with TestSupport.start.
		Activity pad = TestSupport.start(shadowOf(recent).getNextStartedActivity());
		Intent login = shadowOf(pad).getNextStartedActivity();
		assertEquals(AmiAuthenticatorActivity.class.getName(), login.getComponent().getClassName());
		return TestSupport.start(login);
	}

	private Activity openForm(Activity login, int button) throws Exception {
		login.findViewById(button).performClick();
		// The login screen starts the form for a result; that result is handed back by hand in
		// signInWithTheSmsPassword.
		Intent form = shadowOf(login).getNextStartedActivityForResult().intent;
		return TestSupport.start(form);
	}

	/**
	 * Replaces whatever the field held, e.g. the "+44" the sign-up form starts with.
	 */
	private static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/** The password SMS arrives as Android delivers it, the result screen signs in, the login screen ends. */
	private void signInWithTheSmsPassword(Activity login, Activity form) throws Exception {
		// The password field appears only after the service has answered the submit, so by then
		// the outbox holds the new password.
		TestSupport.until(() -> form.findViewById(R.id.account_password) != null);
		Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
		// The newest outbox entry belongs to this request; its text becomes the UCS-2 body of a
		// single PDU from an international sender.
		sms.putExtra("pdus", new Object[] {TestSupport.smsPdu("+15555550100", stub.outbox(USER).get(stub.outbox(USER).size() - 1)[0])});
		sms.putExtra("format", "3gpp");
		app.sendBroadcast(sms);
		// The expected value is the digits of that same message, e.g. "Your Velvetor password is
		// 4821" gives "4821".
		TestSupport.until(() -> ((TextView) form.findViewById(R.id.account_password)).getText().length() > 0);
		assertEquals(TestSupport.password(stub, USER), ((TextView) form.findViewById(R.id.account_password)).getText().toString());

		form.findViewById(R.id.submit).performClick();
		TestSupport.until(form::isFinishing);
		// The form and the login screen are built separately, so the form's result code and intent
		// are replayed into the login screen, which must then finish.
		shadowOf(login).receiveResult(shadowOf(login).peekNextStartedActivity(), shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		assertTrue(login.isFinishing());
	}

	@Test
	public void aNewUserSignsUpFromTheLoginScreen() throws Exception {
		// With no account yet, the dial pad's token request has to fall back to the login screen.
		assertEquals(0, am.getAccountsByType(AmiAuthGeneral.ACCOUNT_TYPE).length);
		Activity login = loginScreenFromTheApp();
		Activity form = openForm(login, R.id.login_create_account);
		assertEquals("+44", ((TextView) form.findViewById(R.id.account_username)).getText().toString());
		type(form, R.id.account_username, USER);
		type(form, R.id.account_name, "Ann");
		type(form, R.id.account_email, "ann@example.org");
		((CheckBox) form.findViewById(R.id.account_termsaccept)).setChecked(true);
		((RadioButton) form.findViewById(R.id.pass_by_shout)).setChecked(true);
		// With the terms accepted and the radio button checked, the stub creates the account and
		// puts its first password in the outbox.
		form.findViewById(R.id.submit).performClick();
		signInWithTheSmsPassword(login, form);
		// Index 0 is the sign-up message; its second field is the transport the form sent,
		// expected as "1" with pass_by_shout checked.
		assertEquals("1", stub.outbox(USER).get(0)[1]);

		Account account = am.getAccountsByType(AmiAuthGeneral.ACCOUNT_TYPE)[0];
		assertEquals(USER, account.name);
		assertEquals(TestSupport.password(stub, USER), am.getPassword(account));
		// peekAuthToken reads the cached token without calling the authenticator, so a non-null
		// value shows the sign-in stored one.
		String token = am.peekAuthToken(account, AmiAuthGeneral.AUTHTOKEN_TYPE_FULL_ACCESS);
		assertNotNull(token);
		AmiUser au = app.getAmiUser();
		assertEquals(USER, au.getUsername());
		assertEquals(TestSupport.password(stub, USER), au.getPassword());
		assertEquals(token, au.getToken());
	}

	@Test
	public void theFormChecksItsFieldsBeforeSending() throws Exception {
		// A number the form should refuse, no name and unchecked terms, while the email is well
		// formed.
		Activity form = openForm(loginScreenFromTheApp(), R.id.login_create_account);
		type(form, R.id.account_username, "0620123456");
		type(form, R.id.account_email, "ann@example.org");
		form.findViewById(R.id.submit).performClick();
		assertNotNull(((TextView) form.findViewById(R.id.account_username)).getError());
		assertNotNull(((TextView) form.findViewById(R.id.account_name)).getError());
		assertNull(((TextView) form.findViewById(R.id.account_email)).getError());
		assertNotNull(((CheckBox) form.findViewById(R.id.account_termsaccept)).getError());

		// Each spelling must pass the number check; the error is cleared first, so a null
		// afterwards shows this submit did not set it again.
		for (String accepted : new String[] {USER, "00447700900001", "0114477009"}) {
			type(form, R.id.account_username, accepted);
			((TextView) form.findViewById(R.id.account_username)).setError(null);
			form.findViewById(R.id.submit).performClick();
			assertNull(((TextView) form.findViewById(R.id.account_username)).getError());
		}
		// The name is still empty and the terms unchecked, so none of these submits may reach the
		// service; the sleep leaves time for a stray request before the outbox is checked.
		Thread.sleep(300);
		assertTrue(stub.outbox(USER).isEmpty());
		assertNull(form.findViewById(R.id.account_password));

		// The service's refusal shows its reason, and the form stays.
		TestSupport.register(stub, USER);
		type(form, R.id.account_username, USER);
		type(form, R.id.account_name, "Ann");
		((CheckBox) form.findViewById(R.id.account_termsaccept)).setChecked(true);
		// Every field now passes, so the request goes out and the stub refuses it because the
		// number was registered just before.
		form.findViewById(R.id.submit).performClick();
		TestSupport.until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("The number is already registered", ShadowToast.getTextOfLatestToast());
		assertNull(form.findViewById(R.id.account_password));
	}

	@Test
	public void aWrongPasswordShowsTheReasonAndTheScreenStays() throws Exception {
		TestSupport.register(stub, USER);
		// Started directly with the account type extra, without going through the login screen.
		Intent extras = new Intent(app, ForgotPasswordActivity.class).putExtra(AccountManager.KEY_ACCOUNT_TYPE, AmiAuthGeneral.ACCOUNT_TYPE);
		// Local receivers counted before the screen exists, to compare after it is destroyed.
		int listening = TestSupport.localReceivers();
		ActivityController<ForgotPasswordActivity> screen = Robolectric.buildActivity(ForgotPasswordActivity.class, extras).setup().visible();
		Activity form = screen.get();
		// The stub has no account for this number, so it answers with the "Unknown number" reason.
		type(form, R.id.account_username, "+447700900009");
		form.findViewById(R.id.submit).performClick();
		TestSupport.until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Unknown number", ShadowToast.getTextOfLatestToast());
		type(form, R.id.account_username, USER);
		form.findViewById(R.id.submit).performClick();
		TestSupport.until(() -> form.findViewById(R.id.account_password) != null);
		// Stub passwords are 1000 plus a random number below 9000, so 1000 to 9999, and "0000" can
		// never match.
		type(form, R.id.account_password, "0000");
		form.findViewById(R.id.submit).performClick();
		// Waits for this exact text, since the latest toast stays "Unknown number" until the login
		// answer arrives.
		TestSupport.until(() -> "Wrong number or password".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(form.isFinishing());
		// Closed, the result screen stops listening for the password SMS.
		screen.pause().stop().destroy();
		assertEquals(listening, TestSupport.localReceivers());
	}

	@Test
	public void forgotPasswordRenewsASignedInAccountAndTheTokenIsAskedAgain() throws Exception {
		// Account equality is by name and type, so this object also addresses the account that the
		// login screen updates later.
		Account account = new Account(USER, AmiAuthGeneral.ACCOUNT_TYPE);
		TestSupport.register(stub, USER);
		// The stored password no longer signs in: the authenticator answers with the login screen.
		am.addAccountExplicitly(account, "0000", null);

		Activity login = loginScreenFromTheApp();
		Activity form = openForm(login, R.id.login_forgot_password);
		type(form, R.id.account_username, USER);
		((RadioButton) form.findViewById(R.id.pass_by_shout)).setChecked(true);
		form.findViewById(R.id.submit).performClick();
		signInWithTheSmsPassword(login, form);
		// Index 1 is the message from the forgot-password request, after the sign-up one at index
		// 0.
		assertEquals("1", stub.outbox(USER).get(1)[1]);
		// Renewal must update the existing account, not add a second one.
		assertEquals(1, am.getAccountsByType(AmiAuthGeneral.ACCOUNT_TYPE).length);
		assertEquals(TestSupport.password(stub, USER), am.getPassword(account));

		// An app screen asking for the token puts the account's token on the app's user.
		String token = am.peekAuthToken(account, AmiAuthGeneral.AUTHTOKEN_TYPE_FULL_ACCESS);
		// Cleared so that the wait below shows the new dial pad put the token there.
		app.getAmiUser().setToken(null);
		Activity dialPad = Robolectric.buildActivity(DialPadActivity.class).setup().get();
		TestSupport.until(() -> token.equals(app.getAmiUser().getToken()));

		// Invalidated, it is asked again: the authenticator signs in with the stored password.
		new AmiAuthGeneral(dialPad).invalidateAuthToken(AmiAuthGeneral.AUTHTOKEN_TYPE_FULL_ACCESS);
		TestSupport.until(() -> am.peekAuthToken(account, AmiAuthGeneral.AUTHTOKEN_TYPE_FULL_ACCESS) == null);
		// A second dial pad asks for a token again, which the authenticator must now get without
		// showing the login screen.
		Robolectric.buildActivity(DialPadActivity.class).setup();
		TestSupport.until(() -> am.peekAuthToken(account, AmiAuthGeneral.AUTHTOKEN_TYPE_FULL_ACCESS) != null);
		String renewed = am.peekAuthToken(account, AmiAuthGeneral.AUTHTOKEN_TYPE_FULL_ACCESS);
		// The stub builds each token from two random longs, so a fresh login gives a different
		// value.
		assertNotEquals(token, renewed);
		TestSupport.until(() -> renewed.equals(app.getAmiUser().getToken()));
	}
}
