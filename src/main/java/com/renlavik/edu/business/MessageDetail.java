/*
 * Declares one message's read and update contract: ID, title, date, link and its NOTIFICATION or
 * BROADCAST kind. MessageStatus implements it as a plain holder, and NotifyOperationImpl
 * implements it for the latest mail alert.
 */
package com.renlavik.edu.business;

import java.util.Date;

/**
 * 特指一条消息的内容
 */
public interface MessageDetail {
    /**
     * 返回值消息的ID，用于区分是否是同一条消息
     *
     * @return 消息的ID
     */
    public int getId();

    /**
     * 返回一条消息的标题
     *
     * @return 返回一条消息的标题
     */
    public String getTitle();

    /**
     * 返回消息的类型:通知或广播
     *
     * @return 通知或广播
     */
    public MessageType getType();

    /**
     * 更新一条消息
     */
    public void update(String title, Date date, String link, MessageType type);

    /**
     * 返回一条消息的发布或者接收时间
     *
     * @return 返回一条消息的发布或者接收时间
     */
    public Date getDate();

    /**
     * 返回这一个消息的连接
     *
     * @return 这一个消息的连接
     */
    public String getLink();

    /**
     * 用于一般消息的分类
     */
    public static enum MessageType {
        NOTIFICATION, // 通知类型消息
        BROADCAST // 广播消息
    }
}
