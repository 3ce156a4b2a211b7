/*
 * Checks the mail web view that a successful login opens: its tabs, its back key and its logout.
 * It also checks the hand-over of credentials to a partner app, and the screen that offers to
 * remove an older package. Packages are faked through Robolectric's package manager shadow. Tab
 * pages are fetched straight from the test mail server so their content can be inspected.
 */
package com.renlavik.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.view.KeyEvent;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

public class MailViewTest extends AppTestBase {

	/**
	 * Registers a package with the given signatures; the signature test registers the same name
	 * twice and expects the later signatures to apply.
	 */
	private static void install(String packageName, Signature... signatures) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.signatures = signatures;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/** A stand-in login, then the mail view it opens. */
	private static MailWebviewActivity loggedInMailView() throws Exception {
		// Uses the account of the balanced area, so the login succeeds without the area dialog.
		String[] account = LoginTest.balancedAccount(true);
		LoginActivity login = LoginTest.login(account[1], account[2]);
		return Robolectric.buildActivity(MailWebviewActivity.class, shadowOf(login).getNextStartedActivity()).setup()
				.get();
	}

	private static String tab(MailWebviewActivity mail, int id) throws Exception {
		mail.findViewById(id).performClick();
		// The last URL loaded by the web view is opened again over the network so the page body
		// can be read.
		String url = shadowOf(mail.webView).getLastLoadedUrl();
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void homeAndContactsTabsCarryTheLoginCredentials() throws Exception {
		MailWebviewActivity mail = loggedInMailView();
		String mailUser = ClientModel.getInstance().getEmailName();
		String home = tab(mail, R.id.RadioButton0);
		// The home page must greet the logged-in mailbox user, and the contacts page must not show
		// that name.
		assertTrue(home, home.contains("收件箱 " + mailUser));
		String contacts = tab(mail, R.id.RadioButton1);
		assertTrue(contacts, contacts.contains("通讯录"));
		assertFalse(contacts, contacts.contains(mailUser));
	}

	@Test
	public void otherAppTabHandsOverCredentialsOnlyWhenInstalledWithOurSignature() throws Exception {
		MailWebviewActivity mail = loggedInMailView();
		mail.findViewById(R.id.RadioButton2).performClick();
		// While the partner package is missing, nothing starts.
		assertNull(shadowOf(mail).getNextStartedActivity());

		// Gives our own package a signature so it can be compared with the partner's.
		Signature ours = new Signature("0a0b0c");
		shadowOf(mail.getPackageManager()).getInternalMutablePackageInfo(mail.getPackageName()).signatures =
				new Signature[] { ours };
		install("com.bbt", new Signature("0d0e0f"));
		mail.findViewById(R.id.RadioButton2).performClick();
		// A partner with a different signature also gets nothing.
		assertNull(shadowOf(mail).getNextStartedActivity());

		install("com.bbt", ours);
		mail.findViewById(R.id.RadioButton2).performClick();
		Intent started = shadowOf(mail).getNextStartedActivity();
		// With matching signatures, the partner's login screen opens carrying the model's user
		// name, password and area code.
		assertEquals("com.bbt.activity.LoginActivity", started.getComponent().getClassName());
		ClientModel model = ClientModel.getInstance();
		assertEquals(model.getUserName(), started.getStringExtra("username"));
		assertEquals(model.getUserpwd(), started.getStringExtra("password"));
		assertEquals(model.getAreaCode(), started.getStringExtra("areaCode"));
	}

	@Test
	public void logoutTabClosesTheViewWhenItsPageHasLoaded() throws Exception {
		MailWebviewActivity mail = loggedInMailView();
		mail.findViewById(R.id.RadioButton3).performClick();
		ShadowWebView web = shadowOf(mail.webView);
		String url = web.getLastLoadedUrl();
		assertTrue(url, url.endsWith("/src/webmail_android_logout.php"));
		// The view stays open until the logout page reports that it has finished loading.
		assertFalse(mail.isFinishing());
		web.getWebViewClient().onPageFinished(mail.webView, url);
		assertTrue(mail.isFinishing());
	}

	@Test
	public void backKeyGoesBackInTheWebHistory() throws Exception {
		MailWebviewActivity mail = loggedInMailView();
		// With history available, the back key goes back one page instead of closing the view.
		shadowOf(mail.webView).setCanGoBack(true);
		assertTrue(mail.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, shadowOf(mail.webView).getGoBackInvocations());
		assertFalse(mail.isFinishing());
	}

	@Test
	public void leavingTheLoginScreenOffersToRemoveTheOldVersion() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Menu item 4 leads nowhere while the older package is absent.
		shadowOf(login).clickMenuItem(4);
		assertNull(shadowOf(login).getNextStartedActivity());

		install("com.renlavik.eedu");
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		shadowOf(login).clickMenuItem(4);
		Intent started = shadowOf(login).getNextStartedActivity();
		assertEquals(UninstallActivity.class.getName(), started.getComponent().getClassName());

		UninstallActivity uninstall = Robolectric.buildActivity(UninstallActivity.class, started).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The confirm label sits on the negative button, and that button starts the package
		// removal.
		assertEquals("确定", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling the main looper runs whatever the click posted before the started activity is
		// read.
		ShadowLooper.idleMainLooper();
		Intent delete = shadowOf(uninstall).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		assertEquals("package:com.renlavik.eedu", delete.getDataString());

		// A fresh screen is built for the second case; its positive button only closes the screen.
		uninstall = Robolectric.buildActivity(UninstallActivity.class, started).setup().get();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(uninstall.isFinishing());
	}

	@Test
	public void withoutTheOldVersionTheRemovalScreenShowsNoDialog() {
		Robolectric.buildActivity(UninstallActivity.class).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
