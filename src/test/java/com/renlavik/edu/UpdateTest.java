/*
 * Checks the in-app update flow. An update request sent with the app's own version makes the
 * application start AutoUpdateActivity. That screen's dialog then either downloads the package and
 * hands it to the installer, or closes the screen. offeredUpdate sends the request and builds the
 * started screen, and press clicks a button of the newest alert dialog and idles the main looper
 * so its listener has run.
 */
package com.renlavik.edu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

public class UpdateTest extends AppTestBase {
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Every update request in these tests goes to this host, so it is set before each test.
		ClientModel.getInstance().setConfigServerIp("http://hz.mailhost.example");
	}

	private AutoUpdateActivity offeredUpdate() {
		// The installed version code is sent, and the reply must offer an update. The next
		// activity started from the application context therefore has to be the update screen.
		ClientModel.getInstance().getUpdateOp().autoUpdateReq(ClientModel.getAppVersionCode(app), "android", "edu");
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(AutoUpdateActivity.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(AutoUpdateActivity.class, started).setup().get();
	}

	private static void press(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void newerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
		AutoUpdateActivity update = offeredUpdate();
		press(DialogInterface.BUTTON_POSITIVE);
		settle();
		File apk = new File(Environment.getExternalStorageDirectory(), "yjt.apk");
		// The saved file in the external storage root must match stubs/yjt.apk byte for byte; that
		// path is read relative to the working directory.
		assertArrayEquals(Files.readAllBytes(Path.of("stubs/yjt.apk")), Files.readAllBytes(apk.toPath()));
		// The update screen starts the installer with an ACTION_VIEW intent that is typed as an
		// Android package and points at the saved file.
		Intent install = shadowOf(update).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Uri.fromFile(apk), install.getData());
	}

	@Test
	public void laterClosesTheUpdateScreen() {
		AutoUpdateActivity update = offeredUpdate();
		press(DialogInterface.BUTTON_NEGATIVE);
		// The negative button only finishes the update screen.
		assertTrue(update.isFinishing());
	}

	@Test
	public void sameVersionOffersNothing() {
		// For version 2 the reply offers nothing, so no activity is started.
		ClientModel.getInstance().getUpdateOp().autoUpdateReq("2", "android", "edu");
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
