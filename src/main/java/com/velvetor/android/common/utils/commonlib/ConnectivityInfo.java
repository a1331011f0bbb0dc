package com.velvetor.android.common.utils.commonlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

public class ConnectivityInfo {
	/**
	 * True when any network reports connected, whatever its type. The three flags never change the
	 * result.
	 */
	public static boolean isNetworkConnection(Context ctx) {
		boolean bWifiConnected = false;
		boolean bMobile = false;
		boolean bUnknown = false;

		ConnectivityManager cm = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo[] netInfo = cm.getAllNetworkInfo();
		for (NetworkInfo ni : netInfo) {
			if (ni.isConnected()) {
				if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
					bWifiConnected = true;
				} else {
					if (ni.getType() == ConnectivityManager.TYPE_MOBILE) {
						bMobile = true;
					} else {
						bUnknown = true;
					}
				}
			}
		}

		if (bWifiConnected || bMobile || bUnknown)
			return true;
		else
			return false;
	}
	
	public static String getLocale(Context ctx, String pref_key) {
		String locale = "";

		SharedPreferences callSettings = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		locale = callSettings.getString(pref_key, "");

		// Runs only when nothing is stored yet. The SIM value, or the default without a SIM, is
		// saved, so later calls skip the lookup.
		if (locale.equals("")) {
			locale = "GB"; // default
			
			try {
			TelephonyManager telephony = (TelephonyManager) ctx
					.getSystemService(Context.TELEPHONY_SERVICE);
			// The SIM gives a lowercase ISO code such as "gb", while both fallbacks are uppercase
			// "GB". A device without a SIM gives "", which keeps the default.
			String simIso = telephony.getSimCountryIso();
			if (!simIso.equals("")) locale = simIso;
			}
			catch(Exception localException) {
				locale = "GB";
			}
			SharedPreferences.Editor editor = callSettings.edit();
			editor.putString(pref_key,locale);

			editor.commit();

		}
		return locale;
	}

	public static String getSimOperator(Context ctx) {
		String cpos = "234-01";

		try {
			TelephonyManager tMgr = (TelephonyManager) ctx
					.getSystemService(Context.TELEPHONY_SERVICE);
			cpos = tMgr.getSimOperator();
		} catch (Exception e) {
		}

		// A SIM operator code is MCC plus MNC, 5 or 6 digits, e.g. "23410". Anything shorter falls
		// back.
		if (cpos.length() < 5) {
			cpos = "234-01";
		}
		return cpos;
	}
	
	public static String getSimMCC(Context ctx) {
		// The first three characters are the MCC, e.g. "23410" gives "234". The fallback also
		// gives "234".
		return getSimOperator(ctx).substring(0, 3);
	}
}
