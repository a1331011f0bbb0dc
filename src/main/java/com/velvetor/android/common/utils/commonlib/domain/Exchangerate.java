/*
 * Serializable pair of a currency code and its rate, starting as EUR at 1.0; the setters accept
 * any value without checks.
 */
package com.velvetor.android.common.utils.commonlib.domain;

import java.io.Serializable;

public class Exchangerate implements Serializable {
	private String currencycode;
	private double exchangerate;
	public Exchangerate() {
		currencycode = "EUR";
		exchangerate = 1.0;
	}
	
	public String getCurrencycode() {
		return currencycode;
	}
	public void setCurrencycode(String currencycode) {
		this.currencycode = currencycode;
	}
	public double getExchangerate() {
		return exchangerate;
	}
	public void setExchangerate(double exchangerate) {
		this.exchangerate = exchangerate;
	}
}
