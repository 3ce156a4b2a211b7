/*
 * Checked exception that carries only a message string, passed through to Exception.
 */
package com.renlavik.edu.exception;

public class TaskParamsException extends Exception {
    private static final long serialVersionUID = -5115426187823839378L;

    public TaskParamsException(String string) {
        super(string);
    }
}
