/*
 * Declares a lookup from a label ID to its display text, plus the full label list as an array.
 */
package com.renlavik.edu.business;

/**
 * ID和name的映射表
 *
 * 应用程序中使用的字符串是对应的ID，实际显示的字符串通过此表查出。
 */
public interface LableMap {
    /**
     * 根据ID返回显示的字符串
     */
    public String getLable(String ID);

    public String[] getLableList();
}
