/*
 * Extends AmiUser with the sign-up details a new account carries: a name, whether the terms were
 * accepted, a transport code and a sign-up id. Both constructors only pass through to AmiUser.
 */
package com.velvetor.android.common.utils.commonlib.domain;

public class NewUser extends AmiUser {
    private String name = "";
    /**
     * Starts false, so the terms count as not accepted until setTermsAccept(true) is called.
     */
    private boolean termsAccept = false;
    private int transport = 0;
    private int signupId = 6;

    public NewUser() {
        super();
    }

    public NewUser(String phoneNumber) {
        super(phoneNumber);
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isTermsAccept() {
        return this.termsAccept;
    }

    public void setTermsAccept(boolean termsAccept) {
        this.termsAccept = termsAccept;
    }

    public int getTransport() {
        return this.transport;
    }

    public void setTransport(int transport) {
        this.transport = transport;
    }

    public int getSignupId() {
        return this.signupId;
    }

    public void setSignupId(int signupId) {
        this.signupId = signupId;
    }
}
