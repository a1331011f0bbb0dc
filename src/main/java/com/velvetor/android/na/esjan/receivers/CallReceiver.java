package com.velvetor.android.na.esjan.receivers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.velvetor.android.common.utils.commonlib.domain.ActionItem;
import com.velvetor.android.common.utils.commonlib.domain.AmiUser;
import com.velvetor.android.common.utils.phonelib.MSISDN;
import com.velvetor.android.na.esjan.Velvetor;
import com.velvetor.android.na.esjan.activity.OutgoingCallChooser;
import com.velvetor.android.na.esjan.db.SqlHandler;
import com.google.i18n.phonenumbers.NumberParseException;

import java.util.Date;

@SuppressWarnings("unused")
public class CallReceiver extends PhoneCallReceiver {
	/**
	 * Suffix added to numbers sent to the chooser. When an intercepted number carries it, the call
	 * has already been through Velvetor and is dialled directly.
	 */
	public static final String NUMBER_TAG = ";0009500";

    /**
     * A call from the user's own number only sends the amicall broadcast. Any other incoming call
     * is stored as an incoming CALL action, then announced.
     */
    @Override
    protected void onIncomingCallStarted(Context ctx, String number, Date start)
    {
    	Log.d("AMIMD","Incoming number: "+number);
    	AmiUser au=((Velvetor) ctx.getApplicationContext()).getAmiUser();
    	if(au==null) {
        	Log.d("AMIMD","Incoming number: "+number+" Amiuser empty");
    	} else if(au.getUsername()==null) {
        	Log.d("AMIMD","AmiUser username: "+au.getUsername());
        } else {
        	String sNumber=au.getUsername();
        	sNumber=sNumber.replace("+", "");
        	// The + is dropped from the username and +1 is prepended, so username 5551234567
        	// matches the incoming number +15551234567.
        	if(number.equals("+1"+sNumber)) {
        		Log.d("AMIMD","Incoming number is mine: "+number+" - "+sNumber);
                Intent notification = new Intent(Velvetor.SMSBROADCAST);
				notification.putExtra("amicall", true);
                LocalBroadcastManager.getInstance(ctx).sendBroadcast(notification);
        	} else {
    	        SqlHandler sqh = new SqlHandler(ctx);
                ActionItem ai = new ActionItem();
                ai.setAMsisdn(au.getUsername());
                /* Strip NUMBER_TAG if present, then normalize the number;
                 * on parse failure the raw number is stored.
                 */
                try {
                	if(number.contains(NUMBER_TAG))
                		number=number.replace(NUMBER_TAG,"");
					ai.setBMsisdn(new MSISDN(number,au.getCountrycode()).getMSISDN());
				} catch (NumberParseException e) {
					e.printStackTrace();
					ai.setBMsisdn(number);
				}

				ai.setType(ActionItem.TYPE.CALL);
                ai.setOutgoing(false);
                sqh.insertAction(ai);
                Intent notification = new Intent(Velvetor.SMSBROADCAST);
                LocalBroadcastManager.getInstance(ctx).sendBroadcast(notification);
        	}

		}
    }

    /**
     * Stores an outgoing CALL action, using the same tag stripping and parse fallback as incoming
     * calls. A null number stores and broadcasts nothing.
     */
    @Override
    protected void onOutgoingCallStarted(Context ctx, String number, Date start)
    {
    	AmiUser au=((Velvetor) ctx.getApplicationContext()).getAmiUser();
    	Log.d("AMIMD","Outgoing call: "+number);
        SqlHandler sqh = new SqlHandler(ctx);
        ActionItem ai = new ActionItem();
        ai.setAMsisdn(au.getUsername());
        if(number!=null) {
			try {
				if(number.contains(NUMBER_TAG))
					number=number.replace(NUMBER_TAG,"");
				ai.setBMsisdn(new MSISDN(number,au.getCountrycode()).getMSISDN());
			} catch (NumberParseException e) {
				e.printStackTrace();
				ai.setBMsisdn(number);
			}
			ai.setType(ActionItem.TYPE.CALL);
			ai.setOutgoing(true);
	        sqh.insertAction(ai);
	        Intent notification = new Intent(Velvetor.SMSBROADCAST);
	        LocalBroadcastManager.getInstance(ctx).sendBroadcast(notification);
        }

    }

    /**
     * End and missed-call events record nothing.
     */
    @Override
    protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end)
    {
    }

    @Override
    protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end)
    {
    }

    @Override
    protected void onMissedCall(Context ctx, String number, Date start)
    {
    }

	/**
	 * Decides whether a dialled number goes to the Velvetor chooser or proceeds as a normal call. A
	 * number already marked by the filtered extra or the tag is never rerouted, so the chooser's
	 * own redial does not loop back here.
	 */
	@Override
	protected void onOutgoingCallIntercepted(Context ctx, Intent intent) {
		String number=intent.getExtras().getString(Intent.EXTRA_PHONE_NUMBER);
		Log.d("AMIMD","Intercept: "+number);
		boolean filtered=false;
		if(intent.getExtras().getBoolean("filtered",false))
			filtered=true;
		else if(number.contains(NUMBER_TAG))
			filtered=true;
		Log.d("AMIMD","Checked by Velvetor: "+filtered);
		if(callWithVelvetor(ctx,number) && !filtered) {
			// we launch the call over velvetor menu
				Intent ii = new Intent(ctx, OutgoingCallChooser.class);
	            // The tag lets this interceptor recognise the number when the chooser redials it.
	            ii.putExtra(Intent.EXTRA_PHONE_NUMBER, number+NUMBER_TAG);
	            ii.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            ctx.startActivity(ii);
	            // Null result data cancels the original call; the chooser places it instead.
	            setResult(Activity.RESULT_OK, null, null);
		} else {
			//call directly via phone
			if(number.contains(NUMBER_TAG))
				number=number.replace(NUMBER_TAG,"");
			Log.d("AMIMD","Call number via phone: "+number);
			// Passing the stripped number as result data lets the platform dial it without the
			// tag.
			setResult(Activity.RESULT_OK, number, null);
		}
	}
/*
	Check if call can be routed via Velvetor.
	@return true if call is via Velvetor
 */
	private boolean callWithVelvetor(Context ctx, String number) {
		Velvetor velvetor = ((Velvetor) ctx.getApplicationContext());
		if(velvetor!=null) {
			AmiUser au=velvetor.getAmiUser();
			if(au!=null) {
				MSISDN msisdn;
				try {
		    		// A number that cannot be parsed is never routed via Velvetor.
		    		msisdn=new MSISDN(number,au.getCountrycode());
		    	} catch (NumberParseException e) {
		    		return false;
		    	}
		    	// Check for special numbers (112, 999, 911, *30#, ...) 
		    	if(!isUSSD(number) && !PhoneNumberUtils.isEmergencyNumber(number)) {
		    		// Read intercept conditions:
		    		TelephonyManager tm=(TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
		    		if(tm!=null) {
		    			// Roaming?
		    			boolean inRoaming=false;
		    			if(tm.isNetworkRoaming()) {
		    				// roaming only counts when the network country (MCC) differs from the SIM's
		    				if(!tm.getNetworkOperator().substring(0,3).equals(tm.getSimOperator().substring(0, 3))) {
		    					inRoaming=true;
		    				}
		    			}
		    			// Checks run in order and the first match wins: "always" (default off),
		    			// then any non-local number (default on), then roaming abroad (default
		    			// on).
		    			SharedPreferences sp_prefs=PreferenceManager.getDefaultSharedPreferences(ctx);
		    			// Interception catches all cases...
		    			if(sp_prefs.getBoolean("com.velvetor.preferences.intercept.always", false)) return true;
		    			if(sp_prefs.getBoolean("com.velvetor.preferences.intercept.international", true)) {
		    				// intercept international calls:
		    				if(!msisdn.isLocal()) return true;
		    			}
		    			if(sp_prefs.getBoolean("com.velvetor.preferences.intercept.inroaming.always", true) && inRoaming) {
		    				return true;
		    			}

		    		}
		    	}
			}
		}
      return false;
	}
/*
	Utility to check, if the call is a USSD String.
*/
	private boolean isUSSD(String number) {
		// Matches one or two leading * or #, then 2 to 3 digits, then * or #, such as *#06# or
		// *123#.
		boolean isussd = number.matches("^[*#]{1,2}\\d{2,3}[*#].*$");
		return isussd;
	}

}
