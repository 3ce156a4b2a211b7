package com.renlavik.edu.impl;

import android.content.Context;

import com.renlavik.edu.EmailNotifyStatus;
import com.renlavik.edu.business.MessageDetail;
import com.renlavik.edu.business.NotifyOperation;
import com.renlavik.edu.exception.UninitializedException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class NotifyOperationImpl extends EmailNotifyStatus implements NotifyOperation, MessageDetail {
    private static NotifyOperationImpl instance;
    private Context appContext;

    public static NotifyOperationImpl getInstance() throws UninitializedException {
        if (instance == null)
            throw new UninitializedException();
        return instance;
    }

    public static synchronized void init(Context appContext) {
        if (instance == null) {
            instance = new NotifyOperationImpl();
            instance.appContext = appContext;
        }
    }

    public void messageNofify() {

    }

    public Context getAppContext() {
        return appContext;
    }

    @Override
    public EmailNotifyStatus getEmailNotifyStatus() {
        return this;
    }

    @Override
    public int getId() {
        return 0;
    }

    @Override
    public Date getDate() {
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd hh:mm:ss");
        Date tempDate=null;
        try {
             tempDate = dateFormat.parse(latesttime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return tempDate;
    }

    @Override
    public String getLink() {
        return mailUrl;
    }

    @Override
    public MessageType getType() {
        return null;
    }

    @Override
    public void update(String title, Date date, String link, MessageType type) {

    }
}
