/*
 * Has no screen of its own: it hands the pay URL to whatever app views it, then finishes at once,
 * so back leads to the screen that opened it.
 */
package com.velvetor.android.na.esjan;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.velvetor.android.common.commlib.AmiServiceInfo;

/**
 * Opens the service's pay page in the browser.
 */
public class BuyCreditActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AmiServiceInfo.getAmiPayURL())));
		finish();
	}
}
