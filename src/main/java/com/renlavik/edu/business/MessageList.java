package com.renlavik.edu.business;

import java.util.List;

/**
 * 消息列表
 */
public interface MessageList {
    /**
     * 返回所有的消息列表
     *
     * @return 所有消息列表
     */
    public List<MessageStatus> getList();

    /**
     * 向列表中加入一条消息
     *
     * @param message 新的消息
     */
    public void appendMessage(MessageStatus message);

    /**
     * 按照名称进行检索
     *
     * @param Name 消息的名称
     * @return 按照名称检索的结果
     */
    public List<MessageStatus> searchByName(String Name);

    /**
     * 返回具体某一条消息
     *
     * @param ID 消息的ID
     * @return 返回ID对应的消息
     */
    public MessageStatus getMessage(int ID);

    /**
     * 删除一条消息
     *
     * @param ID 要删除的消息的ID
     */
    public void removeMsgById(int ID);
}
