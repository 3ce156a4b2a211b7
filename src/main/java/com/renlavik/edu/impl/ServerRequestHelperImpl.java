/*
 * Singleton that builds each HTTP request the client sends to the mail interface script on the
 * configured server, and also GET requests for URIs the caller supplies. The login, logout, linker
 * and home builders encrypt the user name and password with ThreeDes, hex-encode them, and pack
 * them with a command name into a JSON object passed as the data query parameter. The notify
 * request instead POSTs the JSON as a form field and identifies itself with the session cookie
 * from the current login status. Server address, port, timeouts and user type come from
 * ClientModel, and init must run before getInstance.
 */
package com.renlavik.edu.impl;

import android.util.Log;

import com.renlavik.edu.ClientModel;
import com.renlavik.edu.business.ServerRequestHelper;
import com.renlavik.edu.exception.UninitializedException;
import com.renlavik.edu.utils.ThreeDes;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class ServerRequestHelperImpl implements ServerRequestHelper {

    private static ServerRequestHelperImpl instance;
    private static String TagString = "ServerRequestHelperImpl";
    /**
     * Starts at 2; successive getNextSeq calls hand out 2, 3, 4 and so on.
     */
    private int sequenceNumber = 2; // 序列号，每次取值后加一

    /**
     * Throws UninitializedException until init has run.
     */
    public static ServerRequestHelper getInstance()
            throws UninitializedException {
        if (instance == null)
            throw new UninitializedException();
        return instance;
    }

    /**
     * Creates the instance on the first call only; later calls do nothing.
     */
    public static void init() {
        if (instance == null)
            instance = new ServerRequestHelperImpl();
    }

    /**
     * Returns the current value, then increments it. The method is synchronized, so two threads
     * never receive the same number.
     */
    public synchronized int getNextSeq() {
        return sequenceNumber++;
    }

    @Override
    public HttpClient prepareHttpClient() {
        // Builds a new client on every call, so each caller owns its own client. The two parameter
        // names are HttpClient's connect and read timeouts, and both values come from ClientModel
        // constants.
        HttpClient httpClient = new DefaultHttpClient();
        httpClient.getParams().setParameter("http.connection.timeout", ClientModel.CONNECTION_TIMEOUT);
        httpClient.getParams().setParameter("http.socket.timeout", ClientModel.SO_TIMEOUT);
        return httpClient;
    }

    @Override
    public HttpPost newNotifyRequest() {
        HttpPost httpPost = new HttpPost(ClientModel.getInstance().getConfigServerIp()
                + ":" + ClientModel.getInstance().getConfigServerPort()
                + "/src/mailInterFace.php");
        try {
            List<NameValuePair> form = new ArrayList<NameValuePair>();
            // The body is one form field, data, holding the command JSON, and the whole form is
            // encoded as GB2312.
            form.add(new BasicNameValuePair("data", "{\"command\":\"androidNotify\"}"));
            httpPost.setEntity(new UrlEncodedFormEntity(form, "GB2312"));
        } catch (UnsupportedEncodingException e) {
            // If GB2312 is unsupported, the POST is returned without a body.
            Log.i(TagString + ":UnsupportedEncodingException", e.toString());
        }
        // Sends the session ID from the current login status as JSESSIONID. If no session ID has
        // been stored, the concatenation makes the cookie read JSESSIONID=null.
        httpPost.setHeader("Cookie", "JSESSIONID="
                + ClientModel.getInstance().getUserOp().getLoginStatus().getCurrentSessionId());
        return httpPost;
    }

    /**
     * Builds the JSON text without escaping any value. For example, command androidLogout, user ab
     * and password cd give {"command":"androidLogout","username":"ab","userpwd":"cd"}.
     */
    public String getLoginParams(String command, String username, String userpwd) {
        StringBuffer tempStr = new StringBuffer();
        tempStr.append("{\"command\":\"").append(command)
                .append("\",\"username\":\"").append(username).
                append("\",\"userpwd\":\"").append(userpwd).append("\"}");
        return tempStr.toString();
    }

    /**
     * URL-encodes only the fixed JSON punctuation and appends the user name and password as given.
     * For example, the prefix with command androidLogin becomes
     * %7B%22command%22%3A%22androidLogin%22%2C%22username%22%3A%22, and the closing "} becomes
     * %22%7D. Callers pass the encodeHex results as the values.
     */
    public String getEncodeLoginParams(String command, String username,
                                       String userpwd, String encodeModel) {
        StringBuffer tempStr = new StringBuffer();
        tempStr.append("{\"command\":\"").append(command)
                .append("\",\"username\":\"");
        StringBuffer encodePre = null;
        try {
            encodePre = new StringBuffer(
                    URLEncoder.encode(tempStr.toString(), encodeModel));
            encodePre.append(username);
            StringBuffer encodeLast = new StringBuffer(
                    URLEncoder.encode("\",\"userpwd\":\"", encodeModel));
            encodeLast.append(userpwd).append(
                    URLEncoder.encode("\"}", encodeModel));
            encodePre.append(encodeLast);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return encodePre.toString();
    }

    /**
     * Same layout as getEncodeLoginParams, with an extra usertype field after the password.
     */
    private String getEncodeLinkerParams(String command, String username,
                                         String userpwd, String encodeModel) {
        StringBuffer tempStr = new StringBuffer();
        tempStr.append("{\"command\":\"").append(command)
                .append("\",\"username\":\"");
        StringBuffer encodePre = null;
        try {
            encodePre = new StringBuffer(
                    URLEncoder.encode(tempStr.toString(), encodeModel));
            encodePre.append(username);
            StringBuffer encodeLast = new StringBuffer(
                    URLEncoder.encode("\",\"userpwd\":\"", encodeModel));
            encodeLast.append(userpwd).append(
                    URLEncoder.encode("\",\"usertype\":\""+ ClientModel.getInstance().getUserType()+"\"}", encodeModel));
            encodePre.append(encodeLast);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return encodePre.toString();
    }

    @Override
    public HttpGet userLoginRequest(String userName, String password) {
        String SOAPRequestXML = "<?xml version=\"1.0\" encoding=\"GB2312\" ?>";
        HttpGet httpGet = null;
        String userencoded = null;
        String pwdencoded = null;
        try {
            // Both credentials go through ThreeDes.encryptMode with the same two fixed arguments
            // used throughout this class, then through encodeHex, so the server must decrypt them
            // with matching values.
            userencoded = ThreeDes.encodeHex(ThreeDes
                    .encryptMode("12345678",
                            "YOUR_3DES_KEY_24_CHARS__",
                            userName));
            pwdencoded = ThreeDes.encodeHex(ThreeDes
                    .encryptMode("12345678",
                            "YOUR_3DES_KEY_24_CHARS__",
                            password));
            // Login uses the partly encoded JSON from getEncodeLoginParams, so only the JSON
            // punctuation is escaped and the hex credentials appear as they are.
            httpGet = new HttpGet(new URI(
                    ClientModel.getInstance().getConfigServerIp()
                            + ":" + ClientModel.getInstance().getConfigServerPort()
                            + "/src/mailInterFace.php?data="
                            + getEncodeLoginParams("androidLogin",
                            userencoded, pwdencoded, "GB2312")));
            // the query carries the credentials, so only the path is logged
            Log.i("ServerRequestHelper",
                    "bbbbbbbbbbbbbbbbbbbbbbbbbbbbbbbb" + httpGet.getURI().getPath());
            StringEntity reqEntity = new StringEntity(SOAPRequestXML, "gb2312");
            reqEntity.setContentType("text/xml");
            httpGet.setHeader("Content-Type", "application/soap+xml;charset=gb2312");
        } catch (UnsupportedEncodingException e) {
            // On either exception the error is logged and the method returns whatever httpGet
            // holds, which is null if the URI was never built.
            Log.i(TagString + ":UnsupportedEncodingException", e.toString());
            e.printStackTrace();
        } catch (URISyntaxException e) {
            Log.i(TagString + ":URISyntaxException", e.toString());
            e.printStackTrace();
        }
        return httpGet;
    }

    @Override
    public HttpGet userLogoutRequest(String userName, String password) {
        String SOAPRequestXML = "<?xml version=\"1.0\" encoding=\"GB2312\" ?>";
        HttpGet httpGet = null;
        String userencoded = null;
        String pwdencoded = null;
        try {
            userencoded = ThreeDes.encodeHex(ThreeDes
                    .encryptMode("12345678",
                            "YOUR_3DES_KEY_24_CHARS__",
                            userName));
            pwdencoded = ThreeDes.encodeHex(ThreeDes
                    .encryptMode("12345678",
                            "YOUR_3DES_KEY_24_CHARS__",
                            password));
            httpGet = new HttpGet(new URI(
                    "http://" + ClientModel.getInstance().getConfigServerIp()
                            + ":" + ClientModel.getInstance().getConfigServerPort()
                            + "/src/mailInterFace.php?data="
                            + (URLEncoder.encode(getLoginParams(
                            "androidLogout", userencoded, pwdencoded),
                            "GB2312"))));
            // Logs only the path, not the query with the credentials.
            Log.i("ServerRequestHelper", "uri:" + httpGet.getURI().getPath());
            StringEntity reqEntity = new StringEntity(SOAPRequestXML, "gb2312");
            reqEntity.setContentType("text/xml");
            httpGet.setHeader("Content-Type", "application/soap+xml;charset=gb2312");
        } catch (UnsupportedEncodingException e) {
            Log.i(TagString + ":UnsupportedEncodingException", e.toString());
            e.printStackTrace();
        } catch (URISyntaxException e) {
            Log.i(TagString + ":URISyntaxException", e.toString());
            e.printStackTrace();
        }
        return httpGet;
    }

    @Override
    public HttpGet loadBalanceRequest(String uri) {
        HttpGet httpGet = null;
        try {
            // Uses the caller's URI unchanged. A malformed URI is logged, and the method returns
            // null.
            httpGet = new HttpGet(new URI(uri));
            Log.i("loadBalance", "" + httpGet.getURI());
            StringEntity reqEntity = new StringEntity("", "gb2312");
            reqEntity.setContentType("text/xml");
            httpGet.setHeader("Content-Type", "application/soap+xml;charset=gb2312");
        } catch (UnsupportedEncodingException e) {
            Log.i(TagString + ":UnsupportedEncodingException", e.toString());
            e.printStackTrace();
        } catch (URISyntaxException e) {
            Log.i(TagString + ":URISyntaxException", e.toString());
            e.printStackTrace();
        }
        return httpGet;
    }

    @Override
    public HttpGet linkerRequest(String userName, String password) {
        HttpGet httpGet = null;
        String userencoded = null;
        String pwdencoded = null;
        try {
            userencoded = ThreeDes.encodeHex(ThreeDes
                    .encryptMode("12345678",
                            "YOUR_3DES_KEY_24_CHARS__",
                            userName));
            pwdencoded = ThreeDes.encodeHex(ThreeDes
                    .encryptMode("12345678",
                            "YOUR_3DES_KEY_24_CHARS__",
                            password));
            // Sends command phoneToTxl with the linker parameters, which add the current user
            // type.
            httpGet = new HttpGet(
                    new URI(
                            ClientModel.getInstance().getConfigServerIp()
                                    + ":" + ClientModel.getInstance().getConfigServerPort()
                                    + "/src/mailInterFace.php?data="
                                    + getEncodeLinkerParams(
                                    "phoneToTxl", userencoded,
                                    pwdencoded, "GB2312")));
            Log.i("ServerRequestHelper", "" + httpGet.getURI().getPath());
        } catch (Exception e) {
            Log.i(TagString, e.toString());
            e.printStackTrace();
        }
        return httpGet;
    }

    @Override
    public HttpGet homeRequest(String userName, String password) {
        HttpGet httpGet = null;
        String userencoded = null;
        String pwdencoded = null;
        try {
            userencoded = ThreeDes.encodeHex(ThreeDes
                    .encryptMode("12345678",
                            "YOUR_3DES_KEY_24_CHARS__",
                            userName));
            pwdencoded = ThreeDes.encodeHex(ThreeDes
                    .encryptMode("12345678",
                            "YOUR_3DES_KEY_24_CHARS__",
                            password));
            // Uses the same encoding as linkerRequest, including the user type, but with command
            // androidIndex.
            httpGet = new HttpGet(
                    new URI(
                            ClientModel.getInstance().getConfigServerIp()
                                    + ":" + ClientModel.getInstance().getConfigServerPort()
                                    + "/src/mailInterFace.php?data="
                                    + (getEncodeLinkerParams(
                                    "androidIndex", userencoded,
                                    pwdencoded, "GB2312"))));

            Log.i("ServerRequestHelper", "" + httpGet.getURI().getPath());
        } catch (Exception e) {
            Log.i(TagString, e.toString());
            e.printStackTrace();
        }
        return httpGet;
    }

    @Override
    public HttpGet areaBycodeRequest(String uri) {
        HttpGet httpGet = null;
        try {
            // Uses the caller's URI unchanged. A malformed URI is logged, and the method returns
            // null.
            httpGet = new HttpGet(new URI(uri));
            Log.i("areaBycodeRequest", "" + httpGet.getURI());
            StringEntity reqEntity = new StringEntity("", "gb2312");
            reqEntity.setContentType("text/xml");
            httpGet.setHeader("Content-Type", "application/soap+xml;charset=gb2312");
        } catch (UnsupportedEncodingException e) {
            Log.i(TagString + ":UnsupportedEncodingException", e.toString());
            e.printStackTrace();
        } catch (URISyntaxException e) {
            Log.i(TagString + ":URISyntaxException", e.toString());
            e.printStackTrace();
        }
        return httpGet;
    }

}
