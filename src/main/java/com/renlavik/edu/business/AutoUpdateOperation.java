/*
 * Declares the software update steps: an update request carrying version, client type and portal,
 * a file download by URL, and a callback with the result text and a success flag.
 */
package com.renlavik.edu.business;

public interface AutoUpdateOperation {
    public void autoUpdateReq(String softver, String clientType, String portal);

    public void downFile(String url);

    public void autoUpdated(String result, boolean requestSuucess);
}
