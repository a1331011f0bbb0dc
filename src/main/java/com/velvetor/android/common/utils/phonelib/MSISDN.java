/*
 * Wraps a dialled number as a libphonenumber PhoneNumber and works out, in the constructor,
 * whether it is valid at all and whether it is valid for the given region. The constructor tries
 * several readings of the input and records the result in the local and valid flags, which the
 * getters expose. The E.164 form and the region are derived from the stored number on each call.
 */
package com.velvetor.android.common.utils.phonelib;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.Serializable;

public class MSISDN implements Serializable {
	   Phonenumber.PhoneNumber msisdn = null;
	   String cc = null;
	   String oMsisdn = "";
	   private String countryISOCode="GB";
	   private static final String NPRX = "0{2}?(\\d{2-3})(\\d+)";
	   boolean mLocal = false;
	   boolean mValid = false;
	   public MSISDN(String number, String locale) throws NumberParseException{
		   PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		   oMsisdn = number;
		   // Parse errors from this or any later parse propagate out of the constructor; the
		   // locale is upper-cased, so a null locale fails here.
		   msisdn =  phoneUtil.parse(number,locale.toUpperCase());
		   //Try different variations of number based on the locale to see if we can
		   // get a valid international number
			if (phoneUtil.isValidNumberForRegion(msisdn, locale.toUpperCase())) {
				String nMsisdn = phoneUtil.format(msisdn, PhoneNumberUtil.PhoneNumberFormat.E164);
				  msisdn =  phoneUtil.parse(nMsisdn,locale.toUpperCase());
				  setLocal(true);
				  setValid(true);	
			  } else
			  if (phoneUtil.isValidNumber(msisdn)) {
				  setValid(true);  
			  } else {
					// Strips the plus so that an international dialling prefix can go in front;
					// "00" and then "011" are tried so the leading digits can be read as a country
					// code.
					if (number.startsWith("+")) {
						number = number.substring(1);
					}
				  msisdn =  phoneUtil.parse("00"+number,locale.toUpperCase());
				  if (phoneUtil.isValidNumber(msisdn)) {
					  setValid(true);
				  } else {
					  msisdn =  phoneUtil.parse("011"+number,locale.toUpperCase());
					  if (phoneUtil.isValidNumber(msisdn)) {
						  setValid(true);
					  } else {
						  msisdn =  phoneUtil.parse(number,locale.toUpperCase());
						  setValid(false);
					  }
				  }
			  }
			  
			  // This is set before the invalid case reparses the original input below, so it
			  // reflects the last candidate tried.
			  setCountryISOCode(phoneUtil.getRegionCodeForNumber(msisdn));
			  if (!isValid()) {
				  msisdn =  phoneUtil.parse(oMsisdn,locale.toUpperCase());
			  }
			    
			   
	   }
	   
	   public void setLocal(boolean value) {
		   mLocal = value;
	   }
	   
	   public boolean isLocal() {
		   return mLocal;
	   }
	   
	   public String getCC() {
		   // A country code of 44 gives "44".
		   return ""+msisdn.getCountryCode();
	   }
      public String getMSISDN() {
    	   PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		   String number = phoneUtil.format(msisdn, PhoneNumberUtil.PhoneNumberFormat.E164);
		   return number;
     }
	public void setValid(boolean val) {
		mValid = val;
	}
	public boolean isValid() {
		return mValid;
	}
	
	public Phonenumber.PhoneNumber getPhoneNumber() {
		return msisdn;
	}
	/**
	 * Returns the country ISO code of the msisdn.
	 * @return the countryISOCode
	 */
	public String getCountryISOCode() {
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		this.countryISOCode= phoneUtil.getRegionCodeForNumber(msisdn);
		return countryISOCode;
	}
	/**
	 * @param countryISOCode the countryISOCode to set
	 */
	public void setCountryISOCode(String countryISOCode) {
		this.countryISOCode = countryISOCode;
	}
}
