/*
 * Parses a balance-transfer answer from a JSON object into status, message, permission, limit,
 * receiver, currency and rate fields, with a getter and setter for each. The constructor first
 * resets every field to a default and then copies only the keys that are present, so a missing key
 * keeps its default instead of throwing.
 */
package com.velvetor.android.common.utils.commonlib.domain;

import org.json.JSONException;
import org.json.JSONObject;

public class BalanceTransfer {
    private String mStatus; 
    private String mMessage;
    
    private String mReceiver;
    private float mAmountInCurrency;
    /**
     * Never filled from the JSON; it stays 0 unless setAmount is called.
     */
    private int mAmount;
    
    
    private boolean isAllowed;
    private int mMaxAllowed=0;
    private String mCurrencyCode="EUR";
    /**
     * Defaults to 1.0 together with EUR, so an answer without currency data converts one to one.
     */
    private float mExchangeRate = 1.0F;
    

	public BalanceTransfer(JSONObject entry) throws JSONException {
  		this.mAmount = 0;
  		this.mAmountInCurrency = 0F;
  		this.isAllowed = false;
  		this.mMaxAllowed=0;
  		this.mCurrencyCode="EUR";
  		this.mReceiver="";
  		this.mStatus="";
  		this.mMessage="";
        
        // Each key is optional, but a present key whose value has the wrong type makes the getter
        // throw JSONException, which the constructor passes on to its caller.
        if(entry.has("status"))
        	this.setStatus(entry.getString("status"));
        if(entry.has("message"))
        	this.setMessage(entry.getString("message"));
        
	    
        if(entry.has("isallowed"))
        	this.setAllowed(entry.getBoolean("isallowed"));
        if(entry.has("currencycode"))
        	this.setCurrencyCode(entry.getString("currencycode"));
        if(entry.has("maxallowed"))	
        	this.setMaxAllowed(entry.getInt("maxallowed"));
        // exchangerate and maxallowed_incurrency are read as strings and then parsed, so a
        // non-numeric value throws NumberFormatException rather than JSONException.
        if(entry.has("exchangerate"))
        	this.setExchangeRate(Float.parseFloat(entry.getString("exchangerate")));
	        
        if(entry.has("receiver"))
        	this.setReceiver(entry.getString("receiver"));

        // The maxallowed_incurrency value is stored as the amount in currency.
        if(entry.has("maxallowed_incurrency"))
        	this.setAmountInCurrency(Float.parseFloat(entry.getString("maxallowed_incurrency")));
        
        
	}	
	
	public String getStatus() {
		return mStatus;
	}
	public void setStatus(String status) {
		this.mStatus = status;
	}
	public String getMessage() {
		return mMessage;
	}
	public void setMessage(String message) {
		this.mMessage = message;
	}

	public String getReceiver() {
		return mReceiver;
	}
	public void setReceiver(String mReceiver) {
		this.mReceiver = mReceiver;
	}
	public float getAmountInCurrency() {
		return mAmountInCurrency;
	}
	public void setAmountInCurrency(float mAmountInCurrency) {
		this.mAmountInCurrency = mAmountInCurrency;
	}
	public int getAmount() {
		return mAmount;
	}
	public void setAmount(int mAmount) {
		this.mAmount = mAmount;
	}
	public boolean isAllowed() {
		return this.isAllowed;
	}
	public void setAllowed(boolean isAllowed) {
		this.isAllowed = isAllowed;
	}
	public int getMaxAllowed() {
		return this.mMaxAllowed;
	}
	public void setMaxAllowed(int mMaxAllowed) {
		this.mMaxAllowed = mMaxAllowed;
	}
	public String getCurrencyCode() {
		return this.mCurrencyCode;
	}
	public void setCurrencyCode(String mCurrencyCode) {
		this.mCurrencyCode = mCurrencyCode;
	}
	public float getExchangeRate() {
		return this.mExchangeRate;
	}
	public void setExchangeRate(float mExchangeRate) {
		this.mExchangeRate = mExchangeRate;
	}
	
}
