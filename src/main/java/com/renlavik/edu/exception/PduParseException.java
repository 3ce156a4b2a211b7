/*
 * Checked exception with no message or cause, declared by UserOperation.loginServer.
 */
package com.renlavik.edu.exception;

public class PduParseException extends Exception {
    private static final long serialVersionUID = 1L;

}
