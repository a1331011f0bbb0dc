package com.velvetor.android.common.utils.commonlib.domain;

/**
 * The app's user: the username is the phone number, the anumber the number the service calls back
 * (the username unless another is set).
 */
public class AmiUser {
	private String username;
	private String password;
	private String anumber;
	private String countrycode = "GB";
	private String token;
	private String email;
	private BalanceInfo balanceInfo;

	public AmiUser() {
	}

	public AmiUser(String username) {
		this.username = username;
	}

	public AmiUser(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getAnumber() {
		return anumber != null ? anumber : username;
	}

	public void setAnumber(String anumber) {
		this.anumber = anumber;
	}

	/**
	 * True when a callback number is set and differs from the username.
	 */
	public boolean isAnumberChanged() {
		return anumber != null && !anumber.isEmpty() && !anumber.equals(username);
	}

	public String getCountrycode() {
		return countrycode;
	}

	public void setCountrycode(String countrycode) {
		this.countrycode = countrycode;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setBalanceInfo(BalanceInfo balanceInfo) {
		this.balanceInfo = balanceInfo;
	}
}
