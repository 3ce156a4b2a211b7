package com.renlavik.edu;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 新邮件通知服务
 */
public class NotifyService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/** 清除新邮件通知 */
	public static void clearNotifycations() {
	}
}
