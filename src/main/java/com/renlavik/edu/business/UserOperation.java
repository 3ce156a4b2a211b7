/*
 * Declares user account operations: prompts and saved name and password, the save-password option,
 * parsing a login reply from an input stream into a ServerResponse (which may throw
 * PduParseException), and recording login failure, success and logout with their times into the
 * UserLoginStatus it exposes.
 */
package com.renlavik.edu.business;

import com.renlavik.edu.exception.PduParseException;

import java.io.InputStream;
import java.util.Date;

public interface UserOperation {
    public String[] getUserNamePrompt();

    public String getSavedPass();

    public boolean isPassSaved();

    public void changeSavePassOption(boolean isSavePass);

    public String getSavedUserName();

    public ServerResponse loginServer(InputStream input)
            throws PduParseException;

    public UserLoginStatus getLoginStatus();

    public void loggedInFail(String userName, String password, String areaCode, String sessionId, Date date);

    public void loggedInSucc(String userName, String password, String areaCode, String sessionId, Date date);

    public void loggedOut(Date date);
}
