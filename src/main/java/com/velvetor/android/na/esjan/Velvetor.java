/*
 * Application-wide holder for the signed-in user, the latest balance and a Bluetooth connection
 * flag. The user is loaded lazily from default shared preferences on first access and then cached.
 * Each setAmiUser call writes it back under the key constants below, while balance and Bluetooth
 * state live only in memory.
 */
package com.velvetor.android.na.esjan;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.velvetor.android.common.utils.commonlib.domain.AmiUser;
import com.velvetor.android.common.utils.commonlib.domain.BalanceInfo;

public class Velvetor extends Application {
	public static final String SMSBROADCAST = "smsbroadcast";
	public static final String BALANCE_UPDATE = "newbalance";
	/**
	 * These are the keys under which setAmiUser stores user fields in default shared preferences;
	 * the anumber key is also the one DialPadFragment watches for changes.
	 */
	public static String PREFERENCE_USERNAME = "com.velvetor.preferences.username";
	public static String PREFERENCE_PASSWORD = "com.velvetor.preferences.password";
	public static String PREFERENCE_ANUMBER = "com.velvetor.preferences.anumber";
	public static String PREFERENCES_NAME = "com.velvetor.preferences.name";
	public static String SESSION_TOKEN = "com.velvetor.session.token";
	public static String PREFERENCES_COUNTRYCODE = "com.velvetor.preferences.countrycode";
	private AmiUser au=null;
	private BalanceInfo balanceInfo=null;
	SharedPreferences settings = null;
	private boolean bluetoothConnected = false;
	
	
	public AmiUser getAmiUser() {
		// Preferences are read only when no user is cached, so later preference edits are not seen
		// until setAmiUser replaces the cached user.
		if (au == null) {
		    if (settings == null)
				settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		    au = new AmiUser(settings.getString(PREFERENCE_USERNAME, ""),settings.getString(PREFERENCE_PASSWORD, ""));
		    // When no anumber is stored, the username is used as the anumber.
		    au.setAnumber(settings.getString(PREFERENCE_ANUMBER, au.getUsername()));
		    au.setCountrycode(settings.getString(PREFERENCES_COUNTRYCODE, au.getCountrycode()));
		    au.setToken(settings.getString(SESSION_TOKEN,""));
		}
		return au;
	}
	
	public void setAmiUser(AmiUser au) {
		this.au = au;
		if (settings==null)
		    settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		if (settings != null) {	
		    SharedPreferences.Editor editor = settings.edit();
		    editor.putString(PREFERENCE_USERNAME, au.getUsername());
		    editor.putString(PREFERENCE_PASSWORD, au.getPassword());
		    editor.putString(PREFERENCE_ANUMBER, au.getAnumber());
		    editor.putString(PREFERENCES_COUNTRYCODE, au.getCountrycode());
		    editor.putString(SESSION_TOKEN, au.getToken());
		    // commit writes synchronously on the calling thread, so the values are stored before
		    // this method returns.
		    editor.commit();
		}	
	}

	/**
	 * @return the balanceInfo
	 */
	public BalanceInfo getBalanceInfo() {
		return balanceInfo;
	}

	/**
	 * @param balanceInfo the balanceInfo to set
	 */
	public void setBalanceInfo(BalanceInfo balanceInfo) {
		this.balanceInfo = balanceInfo;
	}

	/**
	 * @return the bluetoothConnected
	 */
	public boolean isBluetoothConnected() {
		return bluetoothConnected;
	}

	/**
	 * @param bluetoothConnected the bluetoothConnected to set
	 */
	public void setBluetoothConnected(boolean bluetoothConnected) {
		this.bluetoothConnected = bluetoothConnected;
	}

	
}
