package com.velvetor.android.common.utils.commonlib.domain;

import java.io.Serializable;

/**
 * The balance and its currency as the server sends them.
 */
public class BalanceInfo implements Serializable {
	private double balance;
	private String currency;

	public double getBalance() {
		return balance;
	}
}
