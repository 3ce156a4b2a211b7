/*
 * Polls the mail server on a background timer for the newest unread mail, and raises a
 * notification when that mail is later than the last one seen. onStartCommand arms a single Timer
 * that polls at once and then every three minutes, and onDestroy cancels it. Each poll writes the
 * server's answer into the shared status object of ClientModel's notify operation. It also records
 * the newest time in ClientModel, so later polls notify only for strictly newer mail. The binder
 * and the static clear method reach that same ClientModel state, not fields of the service.
 */
package com.renlavik.edu;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.renlavik.edu.business.NotifyOperation;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 新邮件通知服务：定时向邮件服务器查询最新邮件
 */
public class NotifyService extends Service {
	private static final String LOG_TAG = "app.NotifyService";
	/** 新邮件通知的ID */
	public static final int NOTIFICATION_ID = 1;
	/** 查询间隔 */
	private static final long POLL_INTERVAL = 3 * 60 * 1000;

	private Timer timer;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Repeated start commands reuse the running timer, so polls never double up.
		if (timer == null) {
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					poll();
				}
			}, 0, POLL_INTERVAL);
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}

	/** 查询一次最新邮件，比上次更新时通知用户 */
	synchronized void poll() {
		// synchronized keeps the timer thread and direct callers from running two polls at once
		// against the shared status.
		ClientModel clientModel = ClientModel.getInstance();
		HttpClient httpClient = clientModel.getServerRequestHelper().prepareHttpClient();
		try {
			HttpResponse response = httpClient.execute(clientModel.getServerRequestHelper().newNotifyRequest());
			JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity()));
			EmailNotifyStatus status = clientModel.getNotifyOp().getEmailNotifyStatus();
			status.result = json.optString("result");
			// Fields are refreshed only on result "1"; any other result leaves the previous values
			// in place, and optString gives an empty string for a missing key.
			if (status.result.equals("1")) {
				status.unReadNum = json.optString("unReadNum");
				status.latesttime = json.optString("latesttime");
				status.title = json.optString("title");
				status.sender = json.optString("sender");
				status.mailUrl = json.optString("mailUrl");
				// Times are compared as strings, so "later" holds only while both values share one
				// fixed-width format.
				if (status.latesttime.compareTo(clientModel.getPreLastTime()) > 0) {
					status.notifyStatusType = EmailNotifyStatus.EmialNotifyStatusType.REQUIRED_NOTIFY;
					clientModel.setPreLastTime(status.latesttime);
					clientModel.getNotifyOp().messageNofify();
				}
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "poll failed", e);
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new NotifyBinder();
	}

	/** 绑定者通过NotifyOperation访问通知 */
	class NotifyBinder extends Binder implements NotifyOperation {
		@Override
		public EmailNotifyStatus getEmailNotifyStatus() {
			return ClientModel.getInstance().getNotifyOp().getEmailNotifyStatus();
		}

		@Override
		public void messageNofify() {
			ClientModel.getInstance().getNotifyOp().messageNofify();
		}
	}

	/** 清除新邮件通知 */
	public static void clearNotifycations() {
		NotificationManager manager = (NotificationManager) ClientModel.getInstance().getContext()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(NOTIFICATION_ID);
	}
}
