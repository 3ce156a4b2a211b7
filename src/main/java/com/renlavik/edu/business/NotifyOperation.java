/*
 * Declares access to the email notify status and the call that posts the notification.
 */
package com.renlavik.edu.business;

import com.renlavik.edu.EmailNotifyStatus;

public interface NotifyOperation {
    public EmailNotifyStatus getEmailNotifyStatus();

    public void messageNofify();
}
