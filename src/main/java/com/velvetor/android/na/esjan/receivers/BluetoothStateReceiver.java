/*
 * Tracks Bluetooth link state on the application object. An ACL-connected broadcast sets the
 * connected flag to true, an ACL-disconnected broadcast sets it to false, and any other action is
 * ignored.
 */
package com.velvetor.android.na.esjan.receivers;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velvetor.android.na.esjan.Velvetor;

public class BluetoothStateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Velvetor appState = ((Velvetor) context.getApplicationContext());
		String action = intent.getAction();
		if(BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
			appState.setBluetoothConnected(true);
		} else if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
			appState.setBluetoothConnected(false);
		}

	}

}
