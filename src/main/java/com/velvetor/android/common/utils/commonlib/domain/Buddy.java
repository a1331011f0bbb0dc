package com.velvetor.android.common.utils.commonlib.domain;

/**
 * One entry of a buddy list, as BuddiesHandler reads it.
 */
public class Buddy {
	private String nick;
	private String email;
	private String mobile;

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
}
