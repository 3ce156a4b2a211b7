/*
 * Checked exception that the getInstance methods of NotifyOperationImpl and
 * ServerRequestHelperImpl throw when called before init.
 */
package com.renlavik.edu.exception;

/**
 * 没有初始化
 */
public class UninitializedException extends Exception {
    private static final long serialVersionUID = -7794372139609696999L;

}
