/*
 * Implements both server calls as Apache HttpClient POSTs to paths under
 * AmiServiceInfo.getMClientURL(). Sign-up sends the new user's fields as a URL-encoded form.
 * Sign-in sends the credentials as X-Username and X-Password headers and takes the session token
 * from the X-Auth-Token response header. A 200 body is parsed as JSON into AmiResponse with Gson,
 * and any other status becomes an AmiComException carrying the status and body. Each call builds
 * its own client, so no connection state is shared between calls.
 */
package com.velvetor.android.na.esjan.authentication;

import android.util.Log;

import com.velvetor.android.common.commlib.AmiServiceInfo;
import com.velvetor.android.common.commlib.http.AmiComException;
import com.velvetor.android.common.commlib.http.AmiResponse;
import com.velvetor.android.common.utils.commonlib.domain.NewUser;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class VelvetorServerAuthenticate implements ServerAuthenticate {
	
	@Override
	public AmiResponse userSignUp(NewUser newUser)	throws Exception {
		final String sURL = AmiServiceInfo.getMClientURL() + "/createuser/";	
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(sURL);
		List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
		try {
			// The username is sent as the msisdn field.
			urlParameters.add(new BasicNameValuePair("msisdn", newUser.getUsername()));
			urlParameters.add(new BasicNameValuePair("name", newUser.getName()));
			urlParameters.add(new BasicNameValuePair("email", newUser.getEmail()));
			// The same email is sent for both fields, so the verification value always matches.
			urlParameters.add(new BasicNameValuePair("emailVerify", newUser.getEmail()));
			// Sent as the text "true" or "false".
			urlParameters.add(new BasicNameValuePair("termsAccept", Boolean.toString(newUser.isTermsAccept())));
			httpPost.setEntity(new UrlEncodedFormEntity(urlParameters));
		} catch (UnsupportedEncodingException e) {
		}
		HttpResponse hResponse =  httpClient.execute(httpPost);
		int status = hResponse.getStatusLine().getStatusCode();
		// The body is read before the status check so it can be logged and also carried by the
		// exception.
		String response = EntityUtils.toString(hResponse.getEntity());
		Log.d("AMIMD", "Response: " + response);
		// Only exactly 200 counts as success; for example, a 201 raises AmiComException.
		if (status == 200){
			return new Gson().fromJson(response, AmiResponse.class);
		} else {
			throw new AmiComException(status, response);
		}
	}

	@Override
	public AmiResponse userSignIn(String user, String pass, String authType)
			throws Exception {
		String response = null;
		// Sign-in is tested by calling the balance-info endpoint with the credentials; a 200 reply
		// means they were accepted.
		String sURL = AmiServiceInfo.getMClientURL() + "/api/getbalanceinfo";
		Log.d("AMIMD", "URL is " + sURL);
        
		HttpClient httpClient = new DefaultHttpClient();
        HttpPost hPost = new HttpPost(sURL);
        hPost.addHeader("X-Username", user);
        hPost.addHeader("X-Password", pass);
        HttpResponse hResponse =  httpClient.execute(hPost);
        // The token stays empty unless a 200 reply arrives.
        String nToken = "";
        HashMap<String, String> mHeaderMap = convertHeadersToHashMap(hResponse.getAllHeaders());
        if (hResponse.getStatusLine().getStatusCode() == 200) {
        	// The lookup is case-sensitive on the header name; if no header matches exactly, the
        	// token is null.
        	nToken = mHeaderMap.get("X-Auth-Token");
        	response = EntityUtils.toString(hResponse.getEntity());   
        } else {
        	// Any other status raises AmiComException carrying the status and raw body, as in
        	// userSignUp.
        	throw new AmiComException(hResponse.getStatusLine().getStatusCode(), EntityUtils.toString(hResponse.getEntity()));
        }
        AmiResponse ar = new Gson().fromJson(response, AmiResponse.class);
        ar.setToken(nToken);
        // A 200 reply can still be a failure: when isSuccess is false, a plain Exception carries
        // the server's reason.
        if (!ar.isSuccess()){
        	throw new Exception(ar.getReason());
        }
    	Log.d("AMIMD", response);
        return ar;
	}

	private HashMap<String, String> convertHeadersToHashMap(final Header[] headers) {
	    
		// Sized to the header count. When a header name repeats, put keeps the last value, so only
		// one value per name survives.
		HashMap<String, String> result = new HashMap<String, String>(headers.length);
	    for (Header header : headers) {
	        result.put(header.getName(), header.getValue());
	   }

	   return result;
	}

}
