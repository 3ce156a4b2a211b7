/*
 * Mutable holder that implements MessageDetail. update replaces title, date, link and type
 * together in one call. The fields are package-private, and nothing here assigns id, so getId
 * returns 0 unless code in this package sets it.
 */
package com.renlavik.edu.business;

import java.util.Date;

public class MessageStatus implements MessageDetail {
    Date date;
    int id;
    String link;
    String title;
    MessageDetail.MessageType type;

    public String getTitle() {
        return title;
    }

    public Date getDate() {
        return date;
    }

    public String getLink() {
        return link;
    }

    public MessageDetail.MessageType getType() {
        return type;
    }

    public void update(String title, Date date, String link, MessageDetail.MessageType type) {
        this.title = title;
        this.date = date;
        this.link = link;
        this.type = type;
    }

    public int getId() {
        return id;
    }
}
