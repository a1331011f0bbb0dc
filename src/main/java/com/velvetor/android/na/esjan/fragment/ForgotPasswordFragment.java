/*
 * Asks the server to send a password for a phone number, delivered by the method chosen in a radio
 * group. The country spinner uses resource arrays sharing one index per country to pick a default
 * from the SIM's code and to prefill the phone field with the calling code. requestPassword checks
 * the number's prefix and starts a ForgotPasswordTask with the number and a transport code. The
 * task answers through onForgotPasswordCompleted, which hands the bundle set by setBundle to the
 * host, or onTaskError, which shows a toast; setBundle must be called before the task completes.
 */
package com.velvetor.android.na.esjan.fragment;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.velvetor.android.common.commlib.action.ForgotPasswordTask;
import com.velvetor.android.common.commlib.actionlistener.IOnForgotPasswordCompleted;
import com.velvetor.android.common.commlib.http.AmiError;
import com.velvetor.android.common.commlib.http.AmiResponse;
import com.velvetor.android.common.utils.commonlib.ConnectivityInfo;
import com.velvetor.android.na.esjan.R;
import com.velvetor.android.na.esjan.authentication.AmiAuthGeneral;
import com.google.gson.Gson;

/**
 * A simple {@link android.app.Fragment} subclass.
 * Use the {ForgotPasswordFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class ForgotPasswordFragment extends Fragment implements IOnForgotPasswordCompleted {
    private AutoCompleteTextView msisdnTV = null;
    private RadioGroup transportGroup = null;

    private Spinner countrySpinner;
    /**
     * Entry i of each array belongs to the spinner's i-th country in mcc_names, so the resources
     * must list countries in the same order.
     */
    private String[] mcc_vals=null, mcc_ccs = null, mcc_isos = null;
    /**
     * The number last sent to the task, read back in onForgotPasswordCompleted as the account
     * name.
     */
    private String accountName = null;
    private Bundle mBundle;

    private OnFragmentInteractionListener mListener;

    public ForgotPasswordFragment() {
        // Required empty public constructor
    }


    /**
     * Gives a new fragment with an empty arguments bundle attached.
     */
    public static ForgotPasswordFragment newInstance(String param1, String param2) {
        ForgotPasswordFragment fragment = new ForgotPasswordFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_forgot_password, container, false);
        mcc_vals = getResources().getStringArray(R.array.mcc_values);
        mcc_ccs = getResources().getStringArray(R.array.mcc_cc);
        mcc_isos = getResources().getStringArray(R.array.mcc_iso);

        countrySpinner = (Spinner) rootView.findViewById(R.id.account_resident_country);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.mcc_names, android.R.layout.simple_spinner_item );
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countrySpinner.setAdapter(adapter);
        //default country
        countrySpinner.setSelection(getPos(ConnectivityInfo.getSimMCC(getActivity())));

        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                                                 {

                                                     public void onItemSelected(AdapterView<?> parent,
                                                                                View view, int position, long id) {
                                                         // chooseCountry overwrites the phone field, so
                                                         // changing country discards a number already typed.
                                                         chooseCountry(position);

                                                     }
                                                     public void onNothingSelected(AdapterView parent) {
                                                         Log.d("AMIMD", "nothing selected");
                                                     }
                                                 } );

        msisdnTV = (AutoCompleteTextView) rootView.findViewById(R.id.account_username);
        // The transportRadioGroup gets the group from the xml file by its ID.
        transportGroup = (RadioGroup)rootView.findViewById(R.id.pass_transport);
        Button forgotPasswordButton = (Button) rootView.findViewById(R.id.submit);

        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                requestPassword();
            }
        });

        return rootView;
    }

    /**
     * Nothing is sent when the number fails the prefix check; the field only shows an error.
     * Otherwise the task gets two strings: the typed number and the transport as text, "1" when
     * pass_by_shout is checked and "0" for any other choice or none.
     */
    private void requestPassword() {

        int transport = 0;

        // Store values at the time of the request.
        if(invalidMsisdn(msisdnTV.getText().toString()))
            {
                msisdnTV.setError(getString(R.string.error_invalid_msisdn));
            }
        else
            {
                accountName = msisdnTV.getText().toString();

                // The transport is the button checked when the request is sent.
                if (transportGroup.getCheckedRadioButtonId()==R.id.pass_by_shout)transport = 1;

                ForgotPasswordTask fpt = new ForgotPasswordTask(this);
                // Runs asynchronously; the answer comes back through onForgotPasswordCompleted or
                // onTaskError.
                fpt.execute(msisdnTV.getText().toString(), Integer.toString(transport));
            }
    }

    /**
     * Accepts any non-empty text starting with "+", "00" or "011" and checks nothing after the
     * prefix: "+3612" and "0113" pass, "3612" and "" fail.
     */
    private boolean invalidMsisdn(String msisdn) {

        boolean bInvalid = false;
        if(msisdn.isEmpty())bInvalid = true;
        else if(!msisdn.startsWith("+") && !msisdn.startsWith("00") && !msisdn.startsWith("011")) bInvalid = true;//Country code can start with 011 which we support as International token

        return bInvalid;
    }


    /**
     * Returns the first index whose mcc_values entry equals subSequence, or 0 if none does; for
     * entries {"216","228"} and "228" it returns 1.
     */
    private int getPos(CharSequence subSequence) {
        int index=0;

        for (int i=0;i<mcc_vals.length;i++)
        {
            if (mcc_vals[i].equals(subSequence) ) {index=i; break;}
        }
        return index;
    }

    private void chooseCountry(int pos) {
        //TODO: Ezzel baj van. Ha beir a user, akkor is resetelödik.
        String myCC = mcc_ccs[pos];

        // With a calling code of "36" at pos the field becomes "+36" and the cursor moves to its
        // end, ready for the rest of the number.
        msisdnTV.setText("+" + myCC);
        msisdnTV.setSelection(msisdnTV.getText().length());


    }



    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the listener fails here with a message naming the
            // activity.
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
        public void onFragmentInteraction(Bundle bundle);
    }

    @Override
    public void onForgotPasswordCompleted(AmiResponse response) {
        // The bundle must have been given through setBundle before this runs; it receives the
        // number, the account type and the reply under "amiresponse".
        mBundle.putString(AccountManager.KEY_ACCOUNT_NAME, accountName);//User phone number is introduced as accountName
        mBundle.putString(AccountManager.KEY_ACCOUNT_TYPE, AmiAuthGeneral.ACCOUNT_TYPE);
        mBundle.putSerializable("amiresponse", response);
        mListener.onFragmentInteraction(mBundle);
    }

    @Override
    public void onTaskError(AmiError amiError) {
        // A 411 carries the server's reply, whose reason is shown; any other error shows its
        // message. The form stays for another try.
        if (getActivity() != null) {
            // For code 411 the message must be an AmiResponse in JSON, which Gson parses to get
            // the reason.
            String message = amiError.getCode() == 411
                    ? new Gson().fromJson(amiError.getMessage(), AmiResponse.class).getReason() : amiError.getMessage();
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }

    public void setBundle(Bundle bundle) {
        mBundle = bundle;
    }
}
