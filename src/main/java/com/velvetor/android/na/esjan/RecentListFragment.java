/*
 * Shows the recent actions stored in the local database as a list, swaps in an empty view when
 * there are none, and shows or hides a callback-number block with a switch. getActionList loads
 * the list lazily into mActionList, fills in contact names, and that one list feeds both the
 * adapter and checkEmpty. A local broadcast on Velvetor.SMSBROADCAST reloads the list from the
 * database, and a change to the a-number preference redraws the callback block. Both listeners are
 * registered in onCreateView and removed in onDestroyView, so each view lifetime has exactly one
 * registration.
 */
package com.velvetor.android.na.esjan;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import com.velvetor.android.common.utils.commonlib.domain.ActionItem;
import com.velvetor.android.common.utils.commonlib.domain.AmiUser;
import com.velvetor.android.common.utils.contactlib.Contact;
import com.velvetor.android.common.utils.contactlib.ContactListUtils;
import com.velvetor.android.na.esjan.db.SqlHandler;
import com.velvetor.android.na.esjan.utils.ActionItemAdapter;

import java.util.List;

/**
 * A fragment representing a list of recent actions.
 */
public class RecentListFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Null means not loaded yet; getActionList fills it once and reuses it until a reload is
     * requested with update set to true.
     */
    private List<ActionItem> mActionList = null;

    private OnFragmentInteractionListener mListener;

    private ActionItemAdapter mAdapter;

    private RecyclerView mListView;

    /**
     * PICK_CONTACT is the only request code onActivityResult acts on.
     */
    private static final int PICK_CONTACT = 1, DIAL_PAD = 2;

    private TextView mCallBackTextView;
    private Switch mToggleBtn;
    /**
     * mView is kept so the broadcast receiver can re-run checkEmpty on the current view after a
     * reload.
     */
    private View mCallbackBlock, mView = null;


    /**
     * Mandatory empty constructor for the fragment manager to
     * instantiate the fragment (e.g. upon screen orientation changes).
     */
    public RecentListFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        mView = inflater.inflate(R.layout.fragment_actionitem_list, container, false);

        // Paired with the unregister calls in onDestroyView; without them the receiver and
        // preference listener would outlive the view and touch released widgets.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(onMSGReceived, new IntentFilter(Velvetor.SMSBROADCAST));
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        sharedPref.registerOnSharedPreferenceChangeListener(this);

        mCallbackBlock = mView.findViewById(R.id.callback_field);
        mCallBackTextView = (TextView)mView.findViewById(R.id.callback_number);
        mToggleBtn = (Switch) mView.findViewById(R.id.toggle_callback);
        // A click resets the a-number to the username and stores the user back, then
        // setCallBackText redraws, so the switch ends up reflecting isAnumberChanged rather than
        // the click itself.
        mToggleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Velvetor velvetor = (Velvetor) v.getContext().getApplicationContext();
                if (velvetor != null) {
                    AmiUser au = velvetor.getAmiUser();

                    // Public override of anumber. Change to normal behaviour.
                    au.setAnumber(au.getUsername());
                    velvetor.setAmiUser(au);
                    setCallBackText(au);
                }
            }
        });

        ImageButton msgBtn = (ImageButton) mView.findViewById(R.id.action_msg);
        msgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), UserHistoryActivity.class);
                startActivity(intent);

            }
        });
        ImageButton callBtn = (ImageButton) mView.findViewById(R.id.action_call);
        callBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), DialPadActivity.class);
                startActivity(intent);
            }
        });
        // This first call to getActionList loads from the database; the adapter then holds the
        // same list instance that checkEmpty later reads.
        mAdapter = new ActionItemAdapter(getActivity(), getActionList());

        // Set the adapter
        mListView = (RecyclerView) mView.findViewById(R.id.myrecentlist);

        // Declares that content changes do not change the RecyclerView's own size, letting it skip
        // relayout on updates.
        mListView.setHasFixedSize(true);
        mListView.setLayoutManager(new LinearLayoutManager(getActivity()));

        mListView.setAdapter(mAdapter);



        // Runs after the adapter is set; getActionList returns the cached list here, so no second
        // database read happens.
        checkEmpty(mView);

        Velvetor velvetor = (Velvetor) getActivity().getApplicationContext();
        if (velvetor != null) {
            setCallBackText(velvetor.getAmiUser());

        }


        return mView;
    }

    /*
    Empty screen if there is no data to display
     */
    public void checkEmpty(View fragment)
    {
        // Exactly one of the list and the empty view is visible after each call.
        if (getActionList().isEmpty())
        {
            fragment.findViewById(R.id.myrecentlist).setVisibility(View.GONE);
            fragment.findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
        }else{
            fragment.findViewById(R.id.myrecentlist).setVisibility(View.VISIBLE);
            fragment.findViewById(R.id.empty_view).setVisibility(View.GONE);
        }

    }

    public void setCallBackText(AmiUser au) {
        // Display the non-public callback if it is different from the a-number
        String callBackText = String.format(getActivity().getApplicationContext().getString(R.string.callback_number_text), au.getAnumber());
        mCallBackTextView.setText(callBackText);
        // The flag decides both the block's visibility and the switch state, so the switch is
        // checked only while the block is shown.
        if (au.isAnumberChanged()) {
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
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        switch (reqCode) {
            // Other request codes are ignored.
            case PICK_CONTACT:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // The result data carries the picked contact's URI, which is resolved to a
                    // Contact and handed to the history screen.
                    Contact contact = ContactListUtils.getContact(getActivity(), data.getData());

                    Intent ii = new Intent(getActivity(), UserHistoryActivity.class);
                    ii.putExtra("contact", contact);
                    startActivity(ii);


                }
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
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
        // Undoes both registrations from onCreateView in the same lifetime step.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onMSGReceived);
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    private List<ActionItem> getActionList() {
        return getActionList(false);
    }

    /**
     * With update false the cached list is returned unchanged; with true it is re-read. If the
     * fragment has no activity, the previous list is kept, which stays null before the first load.
     */
    private List<ActionItem> getActionList(boolean update) {
        // Loads the list from the database when not loaded yet or when an update is requested
        if (mActionList == null || update == true) {
            if (getActivity() != null) {
                SqlHandler sqh = new SqlHandler(getActivity().getApplicationContext());
                // Get a list of the short callers list from the database
                mActionList = sqh.getRecentActionItems(true);

                // Get the names for each on the list that does not have a contact name

                for (ActionItem ai : mActionList) {
                    // A contact name equal to the b-number is taken to mean no name was resolved,
                    // so the whole contact is replaced by a lookup on the full number.
                    if (ai.getContact().getName().equals(ai.getBMsisdn())) {

                        ai.setContact(ContactListUtils.getContactNameByFullNumber(getActivity(), ai.getBMsisdn()));
                        Log.d("AMIMD", "Getting details for " + ai.getBMsisdn() + ": " + ai.getContact().getName());

                    }
                }
            }
        }
        return mActionList;
    }


    /**
     * Forces or reuses the load, then pushes the list into the adapter and refreshes it; it does
     * not update the empty view, which the receiver does afterwards.
     */
    public void updateActionList(boolean update) {
        mActionList = getActionList(update);
        ActionItemAdapter adapter = (ActionItemAdapter) mListView.getAdapter();
        adapter.updateActionList(mActionList);
        mListView.getAdapter().notifyDataSetChanged();
    }


    /**
     * Does nothing; the empty state is handled by checkEmpty.
     */
    public void setEmptyText(CharSequence emptyText) {
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(String id);
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the a-number preference is handled; every other key is ignored.
        if (key.equals(Velvetor.PREFERENCE_ANUMBER)) {
            Activity act = getActivity();
            if (act != null) {
                Velvetor velvetor = (Velvetor) act.getApplicationContext();
                AmiUser au = velvetor.getAmiUser();

                // A missing preference reads as an empty string. If the stored value differs from
                // the user's current a-number, the user takes the stored value; the callback text
                // is redrawn either way.
                if (!au.getAnumber().equals(sharedPreferences.getString(key, ""))) {
                    au.setAnumber(sharedPreferences.getString(key, ""));
                }
                setCallBackText(au);

            }
        }

    }


    private BroadcastReceiver onMSGReceived = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every local broadcast reloads from the database, so a new action appears without
            // restarting the fragment.
            updateActionList(true);
            // Check that new items are added to display
            if (mView != null) {
                checkEmpty(mView);
            }
        }
    };

}
