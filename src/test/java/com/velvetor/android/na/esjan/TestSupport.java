package com.velvetor.android.na.esjan;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;

import com.velvetor.android.common.commlib.http.APIActionsImpl;
import com.velvetor.android.common.utils.commonlib.domain.AmiUser;
import com.velvetor.android.common.utils.commonlib.domain.NewUser;
import com.velvetor.android.na.esjan.authentication.AmiAuthGeneral;
import com.velvetor.stub.ContactsStub;
import com.velvetor.stub.ServiceStub;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** What the tests share: the stand-ins, waiting for the app's tasks, and SMS as Android delivers them. */
public class TestSupport {

	/**
	 * Starts the service stand-in on a free port and points the app at it; AmiAuthGeneral forgets
	 * the AccountManager of an earlier test's application.
	 */
	public static ServiceStub startService() throws Exception {
		ServiceStub stub = new ServiceStub(0);
		System.setProperty("velvetor.server", stub.url());
		AmiAuthGeneral.setAccountManager(null);
		return stub;
	}

	/** The app's user, signed up and signed in on the stand-in, with its account as the login screen adds it. */
	public static AmiUser signIn(ServiceStub stub, String msisdn) throws Exception {
		String password = register(stub, msisdn);
		AmiUser au = new AmiUser(msisdn, password);
		au.setToken(new APIActionsImpl().login(msisdn, password));
		((Velvetor) RuntimeEnvironment.getApplication()).setAmiUser(au);
		AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
		Account account = new Account(msisdn, AmiAuthGeneral.ACCOUNT_TYPE);
		am.addAccountExplicitly(account, password, null);
		am.setAuthToken(account, AmiAuthGeneral.AUTHTOKEN_TYPE_FULL_ACCESS, au.getToken());
		return au;
	}

	/** An account on the stand-in; returns the password it "sent". */
	public static String register(ServiceStub stub, String msisdn) throws Exception {
		NewUser nu = new NewUser(msisdn);
		nu.setTermsAccept(true);
		new APIActionsImpl().createAccount(nu);
		return password(stub, msisdn);
	}

	public static String password(ServiceStub stub, String msisdn) {
		List<String[]> texts = stub.outbox(msisdn);
		return texts.get(texts.size() - 1)[0].replaceAll("\\D", "");
	}

	/** Runs the main looper until the condition holds: AsyncTasks finish on a background thread. */
	public static void until(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.call()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** How many receivers listen on the app's local broadcasts. */
	public static int localReceivers() {
		return ((Map<?, ?>) ReflectionHelpers.getField(LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()), "mReceivers")).size();
	}

	/** Starts the screen an intent names, as Android would. */
	public static Activity start(Intent intent) throws Exception {
		Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(screen, intent).setup().visible().get();
	}

	public static void addContact(String name, String number) {
		if (ShadowContentResolver.getProvider(ContactsContract.AUTHORITY_URI) == null) {
			Robolectric.setupContentProvider(ContactsStub.class, ContactsContract.AUTHORITY);
		}
		ContentValues values = new ContentValues();
		values.put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, name);
		values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
		RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, values);
	}

	/** A GSM SMS-DELIVER PDU from an international number, its text in UCS-2. */
	public static byte[] smsPdu(String from, String text) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		String digits = from.replace("+", "");
		pdu.write(0x00); // no SMSC address
		pdu.write(0x04); // SMS-DELIVER
		pdu.write(digits.length());
		pdu.write(0x91); // international number
		String padded = digits.length() % 2 == 0 ? digits : digits + "F";
		for (int i = 0; i < padded.length(); i += 2) {
			pdu.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
		}
		pdu.write(0x00); // protocol
		pdu.write(0x08); // UCS-2
		byte[] timestamp = {0x62, 0x21, 0x61, 0x21, 0x43, 0x65, 0x00};
		pdu.write(timestamp, 0, timestamp.length);
		byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
		pdu.write(body.length);
		pdu.write(body, 0, body.length);
		return pdu.toByteArray();
	}
}
