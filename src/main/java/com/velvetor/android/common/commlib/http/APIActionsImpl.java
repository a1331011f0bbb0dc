/*
 * Implements the service calls over HTTP with Apache HttpClient, building each URL from
 * AmiServiceInfo.getMClientURL(). Most calls create a fresh client with the connect and read
 * timeouts, send a GET or form POST and read the body. They throw AmiComException with the HTTP
 * status and body for any status other than 200, then parse the body with Gson into an AmiResponse
 * and throw again, with code 411, when isSuccess() is false. login obtains the token from the
 * X-Auth-Token response header, and the authenticated calls send that token back in the same
 * header.
 */
package com.velvetor.android.common.commlib.http;

import android.util.Log;

import com.velvetor.android.common.commlib.AmiServiceInfo;
import com.velvetor.android.common.utils.commonlib.domain.ActionItem;
import com.velvetor.android.common.utils.commonlib.domain.NewUser;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;


public class APIActionsImpl implements APIActions {

	/**
	 * Timeouts in milliseconds passed to getHttpClient: 4000 to establish a connection, and 6000
	 * (next line) while waiting for data on an open socket.
	 */
	private static final int TIMEOUT_CONNECTION=4000;
	private static final int TIMEOUT_SOCKET=6000;
	
    @Override
    public AmiResponse sendsms(String xtoken, String msisdn, String message)
            throws IOException, AmiComException
    {
        //  /api/sendsms
        String sURL = AmiServiceInfo.getMClientURL() + "/api/sendsms";

        Log.d("AMIMD", "URL is "+sURL);
        HttpClient httpClient = getHttpClient(TIMEOUT_CONNECTION, TIMEOUT_SOCKET);
        HttpPost hPost = new HttpPost(sURL);
        // The token returned by login goes in this header; requestPassword and createAccount send
        // none.
        hPost.addHeader("X-Auth-Token", xtoken);
        List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
        try {
            urlParameters.add(new BasicNameValuePair("recipient", msisdn));
            urlParameters.add(new BasicNameValuePair("message", message));
            // Sends recipient and message as a form-encoded POST body rather than in the path, so
            // the caller passes the message text as is.
            hPost.setEntity(new UrlEncodedFormEntity(urlParameters));
        } catch (UnsupportedEncodingException e) {
        }

        HttpResponse hResponse = httpClient.execute(hPost);

        int status = hResponse.getStatusLine().getStatusCode();
        // The body is read before the status check so that the text of a failing reply travels
        // inside the exception.
        String response = EntityUtils.toString(hResponse.getEntity());
        if(status!=200) {
            throw new AmiComException(status, response);
        }
        Log.d("AMIMD", "Resp: " + response);
        AmiResponse ar = new Gson().fromJson(response, AmiResponse.class);
        // A 200 reply whose JSON reports failure becomes an AmiComException with the fixed code
        // 411 and the raw body.
        if(!ar.isSuccess()) {
            throw new AmiComException(411, response);
        }

        return ar;
    }

    @Override
    public AmiResponse getBalanceInfo(String xtoken)
            throws IOException, AmiComException
    {
        String sURL = AmiServiceInfo.getMClientURL() + "/api/getbalanceinfo";

        Log.d("AMIMD", "URL is "+sURL);
        HttpClient httpClient = getHttpClient(TIMEOUT_CONNECTION, TIMEOUT_SOCKET);
        HttpGet hGet = new HttpGet(sURL);
        hGet.addHeader("X-Auth-Token", xtoken);

        HttpResponse hResponse = httpClient.execute(hGet);

        int status = hResponse.getStatusLine().getStatusCode();
        String response = EntityUtils.toString(hResponse.getEntity());
        // Logs the status and body before the check, so failing replies appear in the log as well.
        Log.d("AMIMD", "BalanceInfo response ("+status+"): " + response);
        if(status!=200) {
            throw new AmiComException(status, response);
        }

        AmiResponse ar = new Gson().fromJson(response, AmiResponse.class);
        if(!ar.isSuccess()) {
            throw new AmiComException(411, response);
        }

        return ar;
    }



	@Override
	public List<ActionItem> getRecent(String xtoken) throws Exception {
		
		return null;
	}	
	@Override
	public List<ActionItem> getRecent(String xtoken, String number) throws Exception {
		return null;
	}
	
    /**
     * Copies response headers into a map keyed by the exact header name; when a name repeats, the
     * last value wins, and lookups are case-sensitive.
     */
    private HashMap<String, String> convertHeadersToHashMap(Header[] headers) {
		HashMap<String, String> result = new HashMap<String, String>(headers.length); 
		for (Header header : headers) { 
		result.put(header.getName(), header.getValue()); 
		} 
		return result; 
	}
	
    @Override
	public AmiResponse setNewAnumber(String xtoken, String newmsisdn) {
		// newmsisdn is appended to the path without encoding, for example /api/newanumber/N.
		String sURL = AmiServiceInfo.getMClientURL() + "/api/newanumber/" + newmsisdn;
        AmiResponse ar = null;
		
		// Here every exception is caught and printed, and ar is returned: null if the request or
		// status check failed, or the parsed failure response when isSuccess() was false, since ar
		// is assigned before that throw.
		try {
			HttpClient httpClient = getHttpClient(TIMEOUT_CONNECTION, TIMEOUT_SOCKET);
	        HttpGet hGet = new HttpGet(sURL);
	        
	        hGet.addHeader("X-Auth-Token", xtoken);
	        HttpResponse hResponse = httpClient.execute(hGet);
	        int status = hResponse.getStatusLine().getStatusCode();
	        String response = EntityUtils.toString(hResponse.getEntity());
	        if(status!=200) {
	        	throw new AmiComException(status, response);
	        }
	        
	        ar = new Gson().fromJson(response, AmiResponse.class);
	        if(!ar.isSuccess()) {
	        	throw new AmiComException(411, response);
	        }
	         
		} catch (Exception ex) {
			System.out.println("HttpHelper error : " + ex);
		}		
		
		return ar;
	}
	
	@Override
	public AmiResponse makecall(String xtoken, String recipientmsisdn, String anumbermsisdn, int clen) 
		throws IOException, AmiComException, UnknownHostException, SocketTimeoutException, TimeoutException {
        // Builds /api/makecall/R, or /api/makecall/R/A when anumbermsisdn is non-null; both values
        // go into the path without encoding.
        String sURL = AmiServiceInfo.getMClientURL() + "/api/makecall/" + recipientmsisdn;
        
        if(anumbermsisdn!=null){
            sURL += "/" + anumbermsisdn;
        }

        HttpClient httpClient = getHttpClient(TIMEOUT_CONNECTION, TIMEOUT_SOCKET);
        HttpGet hGet = new HttpGet(sURL);
        
        hGet.addHeader("X-Auth-Token", xtoken);
        HttpResponse hResponse = httpClient.execute(hGet);
        int status = hResponse.getStatusLine().getStatusCode();
        String response = EntityUtils.toString(hResponse.getEntity());
        if(status!=200) {
            throw new AmiComException(status, response);
        }
        
        AmiResponse ar = new Gson().fromJson(response, AmiResponse.class);
        if(!ar.isSuccess()) {
            throw new AmiComException(411, response);
        }
         
        return ar;
	}

	@Override
	public AmiResponse makecall(String xtoken, String recipientmsisdn,
			String anumbermsisdn) throws Exception {
		
		// Delegates to the four-argument form with clen 0.
		return makecall(xtoken, recipientmsisdn, anumbermsisdn, 0);
	}

	@Override
	public AmiResponse makecall(String xtoken, String recipientmsisdn)
			throws Exception {
		
		// Passes null so the A-number path segment is left out.
		return makecall(xtoken, recipientmsisdn, null, 0);
	}

	@Override
	public AmiResponse requestPassword(String msisdn, int transport) throws IOException, AmiComException {

        //:/forgotpassword/:msisdn/:transport

        String sURL = AmiServiceInfo.getMClientURL() + "/forgotpassword/" + URLEncoder.encode(msisdn,"UTF-8")+"/"+transport;

        // The URL has the form /forgotpassword/M/T, with msisdn UTF-8 URL-encoded and transport
        // written as a decimal int; no X-Auth-Token header is sent.
        Log.d("AMIMD", "URL is "+sURL);
        HttpClient httpClient = getHttpClient(TIMEOUT_CONNECTION, TIMEOUT_SOCKET);
        HttpGet hGet = new HttpGet(sURL);

        HttpResponse hResponse = httpClient.execute(hGet);

        int status = hResponse.getStatusLine().getStatusCode();
        String response = EntityUtils.toString(hResponse.getEntity());

        if(status!=200) {
            throw new AmiComException(status, response);
        }
        Log.d("AMIMD", "Resp: " + response);
        AmiResponse ar = new Gson().fromJson(response, AmiResponse.class);
        if(!ar.isSuccess()) {
            throw new AmiComException(411, response);
        }

        return ar;


	}

	@Override
	public AmiResponse createAccount(NewUser newUser) throws IOException,
			AmiComException {

        // Account creation is a form POST to /createuser/ without a token header.
        String sURL = AmiServiceInfo.getMClientURL() + "/createuser/";

        HttpClient httpClient = getHttpClient(TIMEOUT_CONNECTION, TIMEOUT_SOCKET);
        HttpPost httpPost = new HttpPost(sURL);

        List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
        try {
            urlParameters.add(new BasicNameValuePair("msisdn", newUser.getUsername()));
            urlParameters.add(new BasicNameValuePair("name", newUser.getName()));
            urlParameters.add(new BasicNameValuePair("email", newUser.getEmail()));
            // The email is sent twice, as email and as emailVerify, so the two fields always
            // match.
            urlParameters.add(new BasicNameValuePair("emailVerify", newUser.getEmail()));
            // The boolean and ints are sent as their string forms, for example true or 3.
            urlParameters.add(new BasicNameValuePair("termsAccept", Boolean.toString(newUser.isTermsAccept())));
            urlParameters.add(new BasicNameValuePair("supid", Integer.toString(newUser.getSignupId())));
            urlParameters.add(new BasicNameValuePair("transport", Integer.toString(newUser.getTransport())));
            
            httpPost.setEntity(new UrlEncodedFormEntity(urlParameters));
        } catch (UnsupportedEncodingException e) {
        }
        
        HttpResponse hResponse = httpClient.execute(httpPost);

        int status = hResponse.getStatusLine().getStatusCode();

        String response = EntityUtils.toString(hResponse.getEntity());
        
        Log.d("AMIMD", "Response: " + response);
        if(status!=200) {
            throw new AmiComException(status, response);
        }

        AmiResponse ar = new Gson().fromJson(response, AmiResponse.class);
        if(!ar.isSuccess()) {
            throw new AmiComException(411, response);
        }
        return ar;

	}

    /**
     * Posts the credentials as X-Username and X-Password headers to the balance-info path and
     * returns the X-Auth-Token response header on status 200. On any other status it returns an
     * empty string, and on a 200 without that header it returns null. The body is read only on
     * 200, and only for logging.
     */
    public String login(String username, String password) throws Exception {

        String response = "";
        String sURL = AmiServiceInfo.getMClientURL() + "/api/getbalanceinfo";

        Log.d("AMIMD", "URL is "+sURL);
        HttpClient httpClient = getHttpClient(TIMEOUT_CONNECTION, TIMEOUT_SOCKET);
        HttpPost hPost = new HttpPost(sURL);
        hPost.addHeader("X-Username", username);
        hPost.addHeader("X-Password", password);

        HttpResponse hResponse = httpClient.execute(hPost);

        String nToken = "";
        HashMap<String, String> mHeaderMap = convertHeadersToHashMap(hResponse.getAllHeaders());
        int status = hResponse.getStatusLine().getStatusCode();
        if(status==200){
            nToken = mHeaderMap.get("X-Auth-Token");
            response = EntityUtils.toString(hResponse.getEntity());
        }
        Log.d("AMIMD", response);

        return nToken;


    }

    /**
     * Builds a new DefaultHttpClient with the given timeouts on each call, so no connection pool
     * or cookie store is shared between requests.
     */
    private HttpClient getHttpClient(int timeoutConnection, int timeoutSocket) {
        HttpParams httpParameters = new BasicHttpParams();
        // Set the timeout in milliseconds until a connection is established.
        // The default value is zero, that means the timeout is not used. 

        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        // Set the default socket timeout (SO_TIMEOUT) 
        // in milliseconds which is the timeout for waiting for data.
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
        return httpClient;
    }

    private class CommError implements Serializable {

        int code;
        String error;

    }

}
