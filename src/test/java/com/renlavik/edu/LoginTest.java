/*
 * Drives the login screen against the test mail server. Each test works through the real activity
 * and waits with settle for the background requests. It then checks the login status, the stored
 * preferences and the mail view and service started, or the area dialog shown on failure.
 * balancedAccount picks either the account living in the area the balancer names or the other
 * account, so tests reach both the direct path and the area-picking path.
 */
package com.renlavik.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.renlavik.edu.business.UserLoginStatus.LoginStatusType;
import com.renlavik.edu.business.UserOperation;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Each ACCOUNTS row holds area code, user name, password, mail host and area name, in that order;
 * index 3 builds URLs and index 4 matches the area button text.
 */
public class LoginTest extends AppTestBase {
	/** Accounts of stubs/mailserver.txt, by area code. */
	static final String[][] ACCOUNTS = { { "0571", "zhangsan", "pass123", "hz.mailhost.example", "杭州" },
			{ "0574", "lisi", "pass456", "nb.mailhost.example", "宁波" } };

	private ClientModel model;
	private UserOperation userOp;

	@Before
	public void setUp() throws Exception {
		model = ClientModel.getInstance();
		userOp = model.getUserOp();
	}

	/** The account row of the area the balancer hands next (the stand-in counts open sessions). */
	static String[] balancedAccount(boolean handed) throws Exception {
		try (InputStream in = new URL("http://mail-area.example/phone_mail_balance.php").openStream()) {
			String code = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("areaCode");
			// With code "0571", handed true gives true == true, so row 0, while handed false gives
			// row 1; with code "0574" the rows swap.
			return ACCOUNTS[(code.equals(ACCOUNTS[0][0]) == handed) ? 0 : 1];
		}
	}

	static LoginActivity login(String user, String password) throws Exception {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.login_editText1)).setText(user);
		((EditText) activity.findViewById(R.id.login_editText2)).setText(password);
		// settle waits for the login request started by the click.
		activity.findViewById(R.id.login_button1).performClick();
		settle();
		return activity;
	}

	private void assertLoggedInOn(LoginActivity activity, String[] account) {
		assertEquals(LoginStatusType.LOGGED_IN, userOp.getLoginStatus().getLogginStatus());
		// the stand-in names its JSESSIONID in the index URL too
		String sid = userOp.getLoginStatus().getCurrentSessionId();
		// Built from the account's mail host and the session id recorded by the login.
		String indexUrl = "http://" + account[3] + "/src/webmail_android_index.php?sid=" + sid;
		assertEquals(indexUrl, model.getEmailURI());
		// Started activities and started services are queued separately, so the mail view intent
		// and the service intent are each read once.
		Intent mailView = shadowOf(activity).getNextStartedActivity();
		assertEquals(MailWebviewActivity.class.getName(), mailView.getComponent().getClassName());
		MailWebviewActivity mail = Robolectric.buildActivity(MailWebviewActivity.class, mailView).setup().get();
		assertEquals(indexUrl, shadowOf(mail.webView).getLastLoadedUrl());
		assertEquals(account[1], model.getPrefs().getString("config_username", null));
		// The password is stored only when saving is on; otherwise an empty string is kept.
		assertEquals(model.isSavePass() ? account[2] : "", model.getPrefs().getString("config_userpwd", null));
		assertEquals(account[0], model.getPrefs().getString("config_areacode", null));
		Intent service = shadowOf(activity).getNextStartedService();
		assertEquals(NotifyService.class.getName(), service.getComponent().getClassName());
	}

	/**
	 * Depth-first walk that collects every Button in the view tree, including the dialog's own
	 * buttons, which is why the names are checked with containsAll.
	 */
	private static List<Button> areaButtons(View view, List<Button> found) {
		if (view instanceof Button) {
			found.add((Button) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				areaButtons(((ViewGroup) view).getChildAt(i), found);
			}
		}
		return found;
	}

	@Test
	public void goodLoginOpensTheMailViewOnTheBalancedArea() throws Exception {
		String[] account = balancedAccount(true);
		LoginActivity activity = login(account[1], account[2]);
		assertLoggedInOn(activity, account);
	}

	@Test
	public void accountOfTheOtherAreaPicksItsAreaThenLogsInThere() throws Exception {
		String[] account = balancedAccount(false);
		LoginActivity activity = login(account[1], account[2]);
		// The first attempt runs on the balanced area, where this account fails, so the area
		// dialog appears.
		assertFalse(LoginStatusType.LOGGED_IN.equals(userOp.getLoginStatus().getLogginStatus()));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		List<Button> buttons = areaButtons(dialog.getWindow().getDecorView(), new ArrayList<Button>());
		List<String> names = new ArrayList<String>();
		for (Button b : buttons) {
			names.add(b.getText().toString());
		}
		assertTrue(names.toString(), names.containsAll(List.of(ACCOUNTS[0][4], ACCOUNTS[1][4])));
		// Clicking the account's area closes the dialog and points the server address at that
		// area's host.
		buttons.get(names.indexOf(account[4])).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("http://" + account[3], model.getConfigServerIp());

		activity.findViewById(R.id.login_button1).performClick();
		settle();
		// The retry logs in on the chosen host, and the balancer flag must be cleared afterwards.
		assertFalse(ClientModel.loadBalanceFlag);
		assertLoggedInOn(activity, account);
	}

	@Test
	public void indentedLoginReplyIsRead() throws Exception {
		// Indented XML with an empty errmsg element, encoded in GB2312 and fed straight to
		// loginServer with no network.
		String reply = "<vcom>\n  <result>1</result>\n  <errmsg/>\n  <mailIndexUrl>http://hz.mailhost.example/i</mailIndexUrl>\n</vcom>\n";
		assertEquals(1, userOp.loginServer(new ByteArrayInputStream(reply.getBytes("GB2312"))).getResultId());
		assertEquals("http://hz.mailhost.example/i", model.getEmailURI());
	}

	@Test
	public void wrongPasswordAsksForTheArea() throws Exception {
		String[] account = balancedAccount(true);
		// A wrong password on the right area also ends at the area dialog and starts no activity.
		LoginActivity activity = login(account[1], "wrong");
		assertEquals(LoginStatusType.UNLOGGED, userOp.getLoginStatus().getLogginStatus());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void emptyPasswordSendsNoRequest() throws Exception {
		// With auto login off, only the click can try a login, and an empty password must stop at
		// the prompt toast without a dialog.
		model.getPrefs().edit().putBoolean("config_auto_login", false).commit();
		login("zhangsan", "");
		assertEquals("请输入账号和密码", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(LoginStatusType.UNLOGGED, userOp.getLoginStatus().getLogginStatus());
	}

	@Test
	public void credentialsHandedOverByAnotherAppLogInOnTheirArea() throws Exception {
		String[] account = ACCOUNTS[1];
		// The launch extras name the second area directly, so the balancer's choice does not
		// matter.
		Intent intent = new Intent().putExtra("username", account[1]).putExtra("password", account[2])
				.putExtra("areaCode", account[0]);
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		settle();
		assertLoggedInOn(activity, account);
	}

	@Test
	public void autoLoginOnFirstResume() throws Exception {
		String[] account = balancedAccount(true);
		// Saved credentials with saving switched on make the first resume log in by itself.
		model.setUserName(account[1]);
		model.setUserpwd(account[2]);
		model.setIsSavePass(true);
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		settle();
		assertLoggedInOn(activity, account);
	}

	@Test
	public void turningAutoLoginOnInSettingsReArmsIt() throws Exception {
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
		// The first resume finds no credentials and shows the prompt.
		assertEquals("请输入账号和密码", ShadowToast.getTextOfLatestToast());
		String[] account = balancedAccount(true);
		model.setUserName(account[1]);
		model.setUserpwd(account[2]);
		model.setIsSavePass(true);
		controller.pause().resume();
		settle();
		// Credentials saved after the first resume are not used on a later resume.
		assertEquals(LoginStatusType.UNLOGGED, userOp.getLoginStatus().getLogginStatus());
		// Writing false and then true makes the setting change to true whatever it held before,
		// which re-arms auto login for the next resume.
		model.getPrefs().edit().putBoolean("config_auto_login", false).commit();
		model.getPrefs().edit().putBoolean("config_auto_login", true).commit();
		controller.pause().resume();
		settle();
		assertLoggedInOn(controller.get(), account);
	}

	@Test
	public void rememberPasswordCheckboxKeepsOrClearsTheStoredPassword() {
		model.setUserpwd("secret");
		model.setIsSavePass(true);
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		CheckBox remember = (CheckBox) activity.findViewById(R.id.login_checkBox1);
		// Unchecking clears the stored password; checking again only turns saving back on.
		remember.performClick();
		assertFalse(model.isSavePass());
		assertEquals("", model.getUserpwd());
		remember.performClick();
		assertTrue(model.isSavePass());
	}

	@Test
	public void backKeyWhenLoggedInLogsOut() throws Exception {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Marks the session logged in directly, without a server round trip.
		userOp.loggedInSucc("zhangsan", "pass123", "0571", "sid", new Date());
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		// The logout runs in the background, so settle is needed before its status and toast are
		// checked.
		settle();
		assertEquals(LoginStatusType.LOGGED_OUT, userOp.getLoginStatus().getLogginStatus());
		assertNotNull(userOp.getLoginStatus().getLoggedOutTime());
		assertEquals("用户已登出", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}
}
