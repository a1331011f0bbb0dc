/*
 * Holds the two numbers of a call command, msisdn to call and anumber as caller ID, both null
 * until set by CommandRequest's parser.
 */
package com.velvetor.system.action;

public class CallCommand extends Command {
	
	private String mAnumber = null;
	private String mMsisdn = null;
	

	public String getAnumber() {
		return mAnumber;
	}
	public void setAnumber(String mAnumber) {
		this.mAnumber = mAnumber;
	}
	public String getMsisdn() {
		return mMsisdn;
	}
	public void setMsisdn(String mMsisdn) {
		this.mMsisdn = mMsisdn;
	}
	
	

}
