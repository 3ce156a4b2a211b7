/*
 * Exercises the new-mail notifications against the test mail server. Tests log in through
 * LoginActivity's launch extras and run NotifyService polls, either from its timer or by calling
 * poll directly. They then inspect the posted notification through the notification manager
 * shadow, including the mail view its intent opens and the main screen's message list.
 */
package com.renlavik.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.TextView;

import com.renlavik.edu.business.MessageDetail;
import com.renlavik.edu.business.UserLoginStatus.LoginStatusType;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

public class NotifyTest extends AppTestBase {
	private ShadowNotificationManager notifications;

	@Before
	public void setUp() throws Exception {
		notifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** zhangsan's newest mail in stubs/mailserver.txt is 期末考试安排 from lisi, sent at noon. */
	private static void loginZhangsan() throws Exception {
		Intent intent = new Intent().putExtra("username", "zhangsan").putExtra("password", "pass123")
				.putExtra("areaCode", "0571");
		// Credentials arrive as launch extras for the first area, so no balancer choice is
		// involved.
		Robolectric.buildActivity(LoginActivity.class, intent).setup();
		settle();
		assertEquals(LoginStatusType.LOGGED_IN, ClientModel.getInstance().getUserOp().getLoginStatus()
				.getLogginStatus());
	}

	@Test
	public void newMailIsNotifiedOnceAndOpensTheMail() throws Exception {
		loginZhangsan();
		// startCommand arms the timer, whose first poll runs at once on the timer's own thread;
		// settle does not wait for that thread, hence the timed loop.
		NotifyService service = Robolectric.buildService(NotifyService.class).create().startCommand(0, 1).get();
		long deadline = System.currentTimeMillis() + 30000;
		while (notifications.size() == 0 && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
		}
		// Exactly one notification is expected, its title joining sender and subject with a
		// full-width colon.
		assertEquals(1, notifications.size());
		Notification notification = notifications.getNotification(NotifyService.NOTIFICATION_ID);
		assertEquals("lisi：期末考试安排", notification.extras.getString(Notification.EXTRA_TITLE));
		// The notify operation also serves as the MessageDetail whose date must match the mail's
		// send time in the server data.
		Date sent = ((MessageDetail) ClientModel.getInstance().getNotifyOp()).getDate();
		assertEquals("2026-12-03 12:05:10", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(sent));
		// With no notify type in the preferences, sound is the expected default.
		assertEquals(Notification.DEFAULT_SOUND, notification.defaults);

		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MailWebviewActivity.class.getName(), open.getComponent().getClassName());
		MailWebviewActivity mail = Robolectric.buildActivity(MailWebviewActivity.class, open).setup().get();
		String url = shadowOf(mail.webView).getLastLoadedUrl();
		try (InputStream in = new URL(url).openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("期末考试安排"));
		}

		// After clearing, a second poll sees the newest time already recorded and posts nothing.
		NotifyService.clearNotifycations();
		assertEquals(0, notifications.size());
		service.poll();
		assertEquals(0, notifications.size());
		// Cancels the timer so polling stops with the test.
		service.onDestroy();
	}

	@Test
	public void unknownSessionPostsNothing() throws Exception {
		// No login has happened, so the server answers result "0". The service is created without
		// startCommand, so only this direct poll runs.
		ClientModel.getInstance().setConfigServerIp("http://hz.mailhost.example");
		Robolectric.buildService(NotifyService.class).create().get().poll();
		assertEquals("0", ClientModel.getInstance().getNotifyOp().getEmailNotifyStatus().getResult());
		assertEquals(0, notifications.size());
	}

	@Test
	public void messageListShowsSamplesAndBindsTheService() throws Exception {
		EmailNotifyStatus status = ClientModel.getInstance().getNotifyOp().getEmailNotifyStatus();
		status.title = "测试";
		// Presets a pending notice and the vibrate setting before the main screen binds the
		// service.
		status.notifyStatusType = EmailNotifyStatus.EmialNotifyStatusType.REQUIRED_NOTIFY;
		ClientModel.getInstance().getPrefs().edit().putString("config_notify_Type", "vibrate").commit();
		IBinder binder = Robolectric.buildService(NotifyService.class).create().get().onBind(null);
		// Routes the main screen's bindService to this binder.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), NotifyService.class), binder);

		EeduMainActivity main = Robolectric.buildActivity(EeduMainActivity.class).setup().get();
		settle();
		assertEquals(Notification.DEFAULT_VIBRATE, notifications.getNotification(NotifyService.NOTIFICATION_ID).defaults);
		assertEquals(NotifyService.class.getName(), shadowOf(main).getNextStartedService().getComponent()
				.getClassName());
		// Row 0 comes from the sample messages and shows the message title.
		TextView row = (TextView) main.getListAdapter().getView(0, null, main.getListView());
		assertEquals("消息一", row.getText().toString());
		// A click on that row opens the mail view.
		main.getListView().performItemClick(null, 0, 0);
		assertEquals(MailWebviewActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent()
				.getClassName());
	}
}
