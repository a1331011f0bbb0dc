package com.velvetor.android.common.commlib.http;

import com.velvetor.android.common.utils.commonlib.domain.BalanceInfo;

import java.io.Serializable;

/**
 * The server's JSON answer, filled by Gson: whether the request succeeded, the reason when it did
 * not, and the balance after it. The token comes in a header and is set by the caller.
 */
public class AmiResponse implements Serializable {
	private boolean success;
	private String reason;
	private String token;
	private BalanceInfo balanceInfo;

	public boolean isSuccess() {
		return success;
	}

	public String getReason() {
		return reason;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public BalanceInfo getBalanceInfo() {
		return balanceInfo;
	}
}
