package com.velvetor.android.na.esjan;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvetor.android.common.commlib.action.InitiateCallTask;
import com.velvetor.android.common.commlib.actionlistener.IOnInitiateCallCompleted;
import com.velvetor.android.common.commlib.http.AmiError;
import com.velvetor.android.common.commlib.http.AmiResponse;
import com.velvetor.android.common.utils.commonlib.domain.ActionItem;
import com.velvetor.android.common.utils.commonlib.domain.AmiUser;
import com.velvetor.android.common.utils.commonlib.domain.BalanceInfo;
import com.velvetor.android.common.utils.contactlib.Contact;
import com.velvetor.android.common.utils.phonelib.MSISDN;
import com.velvetor.android.na.esjan.authentication.AmiAuthGeneral;
import com.velvetor.android.na.esjan.db.SqlHandler;
import com.velvetor.android.na.esjan.utils.ContactsQuery;
import com.velvetor.android.na.esjan.utils.PopupDialog;
import com.google.gson.Gson;
import com.google.i18n.phonenumbers.NumberParseException;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Outgoing call screen
 */
public class OutGoingCallFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, IOnInitiateCallCompleted {
    /**
     * Set in onAttach and cleared in onDetach; it is null whenever the fragment is not attached.
     */
    private OnFragmentInteractionListener mListener;

    private TextView mMsisdnTV, mAnumberTextTV, mMsisdnLabelTV;

    private ImageView mImageView;

    private AmiAuthGeneral amiAuthGeneral = null;
    private ProgressBar mProgressBar;

    private String mMsisdn;

    private static final String ARG_MSISDN = "msisdn";

    /**
     * The number travels in the arguments bundle, so it is still there when the framework
     * re-creates the fragment.
     */
    public static OutGoingCallFragment newInstance(String msisdn) {
        OutGoingCallFragment fragment = new OutGoingCallFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MSISDN, msisdn);
        fragment.setArguments(args);
        return fragment;
    }
    public OutGoingCallFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments mMsisdn stays null, and the loader then lists all visible contacts
        // instead of filtering by number.
        if (getArguments() != null) {
            mMsisdn = getArguments().getString(ARG_MSISDN);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View myView = inflater.inflate(R.layout.fragment_out_going_call, container, false);
        // Getting the token for all communication with the server
        amiAuthGeneral = new AmiAuthGeneral(getActivity());
        // The token is requested before initiateCall below, which sends au.getToken().
        amiAuthGeneral.getTokenForAccountCreateIfNeeded();

        mMsisdnTV = (TextView) myView.findViewById(R.id.outcall_msisdn);
        mMsisdnTV.setText(mMsisdn);

        mMsisdnLabelTV = (TextView) myView.findViewById(R.id.outcall_msisdn_label);

        mAnumberTextTV = (TextView) myView.findViewById(R.id.outcall_anumber_text);
        AmiUser au = ((Velvetor) getActivity().getApplicationContext()).getAmiUser();

        // The string resource must hold one format placeholder, which receives the caller's
        // a-number.
        String anumberText = String.format(getActivity().getApplicationContext().getString(R.string.outcall_anumber_text), au.getAnumber());
        mAnumberTextTV.setText(anumberText);

        mImageView = (ImageView) myView.findViewById(R.id.outcall_contact_image);
        // Prepare the loader. Either re-connect with an existing one,
        // or start a new one.
        getLoaderManager().restartLoader(ContactsQuery.QUERY_ID, null, this);

        mProgressBar = (ProgressBar) myView.findViewById(R.id.outcall_progress);
        mProgressBar.setVisibility(View.VISIBLE);


        /*
        Init the MSISDN entity to get the correctly formatted MSISDN
         */
        try {
            // This runs after restartLoader has already built the query, so the contact lookup
            // uses the number as given while the call uses the formatted one. If parsing fails,
            // mMsisdn keeps its original value.
            MSISDN msisdn = new MSISDN(mMsisdn,au.getCountrycode());
            mMsisdn = msisdn.getMSISDN();
        } catch (NumberParseException e) {
            e.printStackTrace();
        }

        // The receiver closes the activity only when an "amicall" extra is true on this action.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(onMSGReceived, new IntentFilter(Velvetor.SMSBROADCAST));


        /* Initiate the call using a remote service */
        /*
            Params listed here
            - token
            - a-number
            - b-number
            - clen, set to 0
         */


        // A view re-created from saved state, as after a rotation, places no second call.
        if (savedInstanceState == null)
            initiateCall(au.getToken(), au.getAnumber(), mMsisdn, "0");

        return myView;
    }

    /**
     * Prepare parameters and initiate the InitiateCallTask call
     * @param token token from the application
     * @param anumber a number to use
     * @param msisdn b number to call
     * @param clen clen to use
     */

    private void initiateCall(String token, String anumber, String msisdn, String clen) {
        // Order is positional for InitiateCallTask: token, a-number, b-number, clen.
        String[] msg = {token, anumber, msisdn, clen};
        InitiateCallTask ict = new InitiateCallTask(this);
        ict.execute(msg);

    }

    /**
     * add call to history using the SqlHandler
     * @param au
     * @param mMsisdn
     */
    private void addToHistory(AmiUser au, String mMsisdn) {
        ActionItem ai = new ActionItem();
        ai.setAMsisdn(au.getAnumber());
        ai.setBMsisdn(mMsisdn);
        ai.setType(ActionItem.TYPE.CALL);
        ai.setOutgoing(true);
        SqlHandler sqh = new SqlHandler(getActivity().getApplicationContext());
        sqh.insertAction(ai);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the listener, otherwise attaching fails with a
            // ClassCastException.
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

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        /*
         * Takes action based on the ID of the Loader that's being created
         */
        CursorLoader cl = null;

        switch (id) {
            case ContactsQuery.QUERY_ID:
                // Returns a new CursorLoader
                Uri lookupUri;
                // A null number queries the whole contacts table; otherwise the number is
                // URL-encoded so characters such as '+' survive in the filter path.
                if (mMsisdn == null) {
                    lookupUri = ContactsQuery.CONTENT_URI;
                }
                else {
                    lookupUri = Uri.withAppendedPath(ContactsQuery.FILTER_URI, Uri.encode(mMsisdn));
                }
                cl = new CursorLoader(
                        getActivity(),   // Parent activity context
                        lookupUri,        // Table to query
                        ContactsQuery.PROJECTION,     // Projection to return
                        ContactsQuery.SELECTION,        // Visible contacts with a name and a phone number
                        null,            // No selection arguments
                        null// Default sort order
                );
            default:
                // An invalid id was passed in
                break;
        }
        // Returns null for any id other than QUERY_ID, which is the only id passed to restartLoader.
        return cl;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Only the last row survives the loop, so with several matches the last one is shown.
        if (loader.getId() == ContactsQuery.QUERY_ID && data != null) {
            Contact c = null;
            data.moveToFirst();
            while (!data.isAfterLast()) {
                c = new Contact();
                c.setContactUri(ContactsContract.Contacts.getLookupUri(data.getLong(ContactsQuery.ID), data.getString(ContactsQuery.LOOKUP_KEY)));
                c.setId(data.getString(ContactsQuery.ID));
                c.setName(data.getString(ContactsQuery.DISPLAY_NAME));
                c.setPhotoUri(data.getString(ContactsQuery.PHOTO_URI));
                data.moveToNext();
            }

            // With no matching row, the formatted number and the default image stay on screen.
            if (c != null) {
                mImageView.setImageURI(c.getPhotoUri());
                mMsisdnTV.setText(c.getName());
            }
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    /**
     * Called when the call initiation task has completed
     * @param message
     */

    @Override
    public void onInitiateCallTaskCompleted(AmiResponse message) {
        try {
            // The progress bar is null if the task completes before onCreateView has run.
            if (mProgressBar != null) mProgressBar.setVisibility(View.GONE);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // A null response, or one arriving after the screen has closed, changes nothing on screen
        // and schedules no close.
        if (message != null && getActivity() != null) {
            AmiUser au = ((Velvetor) getActivity().getApplicationContext()).getAmiUser();
            if (message.isSuccess() == true) {
                // Only successful calls are written to history.
                addToHistory(au,mMsisdn);
            }
            else {
                // Can't make the call. Let the user know.
                PopupDialog.getBuyCreditDialog(getActivity(), message.getReason()).show();
            }
            // Remove the text on the screen

            String s = "";
            // An empty string fills the label's placeholder, clearing the number from it.
            String msisdnText = String.format(getActivity().getApplicationContext().getString(R.string.outcall_msisdn_label_text_calling), s);
            mMsisdnLabelTV.setText(msisdnText);
            // The activity closes 15 seconds after any response, successful or not. The Timer runs
            // on its own thread, which ends after the task, and any exception is swallowed because
            // getActivity() may already be null by then.
            Timer t = new Timer();
            t.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        getActivity().finish();
                    } catch (Exception e) {

                    }
                    t.cancel();
                }
            }, 15 * 1000);

            // The returned balance replaces the stored one before it is broadcast.
            BalanceInfo bi = message.getBalanceInfo();
            au.setBalanceInfo(bi);
            ((Velvetor)getActivity().getApplicationContext()).setAmiUser(au);

            // This broadcast carries no "amicall" extra, so this fragment's own receiver does not
            // close the activity. Other "smsbroadcast" receivers, such as the recent list, do
            // react to it.
            Intent notification = new Intent(Velvetor.SMSBROADCAST);
            notification.putExtra("balanceinfo", bi);
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(notification);

        }
    }

    private BroadcastReceiver onMSGReceived = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extra defaults to false, so only senders that set it close the screen.
            boolean amicall = intent.getBooleanExtra("amicall", false);
            if (amicall == true) {
                try {
                    getActivity().finish();
                } catch (Exception e) {

                }
            }
        }
    };

    @Override
    public void onTaskError(AmiError amiError) {
        // Guards against callbacks arriving after the fragment has left its activity.
        if (amiError != null && getActivity() != null && getActivity().getApplicationContext() != null) {
            AmiUser au = ((Velvetor) getActivity().getApplicationContext()).getAmiUser();
            // 411 is a reply without success, such as no credit: its message is the server's
            // answer, which goes the completion path. Other codes 401 to 499 (both bounds
            // exclusive) are treated as token problems: invalidate, fetch again, retry the call.
            if (amiError.getCode() == 411) {
                onInitiateCallTaskCompleted(new Gson().fromJson(amiError.getMessage(), AmiResponse.class));
            }
            else if (amiError.getCode() > 400 && amiError.getCode()  < 500) {
                // Token issue, redo
                if (amiAuthGeneral != null) {
                    amiAuthGeneral.invalidateAuthToken(AmiAuthGeneral.AUTHTOKEN_TYPE_FULL_ACCESS);
                    amiAuthGeneral.getTokenForAccountCreateIfNeeded();
                    initiateCall(au.getToken(), au.getAnumber(), mMsisdn, "0");
                }
            }
            else if (amiError.getCode() == -10 || amiError.getCode() == -100) {
                PopupDialog.getSMSCallDialog(getActivity(), getActivity().getString(R.string.call_by_sms), mMsisdn, au.getUsername(), au.getPassword(), au.getAnumber()).show();

            }

            // Scheduled for every error, including the retry case, so the screen closes 10 seconds
            // later regardless of the retry's result. The Timer's thread ends after the task.
            Timer t = new Timer();
            t.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        getActivity().finish();
                    } catch (Exception e) {

                    }
                    t.cancel();
                }
            }, 10 * 1000);

        }

    }
}
