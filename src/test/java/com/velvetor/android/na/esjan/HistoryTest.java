/*
 * Drives the history screens end to end under Robolectric, with a local ServiceStub behind them.
 * RecentListActivity shows one row per number from the stored ActionItems, and UserHistoryActivity
 * shows one number's calls and messages and sends new ones through the service. Items are written
 * straight into the database by store, and screens are built with Robolectric. Rows are awaited
 * with TestSupport.until because they may appear only after setup returns. setUp starts a new stub
 * and saves the Berlin number as a contact before each test, so names can be checked against
 * unsaved numbers.
 */
package com.velvetor.android.na.esjan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.velvetor.android.common.commlib.http.APIActionsImpl;
import com.velvetor.android.common.utils.commonlib.domain.ActionItem;
import com.velvetor.android.common.utils.commonlib.domain.AmiUser;
import com.velvetor.android.common.utils.contactlib.Contact;
import com.velvetor.android.na.esjan.authentication.AmiAuthGeneral;
import com.velvetor.android.na.esjan.db.SqlHandler;
import com.velvetor.stub.ServiceStub;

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
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HistoryTest {
	private static final String USER = "+447700900001";
	private static final String BERLIN = "+4930123456";
	private static final String MUNICH = "+4989123456";
	private static final String PARIS = "+33612345678";
	/**
	 * Started in setUp and stopped in tearDown, so SMS and callbacks recorded by one test are not
	 * seen by the next.
	 */
	private ServiceStub stub;
	private Velvetor app;

	@Before
	public void setUp() throws Exception {
		stub = TestSupport.startService();
		app = (Velvetor) RuntimeEnvironment.getApplication();
		TestSupport.addContact("Anna", BERLIN);
	}

	@After
	public void tearDown() throws Exception {
		stub.stop();
	}

	/**
	 * Writes one ActionItem from USER directly through SqlHandler, bypassing the UI. The 5 ms
	 * sleep keeps consecutive items from sharing a timestamp, and the newest-first ordering
	 * asserted below depends on that.
	 */
	private void store(String number, ActionItem.TYPE type, boolean outgoing, String text) throws Exception {
		ActionItem ai = new ActionItem();
		ai.setAMsisdn(USER);
		ai.setBMsisdn(number);
		ai.setType(type);
		ai.setOutgoing(outgoing);
		ai.setTxtMsg(text);
		new SqlHandler(app).insertAction(ai);
		Thread.sleep(5);
	}

	/**
	 * Opens the history screen the way other screens do, with a Contact parcelable under the
	 * "contact" extra, and drives it through setup to visible.
	 */
	private ActivityController<UserHistoryActivity> history(String number, String name) {
		Contact contact = new Contact(number);
		contact.setName(name);
		return Robolectric.buildActivity(UserHistoryActivity.class,
				new Intent(app, UserHistoryActivity.class).putExtra("contact", contact)).setup().visible();
	}

	/**
	 * Waits until the list has more than position attached children, then returns that child. The
	 * lists here are short enough that attached order matches adapter order.
	 */
	private static View row(Activity activity, int list, int position) throws Exception {
		RecyclerView rows = activity.findViewById(list);
		TestSupport.until(() -> rows.getChildCount() > position);
		return rows.getChildAt(position);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * Masks the row's gravity to its horizontal bits, so vertical flags do not affect the check.
	 * Outgoing items are right-aligned and incoming ones are not.
	 */
	private static boolean onTheRight(View row) {
		return (((LinearLayout) row).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT;
	}

	@Test
	public void theRecentListShowsOneRowANumberNewestFirstAndOpensItsScreens() throws Exception {
		// Three items over two numbers. Berlin's call is stored last, so it is the newest and its
		// row comes first even though Munich has more items.
		store(MUNICH, ActionItem.TYPE.CALL, true, null);
		store(MUNICH, ActionItem.TYPE.SMS, false, "Hi");
		store(BERLIN, ActionItem.TYPE.CALL, false, null);
		Activity recent = Robolectric.buildActivity(RecentListActivity.class).setup().visible().get();
		// Three items give two rows, because items for the same number collapse into one.
		assertEquals(2, ((RecyclerView) recent.findViewById(R.id.myrecentlist)).getAdapter().getItemCount());
		View first = row(recent, R.id.myrecentlist, 0);
		// The saved number shows the contact name, while the unsaved Munich number is shown as the
		// number itself.
		assertEquals("Anna", text(first, R.id.recentitem_name));
		assertEquals(MUNICH, text(row(recent, R.id.myrecentlist, 1), R.id.recentitem_name));

		// Tapping a row opens that number's history and passes the Contact along.
		first.performClick();
		Intent opened = shadowOf(recent).getNextStartedActivity();
		assertEquals(UserHistoryActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(BERLIN, ((Contact) opened.getParcelableExtra("contact")).getMsisdn());
		// The row's call button starts an activity that carries the number under "msisdn".
		row(recent, R.id.myrecentlist, 1).findViewById(R.id.recentitem_call).performClick();
		assertEquals(MUNICH, shadowOf(recent).getNextStartedActivity().getStringExtra("msisdn"));
		// The call and message actions start the dial pad and a history screen without a chosen
		// contact.
		recent.findViewById(R.id.action_call).performClick();
		assertEquals(DialPadActivity.class.getName(), shadowOf(recent).getNextStartedActivity().getComponent().getClassName());
		recent.findViewById(R.id.action_msg).performClick();
		assertEquals(UserHistoryActivity.class.getName(), shadowOf(recent).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void anIncomingSmsIsStoredAndTheOpenListsReload() throws Exception {
		// Saved in national form, the contact is found for the international sender.
		TestSupport.addContact("Marie", "06 12 34 56 78");
		// Registered local receivers before any screen opens. The count is compared at the end to
		// show that both screens unregister when destroyed.
		int listening = TestSupport.localReceivers();
		ActivityController<RecentListActivity> recentScreen = Robolectric.buildActivity(RecentListActivity.class).setup().visible();
		Activity recent = recentScreen.get();
		ActivityController<UserHistoryActivity> chatScreen = history(PARIS, "Marie");
		Activity chat = chatScreen.get();
		// Nothing is stored yet, so the empty-state view shows.
		assertEquals(View.VISIBLE, recent.findViewById(R.id.empty_view).getVisibility());

		// A real SMS_RECEIVED broadcast with one 3GPP PDU from the Paris number. Idling the main
		// looper lets the receiver store the message and notify the open screens.
		Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
		sms.putExtra("pdus", new Object[] {TestSupport.smsPdu(PARIS, "Hello there")});
		sms.putExtra("format", "3gpp");
		app.sendBroadcast(sms);
		shadowOf(Looper.getMainLooper()).idle();

		// Both screens update without being recreated: the recent list hides its empty view and
		// shows a row named by the contact.
		assertEquals(View.GONE, recent.findViewById(R.id.empty_view).getVisibility());
		assertEquals("Marie", text(row(recent, R.id.myrecentlist, 0), R.id.recentitem_name));
		View message = row(chat, R.id.myuserhistory, 0);
		assertEquals("Hello there", text(message, R.id.userhistory_msg));
		// An incoming message stays on the left.
		assertFalse(onTheRight(message));
		ActionItem stored = new SqlHandler(app).getRecentActionItems(true).get(0);
		assertEquals(ActionItem.TYPE.SMS, stored.getType());
		assertFalse(stored.isOutgoing());
		// Handed between components, the item arrives whole.
		Parcel parcel = Parcel.obtain();
		// The stored item is round-tripped through a Parcel. The extras class loader must be set
		// before reading back a Parcelable that is not a framework class.
		new Intent().putExtra("actionitem", stored).writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent handed = Intent.CREATOR.createFromParcel(parcel);
		handed.setExtrasClassLoader(ActionItem.class.getClassLoader());
		ActionItem passed = handed.getParcelableExtra("actionitem");
		assertEquals(stored.getTimestamp(), passed.getTimestamp());
		assertEquals(ActionItem.TYPE.SMS, passed.getType());
		assertFalse(passed.isOutgoing());
		assertEquals(PARIS, passed.getBMsisdn());
		// Closed, the lists stop listening.
		recentScreen.pause().stop().destroy();
		chatScreen.pause().stop().destroy();
		assertEquals(listening, TestSupport.localReceivers());
	}

	@Test
	public void aContactsHistoryShowsBothDirectionsAndSendsMessages() throws Exception {
		// Sending goes to the stub, so the user has to be signed in first.
		TestSupport.signIn(stub, USER);
		store(BERLIN, ActionItem.TYPE.SMS, false, "Hi");
		// This item belongs to another number and is filtered out, which is why the history holds
		// two rows and not three.
		store(MUNICH, ActionItem.TYPE.SMS, false, "Not for Anna");
		store(BERLIN, ActionItem.TYPE.CALL, true, null);
		Activity chat = history(BERLIN, "Anna").get();
		assertEquals("Anna", chat.getActionBar().getTitle());
		assertEquals(2, ((RecyclerView) chat.findViewById(R.id.myuserhistory)).getAdapter().getItemCount());
		assertEquals("Hi", text(row(chat, R.id.myuserhistory, 0), R.id.userhistory_msg));
		assertFalse(onTheRight(row(chat, R.id.myuserhistory, 0)));
		// An outgoing call with no text is shown as "Call initiated" and right-aligned.
		assertEquals("Call initiated", text(row(chat, R.id.myuserhistory, 1), R.id.userhistory_msg));
		assertTrue(onTheRight(row(chat, R.id.myuserhistory, 1)));

		// A send with the field empty sends nothing; the stub holds only one SMS afterwards.
		chat.findViewById(R.id.newmsgsend).performClick();
		((TextView) chat.findViewById(R.id.newmsg)).setText("Hello Anna");
		chat.findViewById(R.id.newmsgsend).performClick();
		((TextView) chat.findViewById(R.id.newmsg)).setText("Hello again"); // typed while it is sent
		// The field is empty once sending finishes, so the text typed in between is cleared too.
		// Only "Hello Anna" reaches the stub, so a send uses the text present at the moment of the
		// click.
		TestSupport.until(() -> ((TextView) chat.findViewById(R.id.newmsg)).getText().length() == 0);
		assertEquals(1, stub.sentSms().size());
		assertEquals("Hello Anna", stub.sentSms().get(0)[2]);
		// The sent message is appended as a third row on the right.
		View sent = row(chat, R.id.myuserhistory, 2);
		assertEquals("Hello Anna", text(sent, R.id.userhistory_msg));
		assertTrue(onTheRight(sent));

		// The call menu item dials the number of the contact being shown.
		shadowOf(chat).clickMenuItem(R.id.action_call);
		assertEquals(BERLIN, shadowOf(chat).getNextStartedActivity().getStringExtra("msisdn"));
	}

	@Test
	public void withoutCreditTheTopUpIsOfferedAndARejectedTokenIsAskedAgain() throws Exception {
		AmiUser au = TestSupport.signIn(stub, USER);
		// Five SMS sent through the API spend the new account's credit before the screen opens.
		for (int i = 0; i < 5; i++) {
			new APIActionsImpl().sendsms(au.getToken(), MUNICH, "spent");
		}
		Activity chat = history(BERLIN, "Anna").get();
		((TextView) chat.findViewById(R.id.newmsg)).setText("Hello");
		chat.findViewById(R.id.newmsgsend).performClick();
		// The credit error appears as an alert and the typed text is kept, so it can be sent after
		// topping up.
		TestSupport.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Not enough credit, please top up", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals("Hello", ((TextView) chat.findViewById(R.id.newmsg)).getText().toString());
		// The alert's positive button leads to BuyCreditActivity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(BuyCreditActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());

		AccountManager am = AccountManager.get(app);
		Account account = new Account(USER, AmiAuthGeneral.ACCOUNT_TYPE);
		// The token is replaced with one the stub does not know, both in the account manager and
		// in the in-memory user, so the next send is rejected.
		am.setAuthToken(account, AmiAuthGeneral.AUTHTOKEN_TYPE_FULL_ACCESS, "expired");
		au.setToken("expired");
		chat.findViewById(R.id.newmsgsend).performClick();
		// After the rejection, the screen replaces the stored token in the account manager.
		TestSupport.until(() -> !"expired".equals(am.peekAuthToken(account, AmiAuthGeneral.AUTHTOKEN_TYPE_FULL_ACCESS)));
		// The token asked for at once may still be the old one; the next send gets a new one.
		chat.findViewById(R.id.newmsgsend).performClick();
		// The in-memory user ends up with a fresh token, which the service accepts. sentSms stays
		// at 5, so none of the screen's sends went through.
		TestSupport.until(() -> !"expired".equals(app.getAmiUser().getToken()));
		assertTrue(new APIActionsImpl().getBalanceInfo(app.getAmiUser().getToken()).isSuccess());
		assertEquals(5, stub.sentSms().size());
	}

	@Test
	public void withoutAContactTheSearchOrATypedNumberPicksOne() throws Exception {
		store(BERLIN, ActionItem.TYPE.SMS, false, "Hi");
		// With no contact extra, the screen shows the search field. windowFocusChanged gives the
		// window focus, which the auto-complete drop-down needs in order to show.
		Activity chat = Robolectric.buildActivity(UserHistoryActivity.class).setup().visible().windowFocusChanged(true).get();
		assertEquals(View.VISIBLE, chat.findViewById(R.id.contact_search_layout).getVisibility());
		// With no contact chosen, a send does not start and no progress is shown.
		chat.findViewById(R.id.newmsgsend).performClick();
		assertEquals(View.GONE, chat.findViewById(R.id.progress).getVisibility());
		shadowOf(chat).clickMenuItem(R.id.action_call); // no one to call yet
		AutoCompleteTextView search = chat.findViewById(R.id.newcontact);
		search.requestFocus();
		// Typing part of the saved name brings up that contact as a suggestion.
		search.setText("ann");
		TestSupport.until(search::isPopupShowing);
		// The user taps the first suggestion of the drop-down.
		((ListPopupWindow) ReflectionHelpers.getField(search, "mPopup")).performItemClick(0);
		// Picking the suggestion sets the title, hides the search field and loads that number's
		// stored history.
		assertEquals("Anna", chat.getActionBar().getTitle());
		assertEquals(View.GONE, chat.findViewById(R.id.contact_search_layout).getVisibility());
		assertEquals("Hi", text(row(chat, R.id.myuserhistory, 0), R.id.userhistory_msg));
		shadowOf(chat).clickMenuItem(R.id.action_call);
		assertEquals(BERLIN, shadowOf(chat).getNextStartedActivity().getStringExtra("msisdn"));

		// On a second screen, a number typed into the same field and confirmed with the add button
		// becomes the contact. Its title is the number itself because it is not saved.
		Activity typed = Robolectric.buildActivity(UserHistoryActivity.class).setup().visible().get();
		((TextView) typed.findViewById(R.id.newcontact)).setText(MUNICH);
		typed.findViewById(R.id.contact_add_number).performClick();
		assertEquals(MUNICH, typed.getActionBar().getTitle());
	}

	@Test
	public void aCallbackNumberShowsOnTheThreeScreensAndTheSwitchResetsIt() throws Exception {
		// The user is set locally with no service. Their own number is the starting callback
		// number, so no callback field shows.
		AmiUser au = new AmiUser(USER, "1234");
		app.setAmiUser(au);
		Activity recent = Robolectric.buildActivity(RecentListActivity.class).setup().visible().get();
		Activity pad = Robolectric.buildActivity(DialPadActivity.class).setup().visible().get();
		assertEquals(View.GONE, recent.findViewById(R.id.callback_field).getVisibility());

		// Stored elsewhere, as ChangeAnumberTask's caller would: both open screens show it at once.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Velvetor.PREFERENCE_ANUMBER, "+447700900009").commit();
		for (Activity screen : new Activity[] {recent, pad}) {
			assertEquals(View.VISIBLE, screen.findViewById(R.id.callback_field).getVisibility());
			// The field shows the label followed by the stored number.
			assertEquals("Callback number: +447700900009", ((TextView) screen.findViewById(R.id.callback_number)).getText().toString());
		}
		Activity chat = history(BERLIN, "Anna").get();
		assertEquals(View.VISIBLE, chat.findViewById(R.id.callback_field).getVisibility());

		// The toggle on one screen resets the callback number to the user's own number, both in
		// memory and in preferences, and all three screens hide the field.
		chat.findViewById(R.id.toggle_callback).performClick();
		assertEquals(USER, app.getAmiUser().getAnumber());
		for (Activity screen : new Activity[] {recent, pad, chat}) {
			assertEquals(View.GONE, screen.findViewById(R.id.callback_field).getVisibility());
		}
		assertEquals(USER, PreferenceManager.getDefaultSharedPreferences(app).getString(Velvetor.PREFERENCE_ANUMBER, null));
	}
}
