/*
 * Declares the operations a client can ask of the remote service, each returning parsed data or an
 * AmiResponse. All but createAccount and requestPassword take an xtoken first, which the
 * implementation sends back as the X-Auth-Token header.
 */
package com.velvetor.android.common.commlib.http;

import com.velvetor.android.common.utils.commonlib.domain.ActionItem;
import com.velvetor.android.common.utils.commonlib.domain.NewUser;

import java.util.List;

public interface APIActions {
	public List<ActionItem> getRecent(String xtoken) throws Exception;
	public List<ActionItem> getRecent(String xtoken, String number) throws Exception;	
	public AmiResponse makecall(String xtoken, String recipientmsisdn, String anumbermsisdn, int clen) throws Exception;
    public AmiResponse makecall(String xtoken, String recipientmsisdn) throws Exception;
    public AmiResponse makecall(String xtoken, String recipientmsisdn, String anumbermsisdn) throws Exception;
    /**
     * Unlike the other calls, setNewAnumber declares no checked exception.
     */
    public AmiResponse setNewAnumber(String xtoken, String newmsisdn);
    public AmiResponse sendsms(String xtoken, String msisdn, String message) throws Exception;
    public AmiResponse createAccount(NewUser newUser) throws Exception;
    public AmiResponse getBalanceInfo(String xtoken) throws Exception;
    public AmiResponse requestPassword(String msisdn, int transport) throws Exception;
}
