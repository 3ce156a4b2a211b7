/*
 * Declares builders for the HTTP traffic the client sends: a client with timeouts set, the notify
 * POST, and GET requests for login, logout, linker, home, load balancing and area lookup.
 * ServerRequestHelperImpl implements it as a singleton.
 */
package com.renlavik.edu.business;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;

public interface ServerRequestHelper {
    public HttpClient prepareHttpClient();

    public HttpPost newNotifyRequest();

    public HttpGet userLoginRequest(String userName, String password);

    public HttpGet userLogoutRequest(String userName, String password);

    public HttpGet loadBalanceRequest(String uri);

    public HttpGet linkerRequest(String userName, String password);

    public HttpGet homeRequest(String userName, String password);

    public HttpGet areaBycodeRequest(String uri);
}
