/*
 * Finishes account creation by signing in with the phone number from the bundle and a password the
 * user types or that arrives in a local "smsbroadcast" message. The receiver is registered in
 * onCreate and removed in onDestroy, and fills the password field once the view exists. Pressing
 * submit runs the sign-in on a background thread and returns an Intent to the host through
 * onCreateAccountResult, holding either the account data and token or an error message. setBundle
 * must be called with a bundle holding the account name and type before submit is pressed.
 */
package com.velvetor.android.na.esjan.fragment;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velvetor.android.common.utils.commonlib.domain.ActionItem;
import com.velvetor.android.na.esjan.R;
import com.velvetor.android.na.esjan.Velvetor;
import com.velvetor.android.na.esjan.authentication.AmiAuthGeneral;
import com.velvetor.android.na.esjan.authentication.VelvetorServerAuthenticate;
import com.velvetor.android.na.esjan.authentication.ServerAuthenticate;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CreateAccountResultFragment extends Fragment {

    /**
     * One static instance shared by every fragment of this class; all sign-ins go through it.
     */
    public static final ServerAuthenticate sServerAuthenticate = new VelvetorServerAuthenticate();


    private String mAccountType;


    private TextView passwordTV =null;


    private String TAG = getClass().getSimpleName();

    /**
     * Set by the host through setBundle; createAccount reads the account name and account type
     * from it.
     */
    private Bundle mBundle=null;


    private OnFragmentInteractionListener mListener;

    public CreateAccountResultFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before onCreateView runs, so a message can arrive while the view does not
        // exist yet, which is why the receiver checks passwordTV for null.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(onMSGReceived, new IntentFilter(Velvetor.SMSBROADCAST));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onMSGReceived);
    }

    public void setBundle(Bundle bundle) {
        mBundle = bundle;
    }

    public Bundle getBundle() {
        return mBundle;
    }

    // Fills the password field with the first number of an incoming password message
    private BroadcastReceiver onMSGReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The text arrives as an ActionItem under the "actionitem" extra; intents without it,
            // or without text, are ignored.
            ActionItem ai = intent.getParcelableExtra("actionitem");

            if(ai != null) {
                String msg = ai.getTxtMsg();
                if(msg !=null)
                    {
                        Log.d("AMIMD","Msg received");
                        // Only texts containing "Velvetor password" are used. Other local
                        // "smsbroadcast" messages pass through untouched.
                        if(msg.contains("Velvetor password")) {
                            // Takes the first run of digits. "Your Velvetor password is 4821" gives
                            // "4821". A matching text with no digits clears the field to "".
                            Pattern p = Pattern.compile("\\d+");
                            Matcher m = p.matcher(msg);
                            String pass = "";
                            if (m.find()) {
                                pass = m.group();
                            }

                            if (passwordTV!=null) {
                                passwordTV.setText(pass);
                            }
                        }
                    }

            }

        }};


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_create_account_result, container, false);

        passwordTV = (TextView) rootView.findViewById(R.id.account_password);

        Button submitButton = (Button) rootView.findViewById(R.id.submit);
        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                createAccount();


            }
        });

        return rootView;
    }

    /**
     * Passes the given intent straight to the host, and does nothing while detached.
     */
    public void onButtonPressed(Intent uri) {
        if (mListener != null) {
            mListener.onCreateAccountResult(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        public void onCreateAccountResult(Intent intent);
    }



    /**
     * The field initializers run on the UI thread when the task is created, so the password and
     * account name are captured at the click and later edits do not affect this attempt.
     */
    private void  createAccount() {
        new AsyncTask<String, Void, Intent>() {
            String accountPassword = passwordTV.getText().toString();
            String accountName  = mBundle.getString(AccountManager.KEY_ACCOUNT_NAME);

            @Override
            protected Intent doInBackground(String... params) {

                Log.d("AMIMD", TAG + "> Started authenticating");

                String authtoken = null;
                Bundle data = new Bundle();
                // Any exception, including one from sign-in, leaves only "ERR_MSG" in the extras,
                // so the host gets either the four account keys or the error message.
                try {

                    authtoken = sServerAuthenticate.userSignIn(accountName,
                            accountPassword, AmiAuthGeneral.AUTHTOKEN_TYPE_FULL_ACCESS).getToken();
                    data.putString(AccountManager.KEY_ACCOUNT_NAME,accountName);//accountName is the msisdn
                    // The account type is passed through unchanged from the bundle given to
                    // setBundle.
                    data.putString(AccountManager.KEY_ACCOUNT_TYPE, mBundle.getString(AccountManager.KEY_ACCOUNT_TYPE));
                    data.putString(AccountManager.KEY_AUTHTOKEN, authtoken);

                    data.putString("USER_PASS", accountPassword);//the password from the text field

                } catch (Exception e) {
                    data.putString("ERR_MSG", e.getMessage());
                }

                Intent res = new Intent();
                res.putExtras(data);
                return res;
            }

            @Override
            protected void onPostExecute(Intent intent) {
                // onPostExecute runs on the UI thread; if the fragment was detached meanwhile, the
                // result is dropped.
                if (mListener != null) {
                    mListener.onCreateAccountResult(intent);
                }

            }
        }.execute();


    }


}
