/*
 * Collects a new account's name, email, phone number, password delivery choice and terms
 * acceptance, checks them, and starts a CreateAccountTask with the filled NewUser. The country
 * spinner prefills the phone field with the chosen country's calling code, using resource arrays
 * that share one index per country. The task reports back through onCreateAccountCompleted, which
 * passes the bundle set by setBundle to the host activity with the account name, type and server
 * reply added, or through onTaskError, which shows a toast. The host must implement
 * OnFragmentInteractionListener, and setBundle must be called before the task finishes.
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
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.velvetor.android.common.commlib.action.CreateAccountTask;
import com.velvetor.android.common.commlib.actionlistener.IOnCreateAccountCompleted;
import com.velvetor.android.common.commlib.http.AmiError;
import com.velvetor.android.common.commlib.http.AmiResponse;
import com.velvetor.android.common.utils.commonlib.ConnectivityInfo;
import com.velvetor.android.common.utils.commonlib.domain.AmiUser;
import com.velvetor.android.common.utils.commonlib.domain.NewUser;
import com.velvetor.android.na.esjan.Velvetor;
import com.velvetor.android.na.esjan.R;
import com.velvetor.android.na.esjan.authentication.AmiAuthGeneral;
import com.google.gson.Gson;

/**
 * A simple {@link android.app.Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {CreateAccountFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 *
 */
public class CreateAccountFragment extends Fragment implements IOnCreateAccountCompleted {

    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private AutoCompleteTextView msisdnTV = null;
    private AutoCompleteTextView nameTV = null;
    private AutoCompleteTextView emailTV = null;
    private RadioGroup transportGroup = null;
    private CheckBox acceptTerms;
    private CreateAccountFragment createAccountFragment = null;
    /**
     * The phone number sent as username, kept so onCreateAccountCompleted can put it in the bundle
     * as the account name.
     */
    private String accountName = null;


    private Spinner countrySpinner;
    /**
     * Entry i of each array belongs to the spinner's i-th country in mcc_names, so these resources
     * must list the countries in the same order and number.
     */
    private String[] mcc_vals=null, mcc_ccs = null, mcc_isos = null;

    /**
     * Supplied by the host through setBundle; onCreateAccountCompleted writes into it, so it must
     * be set before the task completes.
     */
    private Bundle mBundle;

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    public CreateAccountFragment() {
        createAccountFragment = this;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_create_account, container, false);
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
                                                        // changing country discards any number already
                                                        // typed.
                                                        chooseCountry(position);

                                                     } 
                                                     public void onNothingSelected(AdapterView parent) {
                                                         Log.d("AMIMD", "nothing selected");
                                                     } 
                                                } );

        msisdnTV = (AutoCompleteTextView) rootView.findViewById(R.id.account_username);
        nameTV = (AutoCompleteTextView) rootView.findViewById(R.id.account_name);
        emailTV = (AutoCompleteTextView) rootView.findViewById(R.id.account_email);
        // The transportRadioGroup gets the group from the xml file by its ID.
        transportGroup = (RadioGroup)rootView.findViewById(R.id.pass_transport);
        acceptTerms = (CheckBox)rootView.findViewById(R.id.account_termsaccept);
        Button signUpButton = (Button) rootView.findViewById(R.id.submit);
        signUpButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                attemptCreateAccount();
            }
        });

        return rootView;
    }

    /**
     * Replaces the whole phone field with a plus sign and the calling code at pos, then moves the
     * cursor to the end; with a calling code of "36" the field becomes "+36" and the cursor sits
     * at index 3, ready for the rest of the number.
     */
    private void chooseCountry(int pos) {
        String myCC = mcc_ccs[pos];

        msisdnTV.setText("+" + myCC);
        msisdnTV.setSelection(msisdnTV.getText().length());

    }

    /**
     * Every check runs before deciding, so all bad fields show their errors at once, not only the
     * first. Only when none failed does it build the AmiUser, store it on the application object
     * and start the task.
     */
    private void attemptCreateAccount() {

        boolean bInvalid = false;


        NewUser nu = new NewUser();

        // Store values at the time of the login attempt.
        if(!nameTV.getText().toString().isEmpty())
            nu.setName(nameTV.getText().toString());
        else {
            nameTV.setError(getString(R.string.error_field_required));
            bInvalid = true;
        }

        if(!emailTV.getText().toString().isEmpty())
            nu.setEmail(emailTV.getText().toString());
        else
            {
                emailTV.setError(getString(R.string.error_field_required));
                bInvalid = true;
            }

        nu.setTermsAccept(acceptTerms.isChecked());

        if(invalidMsisdn(msisdnTV.getText().toString()))
            {
                msisdnTV.setError(getString(R.string.error_invalid_msisdn));
                bInvalid = true;
            }

        // Transport is set to 1 only when the pass_by_shout button is checked as the form is sent.
        // Otherwise NewUser keeps whatever transport it starts with.
        if (transportGroup.getCheckedRadioButtonId()==R.id.pass_by_shout)nu.setTransport(1);

        if (!acceptTerms.isChecked())
        {

            acceptTerms.setError(getString(R.string.error_field_required));
            bInvalid = true;
        }
            
               
        if(!bInvalid)
            {
                accountName = msisdnTV.getText().toString();
                // The country code comes from a stored preference through ConnectivityInfo, not
                // from the spinner, and is copied to both the NewUser and the AmiUser.
                nu.setCountrycode(ConnectivityInfo.getLocale(getActivity(),Velvetor.PREFERENCES_COUNTRYCODE));
                AmiUser amiUser = new AmiUser(accountName);
                amiUser.setCountrycode(nu.getCountrycode());
                ((Velvetor) getActivity().getApplicationContext()).setAmiUser(amiUser);
                nu.setUsername(accountName);
                CreateAccountTask cat = new CreateAccountTask(this);
                // The task runs asynchronously; its result arrives later through
                // onCreateAccountCompleted or onTaskError on this fragment.
                cat.execute(nu);
            }
    }

    /**
     * Only checks that the text is non-empty and starts with an international prefix: "+3612" and
     * "0036" pass, "0612" and "" fail. Characters after the prefix are not checked.
     */
    private boolean invalidMsisdn(String msisdn) {

        boolean bInvalid = false;
        if(msisdn.isEmpty())
            {
                bInvalid = true;
            }
        else if(!msisdn.startsWith("+") && !msisdn.startsWith("00") && !msisdn.startsWith("011")) {//Country code can start with 011 which we support as International token
            bInvalid = true;
        }

        return bInvalid;
    }

    public void setBundle(Bundle bundle) {
        mBundle = bundle;
    }

    public Bundle getBundle() {
        return mBundle;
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
    public void onCreateAccountCompleted(AmiResponse response) {
        // The typed phone number becomes the account name, and the reply is stored under
        // "amiresponse" for the host to read.
        mBundle.putString(AccountManager.KEY_ACCOUNT_NAME, accountName);//User phone number is introduced as accountName
        mBundle.putString(AccountManager.KEY_ACCOUNT_TYPE, AmiAuthGeneral.ACCOUNT_TYPE);
        mBundle.putSerializable("amiresponse", response);
        mListener.onFragmentInteraction(mBundle);
    }


    /**
     * Linear search returning the first index whose mcc_values entry equals subSequence, or 0 when
     * none does; with entries {"216","228"} and "228" it returns 1.
     */
    private int getPos(CharSequence subSequence) {
        int index=0;

        for (int i=0;i<mcc_vals.length;i++)
        {
            if (mcc_vals[i].equals(subSequence) ) {index=i; break;}
        }
        return index;
    }


    @Override
    public void onTaskError(AmiError amiError) {
        // A 411 carries the server's reply, whose reason is shown; any other error shows its
        // message. The form stays for another try.
        if (getActivity() != null) {
            // For code 411 the message must be an AmiResponse in JSON, since Gson parses it to get
            // the reason.
            String message = amiError.getCode() == 411
                    ? new Gson().fromJson(amiError.getMessage(), AmiResponse.class).getReason() : amiError.getMessage();
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }
}
