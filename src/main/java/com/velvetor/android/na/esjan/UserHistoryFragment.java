/*
 * Shows the message history with one contact and sends new text messages to that contact. The
 * contact comes from setContact or saved state; if there is none, a search bar lets the user pick
 * a phone contact or type a number, and picking one builds the history list. A send runs
 * SendMessageTask with the user's token, and its callback either stores the sent text in the
 * database and reloads the list, or shows the server's reason. A local broadcast on
 * Velvetor.SMSBROADCAST forces a reload. The balance broadcast after each answer uses that same
 * action, so this fragment hears its own broadcast too. A 411 error is handled as a normal answer,
 * while other 4xx codes renew the auth token.
 */
package com.velvetor.android.na.esjan;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.velvetor.android.common.commlib.action.SendMessageTask;
import com.velvetor.android.common.commlib.actionlistener.IOnSendMessageCompleted;
import com.velvetor.android.common.commlib.http.AmiError;
import com.velvetor.android.common.commlib.http.AmiResponse;
import com.velvetor.android.common.utils.commonlib.domain.ActionItem;
import com.velvetor.android.common.utils.commonlib.domain.AmiUser;
import com.velvetor.android.common.utils.commonlib.domain.BalanceInfo;
import com.velvetor.android.common.utils.contactlib.Contact;
import com.velvetor.android.common.utils.contactlib.ContactListUtils;
import com.velvetor.android.na.esjan.authentication.AmiAuthGeneral;
import com.velvetor.android.na.esjan.db.SqlHandler;
import com.velvetor.android.na.esjan.utils.ContactsAutoCompleteCursorAdapter;
import com.velvetor.android.na.esjan.utils.PopupDialog;
import com.velvetor.android.na.esjan.utils.UserHistoryItemAdapter;
import com.google.gson.Gson;

import java.util.List;

/**
 * Fragment displaying a chat with one user
 */
public class UserHistoryFragment extends Fragment implements
		IOnSendMessageCompleted {

	/**
	 * Set in onAttach from the hosting activity and cleared in onDetach.
	 */
	private OnFragmentInteractionListener mListener;

	private RecyclerView mListView;

	private UserHistoryItemAdapter mAdapter;

	/**
	 * Contact whose history is shown. It stays null until setContact, restored state or the search
	 * bar supplies one, and the send, reload and completion paths read it directly.
	 */
	private Contact mContact = null;

	private AmiUser au = null;

	View searchView = null;

	private ProgressBar progressBar;

	/**
	 * Cached history rows, replaced whenever getUserActionList reloads.
	 */
	private List<ActionItem> mActionUserList = null;

	private View baseview;

	private EditText mNewMsg;

	/**
	 * Text handed to the last send; the success callback stores this instead of the current field
	 * contents.
	 */
	private String mSentMsg;

	AutoCompleteTextView contactSearchLayout = null;
	
	private TextView mCallBackTextView;
	
	private View mCallbackBlock;
	
	private Switch  mToggleBtn;
	
	/**
	 * Created in onCreateView and reused by onTaskError to renew the token.
	 */
	private AmiAuthGeneral amiAuthGeneral = null;

	// Reloads the history whenever a message broadcast is received.
	private BroadcastReceiver onMSGReceived = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateActionList(true);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without attaching to the container, because the fragment returns the view
		// itself.
		baseview = inflater.inflate(R.layout.fragment_user_history, container,
				false);
		
		amiAuthGeneral = new AmiAuthGeneral(getActivity());
		// Ensure that a token is available for the account.
		amiAuthGeneral.getTokenForAccountCreateIfNeeded();

		progressBar = (ProgressBar) baseview.findViewById(R.id.progress);

		// Registered for the lifetime of this view and unregistered in onDestroyView, so each
		// created view adds exactly one receiver.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				onMSGReceived, new IntentFilter(Velvetor.SMSBROADCAST));
		au = ((Velvetor) getActivity().getApplicationContext()).getAmiUser();
		mNewMsg = (EditText) baseview.findViewById(R.id.newmsg);
		ImageButton sendBtn = (ImageButton) baseview
				.findViewById(R.id.newmsgsend);

		sendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActionItem ai = new ActionItem();
				// Empty input returns before the progress bar is shown or anything is sent, and
				// before the contact is read.
				if (mNewMsg != null && mNewMsg.getText().length() > 0) {
					ai.setTxtMsg(mNewMsg.getText().toString());
				} else {
					return;
				}
				ai.setAMsisdn(au.getUsername());
				ai.setBMsisdn(mContact.getMsisdn());
				ai.setType(ActionItem.TYPE.SMS);
				ai.setOutgoing(true);
				if (progressBar != null) {
					progressBar.setVisibility(View.VISIBLE);
				}

				sendItem(ai);

			}
		});

		// Restoring mContact here, before the checks below, lets a recreated fragment show the
		// contact's history and title instead of the search bar.
		if (savedInstanceState != null) {
			mContact = savedInstanceState.getParcelable("contact");
			String msg = savedInstanceState.getString("newMsgTxt");
			if (msg != null) {
				mNewMsg.setText(msg);
			}
			if (au == null) {
				au = ((Velvetor) getActivity().getApplicationContext())
						.getAmiUser();
			}
		}

		// With no contact, getUserMsisdn gives an empty string rather than null, so this branch
		// still runs and loads history for that empty number.
		if (getUserMsisdn() != null) {
			getUserHistory(baseview);
		}

		if (mContact != null) {
			getActivity().getActionBar().setTitle(mContact.getName());
		} else {
			searchView = baseview.findViewById(R.id.contact_search_layout);
			searchView.setVisibility(View.VISIBLE);
			contactSearchLayout = (AutoCompleteTextView) baseview
					.findViewById(R.id.newcontact);

			ContactsAutoCompleteCursorAdapter cacca = new ContactsAutoCompleteCursorAdapter(
					getActivity(), null);
			contactSearchLayout.setAdapter(cacca);
			contactSearchLayout
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// The row is a contacts cursor whose columns "data1" and
							// "display_name" hold the phone number and the contact's display name.
							Cursor cursor = (Cursor) parent
									.getItemAtPosition(position);
							String number = cursor.getString(cursor
									.getColumnIndexOrThrow("data1"));
							String name = cursor.getString(cursor
									.getColumnIndexOrThrow("display_name"));

							mContact = new Contact(number);
							mContact.setName(name);
							// Builds a fresh adapter with a forced reload, so the list switches
							// from any earlier number to the picked one.
							getUserHistory(baseview);
							getActivity().getActionBar().setTitle(
									mContact.getName());
							if (searchView != null) {
								searchView.setVisibility(View.GONE);
							}

						}
					});
			ImageButton addNumber = (ImageButton) baseview
					.findViewById(R.id.contact_add_number);
			addNumber.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (contactSearchLayout != null) {
						// The typed text becomes the number as it stands, and no name is set on
						// the contact.
						mContact = new Contact(contactSearchLayout.getText()
								.toString());
						getUserHistory(baseview);
						getActivity().getActionBar().setTitle(
								mContact.getName());
						if (searchView != null) {
							searchView.setVisibility(View.GONE);
						}
					}
				}
			});
		}
		mCallbackBlock = baseview.findViewById(R.id.callback_field);
		mCallBackTextView = (TextView)baseview.findViewById(R.id.callback_number);
		mToggleBtn = (Switch)baseview.findViewById(R.id.toggle_callback);
		// Turning the switch sets the callback number to the user's own username, saves the user
		// back on the application and redraws the callback block.
		mToggleBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Velvetor am = (Velvetor) v.getContext().getApplicationContext();
				if (am != null){
					AmiUser au = am.getAmiUser();
					au.setAnumber(au.getUsername());
					am.setAmiUser(au);
					setCallBackText(au);
				}
				
			}
		});
		// Shows the stored callback state as soon as the view is built.
		Velvetor am = (Velvetor) getActivity().getApplicationContext();
		if (am != null){
			setCallBackText(am.getAmiUser());
		}
		return baseview;
	}

	/**
	 * Replaces the adapter with one built from a forced database load for the current number. Any
	 * exception is printed and swallowed, which can leave mListView and the adapter unset.
	 */
	private void getUserHistory(View inflatedView) {
		try {

			Log.d("AMIMD", "Chosen number: " + getUserMsisdn());
			mAdapter = new UserHistoryItemAdapter(getActivity(),
					getUserActionList(getUserMsisdn(), true));

			mListView = (RecyclerView) inflatedView
					.findViewById(R.id.myuserhistory);
			mListView.setHasFixedSize(true);
			LinearLayoutManager llm = new LinearLayoutManager(getActivity());
			// Stacking from the end keeps the items anchored at the bottom of the list, the usual
			// layout for a chat.
			llm.setStackFromEnd(true);
			mListView.setLayoutManager(llm);
			mListView.setAdapter(mAdapter);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("contact", mContact);
		if (mNewMsg != null) {
			outState.putString("newMsgTxt", mNewMsg.getText().toString());
		}
	}
	
	/**
	 * Fills the callback text from the user's A-number. The block's visibility and the switch
	 * state both follow isAnumberChanged. It needs the views found in onCreateView, so it must not
	 * be called before them.
	 */
	public void setCallBackText(AmiUser au){
		String callBackText = String.format(getActivity().getApplicationContext().getString(R.string.callback_number_text), 
				au.getAnumber());
		mCallBackTextView.setText(callBackText);
		if (au.isAnumberChanged()){
			Log.d("AMIMD", "Visible textview" + au.getAnumber());

			mCallbackBlock.setVisibility(View.VISIBLE);
			mToggleBtn.setChecked(true);
		} else {
			Log.d("AMIMD", "Hidden textview" + au.getAnumber());

			mCallbackBlock.setVisibility(View.GONE);
			mToggleBtn.setChecked(false);
		}
		
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Only the call item is handled here; other items go to the superclass.
		if (item.getItemId() == R.id.action_call) {
			initiateCall();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void setEmptyText(CharSequence emptyText) {

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host activity that does not implement the listener fails at attach time, with a
		// message naming that activity.
		try {
			mListener = (OnFragmentInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onMSGReceived);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	/**
	 * Returns "" rather than null when no contact is set.
	 */
	public String getUserMsisdn() {
		return mContact != null ? mContact.getMsisdn() : "";

	}

	/**
	 * Non-forced overload, so it returns the cached list whenever one exists.
	 */
	private List<ActionItem> getUserActionList(String msisdn) throws Exception {
		return getUserActionList(msisdn, false);
	}

	private List<ActionItem> getUserActionList(String msisdn, boolean force)
			throws Exception {
		// The cached list is reused on non-forced calls whatever msisdn is passed. Pass force to
		// reload from the database, as getUserHistory does for a newly chosen number.
		if (mActionUserList == null || force) {
			mActionUserList = new SqlHandler(getActivity()
					.getApplicationContext()).getRecentActionItemsForUser(
					msisdn, false);
			if (mActionUserList != null) {
				for (ActionItem ai : mActionUserList) {

					// Each item is assumed to carry a contact; a name equal to the number is
					// swapped for a phone-book lookup on the full number.
					if (ai.getContact().getName().equals(ai.getBMsisdn())) {
						// Probably no name associated
						ai.setContact(ContactListUtils.getContactNameByFullNumber(
								getActivity(), ai.getBMsisdn()));
					}
				}

			}
		}

		return mActionUserList;

	}

	/**
	 * Reloads through getUserActionList and pushes the result into the existing adapter. It relies
	 * on mContact and mListView being set; if either is missing, the exception is printed and the
	 * log line still runs.
	 */
	public void updateActionList(boolean force) {
		try {
			mActionUserList = getUserActionList(mContact.getMsisdn(), force);
			((UserHistoryItemAdapter) mListView.getAdapter())
					.updateActionList(mActionUserList);
			mListView.getAdapter().notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.d("AMIMD", "Update list");
	}

	/**
	 * This interface must be implemented by activities that contain this
	 * fragment to allow an interaction in this fragment to be communicated to
	 * the activity and potentially other fragments contained in that activity.
	 * <p>
	 * See the Android Training lesson <a href=
	 * "http://developer.android.com/training/basics/fragments/communicating.html"
	 * >Communicating with Other Fragments</a> for more information.
	 */
	public interface OnFragmentInteractionListener {
		public void onFragmentInteraction(String msisdn);
	}

	/**
	 * Opens OutGoingCallActivity with the contact's number passed as the "msisdn" extra.
	 */
	private void initiateCall() {
		// Before a contact is picked there is no one to call.
		if (mContact == null)
			return;
		Intent callIntent = new Intent(getActivity(),
				OutGoingCallActivity.class);
		callIntent.putExtra("msisdn", mContact.getMsisdn());
		startActivity(callIntent);
	}

	private void sendItem(ActionItem ai) {
		// SendMessageTask receives its arguments in this order: token, recipient number, text.
		String msg[] = { au.getToken(), ai.getBMsisdn(), ai.getTxtMsg() };
		mSentMsg = ai.getTxtMsg();
		SendMessageTask smt = new SendMessageTask(this);
		smt.execute(msg);
	}

	/**
	 * Stores the item, then forces a reload so it appears in the list at once.
	 */
	private void addActionItem(ActionItem ai) {

		SqlHandler sqh = new SqlHandler(getActivity().getApplicationContext());
		sqh.insertAction(ai);
		updateActionList(true);
	}

	/**
	 * Must be called before onCreateView for the search bar to stay hidden. Saved state read in
	 * onCreateView replaces the contact set here.
	 */
	public void setContact(Contact cnt) {
		mContact = cnt;
	}

	@Override
	public void onSendMessageTaskCompleted(AmiResponse message) {
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
		if (message != null) {
			if (message.isSuccess()) {
				ActionItem ai = new ActionItem();
				ai.setAMsisdn(au.getUsername());
				ai.setBMsisdn(mContact.getMsisdn());
				ai.setType(ActionItem.TYPE.SMS);
				ai.setOutgoing(true);
				// The stored item holds the text that was sent, even if the field was edited since.
				ai.setTxtMsg(mSentMsg);
				addActionItem(ai);
				mNewMsg.setText("");
			} else {
				PopupDialog.getBuyCreditDialog(getActivity(),
						message.getReason()).show();
			}
			broadCastBalance(message.getBalanceInfo());
		}

	}

	/**
	 * Saves the new balance on the application's user before broadcasting it. Because the action
	 * is SMSBROADCAST, onMSGReceived here also fires and forces a history reload.
	 */
	private void broadCastBalance(BalanceInfo bi) {
		AmiUser au = ((Velvetor) getActivity().getApplicationContext())
				.getAmiUser();
		au.setBalanceInfo(bi);
		((Velvetor) getActivity().getApplicationContext()).setAmiUser(au);
		Intent notification = new Intent(Velvetor.SMSBROADCAST);
		notification.putExtra("balanceinfo", bi);
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
				.sendBroadcast(notification);

	}

	@Override
	public void onTaskError(AmiError amiError) {
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
		if (amiError != null) {
			// 411 is a reply without success, such as no credit: its message is the server's
			// answer, which goes the completion path. Other codes 401 to 499 are token problems;
			// 400 and 500 are excluded by the strict bounds. The token is invalidated first and
			// then requested again, so the next send uses a fresh one.
			if (amiError.getCode() == 411) {
				onSendMessageTaskCompleted(new Gson().fromJson(amiError.getMessage(), AmiResponse.class));
			} else if (amiError.getCode() > 400 && amiError.getCode() < 500) {
				if (amiAuthGeneral != null){
					// The order matters: invalidating first makes the following request fetch a
					// new token instead of returning the cached one.
					amiAuthGeneral.invalidateAuthToken(AmiAuthGeneral.AUTHTOKEN_TYPE_FULL_ACCESS);
					amiAuthGeneral.getTokenForAccountCreateIfNeeded();
					((Velvetor) getActivity().getApplicationContext()).getAmiUser();
				}

			}
		}

	}

	/**
	 * Queries every phone number row with its id, display name, type and number, sorted by display
	 * name in locale-aware order. The caller owns the returned cursor and must close it.
	 */
	public Cursor getContacts2(String where) {
		Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		String[] projection = new String[] {
				ContactsContract.CommonDataKinds.Phone._ID,
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.TYPE,
				ContactsContract.CommonDataKinds.Phone.NUMBER };

		Cursor people = getActivity().getContentResolver().query(uri,
				projection, null, null,
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
						+ " COLLATE LOCALIZED ASC");
		return people;

	}

}
