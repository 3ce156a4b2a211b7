/*
 * Holds the client's login state: a LoginStatusType, the session ID, login and logout times, and
 * profile fields such as real name, area, business and user type. The user name, password and area
 * code getters do not return stored state; each reads the current value from the ClientModel
 * singleton, caches it in its field and returns it. All other fields are protected and have no
 * setters here, so subclasses or classes in this package fill them.
 */
package com.renlavik.edu.business;

import com.renlavik.edu.ClientModel;

import java.util.Date;

public class UserLoginStatus {
    public enum LoginStatusType {
        UNLOGGED, // 未登录
        LOGGED_ERROR, // 登录出错
        LOGGED_IN, // 已经登录
        LOGGED_OUT // 已经注销登录
    }

    protected LoginStatusType logginStatus;
    protected String currentUserName;
    protected String currentUserPass;
    protected String areaCode;
    /**
     * These two start as empty strings, so reading them before they are filled yields "" rather
     * than null.
     */
    protected String userId = "";
    protected String serverId = "";
    protected String realname;
    protected String areaname;
    protected String business_id;
    protected String business_name;
    protected String user_type;
    protected String user_type_name;

    protected Date loggedInTime; // 登录时间
    protected Date loggedOutTime; // 注销时间
    protected String currentSessionId; // 当前登陆的sessionId

    public String getCurrentUserName() {
        currentUserName = ClientModel.getInstance().getUserName();
        return currentUserName;
    }

    public String getCurrentUserPass() {
        currentUserPass = ClientModel.getInstance().getUserpwd();
        return currentUserPass;
    }

    public String getAreaCode() {
        areaCode = ClientModel.getInstance().getAreaCode();
        return areaCode;
    }

    public String getCurrentSessionId() {
        return currentSessionId;
    }

    public LoginStatusType getLogginStatus() {
        return logginStatus;
    }

    public Date getLoggedInTime() {
        return loggedInTime;
    }

    public Date getLoggedOutTime() {
        return loggedOutTime;
    }

    public String getUserId() {
        return userId;
    }

    public String getServerId() {
        return serverId;
    }

    public String getRealname() {
        return realname;
    }

    public String getAreaname() {
        return areaname;
    }

    public String getBusiness_id() {
        return business_id;
    }

    public String getBusiness_name() {
        return business_name;
    }

    public String getUser_type() {
        return user_type;
    }

    public String getUser_type_name() {
        return user_type_name;
    }
}
