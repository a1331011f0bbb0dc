package com.velvetor.android.na.esjan;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TextView;

import com.velvetor.android.common.utils.commonlib.domain.AmiUser;
import com.velvetor.android.common.utils.contactlib.Contact;
import com.velvetor.android.na.esjan.authentication.AmiAuthGeneral;
import com.velvetor.android.na.esjan.utils.ContactsAdapter;
import com.velvetor.android.na.esjan.utils.ContactsQuery;
import com.velvetor.android.na.esjan.utils.OnContactClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link DialPadFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link DialPadFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class DialPadFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, OnContactClickListener, SharedPreferences.OnSharedPreferenceChangeListener{

	private TableLayout tl;
	private TextView mNumberField;
	private Switch mToggleBtn;
	private ContactsAdapter mAdapter;
	private RecyclerView mListView;
	private String mSearchTerm;
	private AmiAuthGeneral amiAuthGeneral=null;
	private View mCallbackBlock;
	private TextView mCallBackTextView;

    private OnFragmentInteractionListener mListener;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment DialPadFragment.
     */
    public static DialPadFragment newInstance() {
        DialPadFragment fragment = new DialPadFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
    public DialPadFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
    	View view = inflater.inflate(R.layout.fragment_dial_pad, container, false);
        //Register to get changes in shared preferences
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Changes to the callback number made elsewhere reach onSharedPreferenceChanged through
        // this registration.
        preferences.registerOnSharedPreferenceChangeListener(this);
        amiAuthGeneral= new AmiAuthGeneral(getActivity());
        amiAuthGeneral.getTokenForAccountCreateIfNeeded();
		
		tl= (TableLayout)view.findViewById(R.id.dialpad_numberpad);
		
    	mNumberField = (TextView)view.findViewById(R.id.dialpad_number);
		
    	mNumberField.setOnClickListener(new View.OnClickListener()  {
    		@Override
    		public void onClick(View v) {
    			// Tapping the number field shows or hides the key pad.
    			if (tl.getVisibility() == View.VISIBLE) {
    				tl.setVisibility(View.GONE);
    			} else {
    					tl.setVisibility(View.VISIBLE);
    			}

    		}
    	});
		
    	getTextViewAndConfig(view,R.id.image_one,"1","");
		getTextViewAndConfig(view,R.id.image_two,"2","abc");
		getTextViewAndConfig(view,R.id.image_three,"3","def");
		getTextViewAndConfig(view,R.id.image_four,"4","ghi");
		getTextViewAndConfig(view,R.id.image_five,"5","jkl");
		getTextViewAndConfig(view,R.id.image_six,"6","mno");
		getTextViewAndConfig(view,R.id.image_seven,"7","pqrs");
		getTextViewAndConfig(view,R.id.image_eight,"8","tuv");
		getTextViewAndConfig(view,R.id.image_nine,"9","wxyz");
		getTextViewAndConfig(view,R.id.image_asterisk,"*","");
		getTextViewAndConfig(view,R.id.image_zero,"0","+");
		// Long-pressing zero adds "+" to the front of the current text, for example "44" becomes
		// "+44". The contact search is not refreshed.
		view.findViewById(R.id.image_zero).setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				String str = mNumberField.getText().toString();
				mNumberField.setText("+"+str);
				return true;
			}
		});
		getTextViewAndConfig(view,R.id.image_hash,"#","");
		ImageButton mDelButton = (ImageButton)view.findViewById(R.id.dialpad_backspace);
		mDelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick (View v) {
					String num = mNumberField.getText().toString();
					// On an empty field only the key pad and search are refreshed.
					if(num.length() > 0)  {
						mNumberField.setText(num.substring(0, num.length() - 1));
					}
					tl.setVisibility(View.VISIBLE);
					mSearchTerm =  mNumberField.getText().toString();
					getLoaderManager().restartLoader(ContactsQuery.QUERY_ID, null, DialPadFragment.this);
				}			
		});
		mDelButton.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				mNumberField.setText("");
				tl.setVisibility(View.VISIBLE);
				mSearchTerm =  mNumberField.getText().toString();
				getLoaderManager().restartLoader(ContactsQuery.QUERY_ID, null, DialPadFragment.this);
				return true;
			}
			
		});
      ImageButton mCallButton = (ImageButton)view.findViewById(R.id.image_call).findViewById(R.id.item_image);
		
		mCallButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick (View v) {
					Log.d("AMIMD", "Call: "+ mNumberField.getText());
					// An empty field does nothing. The text is passed on unchanged as the "msisdn"
					// extra read by OutGoingCallActivity.
					if (mNumberField.getText().toString().length() > 0) {						
						Intent callIntent = new Intent(getActivity().getApplicationContext(),OutGoingCallActivity.class);
			    		callIntent.putExtra("msisdn",mNumberField.getText().toString());
			    		startActivity(callIntent);
					}
				}			
		});

        // Construct the data source
        List<Contact> mlist = new ArrayList<Contact>();
        // Create the adapter to convert the array to views
        mAdapter = new ContactsAdapter(getActivity(), mlist);
        mListView = (RecyclerView) view.findViewById(R.id.contactlist);
        mListView.setHasFixedSize(true);
        mListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mListView.setAdapter(mAdapter);
        mAdapter.setOnContactClickListener(this);
        
        mCallbackBlock = view.findViewById(R.id.callback_field);
        mCallBackTextView = (TextView)view.findViewById(R.id.callback_number);
        mToggleBtn = (Switch)view.findViewById(R.id.toggle_callback);
        mToggleBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Any tap, in either direction, resets the callback number to the username.
				// setAmiUser then commits, which also fires onSharedPreferenceChanged.
				Velvetor velvetor = (Velvetor)v.getContext().getApplicationContext();
				if (velvetor != null) {
					AmiUser au = velvetor.getAmiUser();
					au.setAnumber(au.getUsername());
					velvetor.setAmiUser(au);
					setCallBackText(au);
				}
				
			}
       	 });
        //Lets initialise it if we can.
         Velvetor velvetor = (Velvetor)getActivity().getApplicationContext();
         if (velvetor != null) {
        	 setCallBackText(velvetor.getAmiUser());
         }
    	return view;
    }
    
    //Helper method to get the actual button text view.
	private TextView getTextViewAndConfig(View v, int id, final String textTop,String textBottom) {
		// Each key is a layout holding a main label (item_number) and a sub-label
		// (item_number_text).
		TextView button = (TextView)v.findViewById(id).findViewById(R.id.item_number);
		button.setText(textTop);
		((TextView)v.findViewById(id).findViewById(R.id.item_number_text)).setText(textBottom);
		
		v.findViewById(id).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick (View v) {
						// The digit is captured per key, so each key appends only its own top
						// label.
						appendToNumberField(textTop);
				}	
		});
		return button;
	}
	/**
	 * Helper method thats called when a dialpad button is pressed.
	 * @param str
	 */
	private void appendToNumberField(String str) {
		mNumberField.append(str);
		// The contact search is always refreshed with the whole field text, not just the key that
		// was pressed.
		mSearchTerm =  mNumberField.getText().toString();
		getLoaderManager().restartLoader(ContactsQuery.QUERY_ID, null, this);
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
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
    
    /**
     * Requires the fragment to be attached, because the format string is read through getActivity.
     */
    public void setCallBackText(AmiUser au) {
        //Do an update
        String callBackText = String.format(getActivity().getApplicationContext().getString(R.string.callback_number_text),au.getAnumber());
        mCallBackTextView.setText(callBackText);
        // The callback block and switch reflect only whether the user object reports a changed
        // callback number.
        if (au.isAnumberChanged()) {
        	Log.d("AMIMD", "Visible textview"+au.getAnumber());
        	mCallbackBlock.setVisibility(View.VISIBLE);
        	mToggleBtn.setChecked(true);
        } else {
        	Log.d("AMIMD", "Hidden textview"+au.getAnumber());
        	mCallbackBlock.setVisibility(View.GONE);
        	mToggleBtn.setChecked(false);
        }
    }

  	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		//Only really interested in anumber changes!!!!
		if (Velvetor.PREFERENCE_ANUMBER.equals(key)) {
           Activity act = getActivity();
           // Preference callbacks can arrive while the fragment is detached, in which case there
           // is no activity to reach the application through.
           if (act != null) {	
               Velvetor velvetor = (Velvetor)act.getApplicationContext();
		       AmiUser au = velvetor.getAmiUser();
			   // This keeps the cached user in step with a callback number written to preferences
			   // directly.
			   if (!au.getAnumber().equals(sharedPreferences.getString(key, "")))
			      au.setAnumber(sharedPreferences.getString(key, ""));
			   setCallBackText(au);
           }
		} 
		
	}
  	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		 // Ids other than QUERY_ID get a null loader.
		 CursorLoader cursorLoader = null;
		 // If this is the loader for finding contacts in the Contacts Provider
	   if (id == ContactsQuery.QUERY_ID) {
	        Uri contentUri;

	        // There are two types of searches, one which displays all contacts and
	        // one which filters contacts by a search query. If mSearchTerm is set
	        // then a search query has been entered and the latter should be used.

	        if (mSearchTerm == null) {
	            // Since there's no search string, use the content URI that searches the entire
	            // Contacts table
	            contentUri = ContactsQuery.CONTENT_URI;
	        } else {
	            // Since there's a search string, use the special content Uri that searches the
	            // Contacts table. The URI consists of a base Uri and the search string.
	            contentUri =
	                    Uri.withAppendedPath(ContactsQuery.FILTER_URI, Uri.encode(mSearchTerm));
	        }

	        // Returns a new CursorLoader for querying the Contacts table, limited to visible
	        // contacts with a display name and a phone number. No selection arguments and
	        // no sort order are used.
		    cursorLoader = 
	                new CursorLoader(
	                		getActivity(),
	                        contentUri,
	                        ContactsQuery.PROJECTION,
	                        ContactsContract.Contacts.DISPLAY_NAME + "<>''" + " AND "
	                              + ContactsContract.Contacts.IN_VISIBLE_GROUP + "=1 AND "
	                              + ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1",
	                        null,
	                        null);
	    }

	    return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		  if (loader.getId() == ContactsQuery.QUERY_ID) {
	            // The adapter takes the new cursor for the list. On reset it is given null so the
	            // released cursor is no longer used.
	            mAdapter.swapCursor(data);
	        }
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		 if (loader.getId() == ContactsQuery.QUERY_ID) {
	            mAdapter.swapCursor(null);
	     }
		
	}
	@Override
	public void onNameClick(Contact contact) {
		// Choosing a contact replaces the typed text and hides the key pad without rerunning the
		// search.
		mNumberField.setText(contact.getMsisdn());
		tl.setVisibility(View.GONE);
	}
	
	@Override
	public void onPhotoClick(Contact contact) {
	}

	@Override
	public void onMsisdnClick(Contact contact) {
		mNumberField.setText(contact.getMsisdn());
		tl.setVisibility(View.GONE);

		
	}

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

	

}
