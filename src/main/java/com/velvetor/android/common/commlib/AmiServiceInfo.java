package com.velvetor.android.common.commlib;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.velvetor.android.common.utils.phonelib.MSISDN;

/**
 * Holds the server base address (the system property velvetor.server, by default the live
 * service), the paths appended to it, and a process-wide cached TelephonyManager.
 */
public class AmiServiceInfo {
	/* Initialize service constants: */
	private static final String mServerHttp  = "https://www.service.example";
	private static final String mMobileClient = "/abs";
	private static final String mAmiPay = "/amipay/login";
	
	private static TelephonyManager telephony = null;
	
	public static String getServerHttp(){
		return System.getProperty("velvetor.server", mServerHttp);
	}
	
	public static String getMClientApp(){
		return mMobileClient;
	}
	
	public static String getMClientURL(){
		return getServerHttp() + mMobileClient;
	}
	
	public static String getAmiPayURL(){
		return getServerHttp() + mAmiPay;
	}
	
	/**
	 * Caches the first lookup; later calls return it and ignore the passed context.
	 */
	public static TelephonyManager getTelephonyManager(Context myctx){
		if (telephony == null ){
			telephony = (TelephonyManager) myctx.getSystemService(Context.TELEPHONY_SERVICE);
		}
		return telephony;
	}
	
	/* Country codes 86 and 43 use a separate SMS gateway number. */
	public static String getSMSGWNumber(MSISDN msisdn){
		// The country code is compared as plain digits, such as "86".
		if (msisdn.getCC().equals("86") || msisdn.getCC().equals("43")){
			return "+15555550101";
		}else{
			return "+15555550100";
		}
	}
}
