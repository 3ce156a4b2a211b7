/*
 * Read-only holder for update status strings: server ip and port, user name, client type, portal,
 * software version, result and detail. Nothing in this class assigns the fields, so a freshly
 * constructed instance returns null from every getter.
 */
package com.renlavik.edu.business;

public class UpdateSoftStatus {
    private String ip;
    private String port;
    private String username;
    private String clientType;
    private String portal;
    private String softver;
    private String result;
    private String detail;

    public String getIp() {
        return ip;
    }

    public String getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getClientType() {
        return clientType;
    }

    public String getPortal() {
        return portal;
    }

    public String getSoftver() {
        return softver;
    }

    public String getResult() {
        return result;
    }

    public String getDetail() {
        return detail;
    }
}
