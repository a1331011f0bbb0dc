package com.velvetor.android.na.esjan.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.velvetor.android.na.esjan.Velvetor;
import com.velvetor.android.na.esjan.OutGoingCallActivity;
import com.velvetor.android.na.esjan.R;
import com.velvetor.android.na.esjan.activity.util.SystemUiHider;
import com.velvetor.android.na.esjan.receivers.CallReceiver;

/**
 * Asks whether an outgoing call goes through Velvetor or the phone. The question is skipped while
 * Bluetooth is connected.
 */
public class OutgoingCallChooser extends Activity {
	private static final boolean AUTO_HIDE = true;
	private static final int AUTO_HIDE_DELAY_MILLIS = 3000;
	private static final boolean TOGGLE_ON_CLICK = true;

	/**
	 * Flags for {@link SystemUiHider}.
	 */
	private static final int HIDER_FLAGS = 6;

	/**
	 * The instance of the {@link SystemUiHider} for this activity.
	 */
	private SystemUiHider mSystemUiHider;

	private static final int CALL_VIA_VELVETOR = 0;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_outgoing_call_chooser);
		
		Velvetor velvetor = (Velvetor) getApplicationContext();
		// With Bluetooth connected the call always goes via Velvetor, and no dialog is shown.
		if (velvetor.isBluetoothConnected()){
			callViaVelvetor();
			return;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.callintercept_title)
		.setItems(R.array.callintercept_choices, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Index 0 of callintercept_choices is the Velvetor route. Every other entry dials
				// through the phone.
				if (which == CALL_VIA_VELVETOR){
					callViaVelvetor();
				} else {
					callViaPhone();
				}
			}
		});
		AlertDialog alert = builder.create(); 
		alert.show();
		
	}

	private void callViaVelvetor(){
		Bundle extras = getIntent().getExtras();
		// Expects EXTRA_PHONE_NUMBER in the launching intent, because the number is dereferenced
		// on the next line.
		String msisdn = extras.getString(Intent.EXTRA_PHONE_NUMBER);
		// Every occurrence of the tag is removed before the number is handed on. Other numbers
		// pass unchanged.
		if (msisdn.contains(CallReceiver.NUMBER_TAG)){		
			msisdn = msisdn.replace(CallReceiver.NUMBER_TAG, "");
			
		}
		Intent callIntent = new Intent(OutgoingCallChooser.this, OutGoingCallActivity.class);
		callIntent.putExtra("msisdn", msisdn);
		
		startActivity(callIntent);
		finish();
	}
	
	private void callViaPhone(){
		Bundle extras = getIntent().getExtras();
	    String msisdn = extras.getString(Intent.EXTRA_PHONE_NUMBER);

		Intent lIntent = new Intent();
		lIntent.setAction(Intent.ACTION_CALL);
		// The number is dialled as received, without the stripping done in callViaVelvetor.
		lIntent.setData(Uri.parse("tel:" + msisdn));
		lIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(lIntent);
		finish();
	}
	
}
