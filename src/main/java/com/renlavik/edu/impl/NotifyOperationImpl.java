/*
 * Singleton that serves as the email notify status, as a MessageDetail for the latest mail, and as
 * the poster of the Android notification for that mail. init must store the application context
 * before getInstance is called; otherwise getInstance throws. messageNofify reads the inherited
 * status type, sender, title and unread count. getEmailNotifyStatus returns the singleton itself,
 * so that status, the notification and getDate/getLink all read the same inherited fields.
 */
package com.renlavik.edu.impl;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.renlavik.edu.ClientModel;
import com.renlavik.edu.EmailNotifyStatus;
import com.renlavik.edu.MailWebviewActivity;
import com.renlavik.edu.NotifyService;
import com.renlavik.edu.R;
import com.renlavik.edu.business.MessageDetail;
import com.renlavik.edu.business.NotifyOperation;
import com.renlavik.edu.exception.UninitializedException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class NotifyOperationImpl extends EmailNotifyStatus implements NotifyOperation, MessageDetail {
    private static NotifyOperationImpl instance;
    private Context appContext;

    /**
     * Reads the field without locking, so init must have completed first.
     */
    public static NotifyOperationImpl getInstance() throws UninitializedException {
        if (instance == null)
            throw new UninitializedException();
        return instance;
    }

    /**
     * Synchronized so that concurrent first calls create only one instance. Later calls keep the
     * first context and ignore their argument.
     */
    public static synchronized void init(Context appContext) {
        if (instance == null) {
            instance = new NotifyOperationImpl();
            instance.appContext = appContext;
        }
    }

    @SuppressWarnings("deprecation")
    public void messageNofify() {
        // Any status other than REQUIRED_NOTIFY posts nothing.
        if (notifyStatusType != EmialNotifyStatusType.REQUIRED_NOTIFY) {
            return;
        }
        Intent intent = new Intent(appContext, MailWebviewActivity.class);
        intent.putExtra("POLLURIFLAG", true);
        // Required because the activity is started from an application context rather than from an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Vibrates only when the configured notify type is exactly "vibrate"; any other value,
        // null included, plays the default sound. With request code 0 and FLAG_UPDATE_CURRENT, one
        // pending intent is reused and its extras are replaced. The fixed NOTIFICATION_ID makes
        // each new alert replace the previous one instead of stacking. Auto-cancel removes the
        // alert once it is tapped.
        Notification notification = new Notification.Builder(appContext)
                .setSmallIcon(R.drawable.icon)
                .setTicker("新邮件：" + title)
                .setContentTitle(sender + "：" + title)
                .setContentText("未读邮件" + unReadNum + "封")
                .setDefaults("vibrate".equals(ClientModel.getInstance().getNotifyType())
                        ? Notification.DEFAULT_VIBRATE : Notification.DEFAULT_SOUND)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(appContext, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT))
                .getNotification();
        ((NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(NotifyService.NOTIFICATION_ID, notification);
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
        // Parses the inherited latesttime with the pattern yyyy-MM-dd HH:mm:ss in the default time
        // zone. A new formatter is made on every call, so no SimpleDateFormat instance is shared
        // between threads.
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        Date tempDate=null;
        try {
             tempDate = dateFormat.parse(latesttime);
        } catch (ParseException e) {
            // A value that does not match the pattern is printed and null is returned.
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
