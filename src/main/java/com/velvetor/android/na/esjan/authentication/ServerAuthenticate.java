/*
 * Contract for the server calls behind sign-up and sign-in. Each returns the parsed AmiResponse or
 * throws.
 */
package com.velvetor.android.na.esjan.authentication;

import com.velvetor.android.common.commlib.http.AmiResponse;
import com.velvetor.android.common.utils.commonlib.domain.NewUser;

public interface ServerAuthenticate {
	
	public AmiResponse userSignUp(NewUser nUser) throws Exception;
	
	public AmiResponse userSignIn(String user, String pass, String authType) throws Exception;

}
