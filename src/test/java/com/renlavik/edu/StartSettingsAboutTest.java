/*
 * Drives the login screen, its settings menu and its about dialog under Robolectric and checks
 * them against the shared ClientModel singleton. Each test builds a LoginActivity through setup(),
 * which runs its lifecycle up to a visible screen, and then reads views, toasts or dialogs. The
 * settings test opens preference dialogs with clickPreference and closes them with press; both
 * idle the main looper so posted dialog work has run before any assertion. Values saved through
 * the screens are read back from the model, so these tests pass only if the model sees what the
 * preference screens store.
 */
package com.renlavik.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@SuppressWarnings("deprecation")
public class StartSettingsAboutTest extends AppTestBase {
	private ClientModel model;

	@Before
	public void setUp() throws Exception {
		// The model is a process-wide singleton, so tests set its values directly instead of going
		// through a screen.
		model = ClientModel.getInstance();
	}

	/**
	 * The cast to TextView also covers EditText fields, which extend it.
	 */
	private static String text(int id, LoginActivity activity) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void freshInstallShowsEmptyFormAndAsksForCredentials() {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("", text(R.id.login_editText1, activity));
		assertEquals("", text(R.id.login_editText2, activity));
		// With nothing saved, the screen shows a toast asking for account and password.
		assertEquals("请输入账号和密码", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void savedAccountAndPasswordFillTheForm() {
		model.setUserName("zhang");
		model.setUserpwd("secret");
		model.setIsSavePass(true);
		// commit writes synchronously, so this value and the setters above are in place before
		// setup() builds the activity. Auto login is set off here, so the saved values can show in
		// the form.
		model.getPrefs().edit().putBoolean("config_auto_login", false).commit();
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("zhang", text(R.id.login_editText1, activity));
		assertEquals("secret", text(R.id.login_editText2, activity));
		assertTrue(((android.widget.CheckBox) activity.findViewById(R.id.login_checkBox1)).isChecked());
		// Null means no toast was shown during this test, unlike the fresh-install case.
		assertEquals(null, ShadowToast.getTextOfLatestToast());
	}

	private static AlertDialog clickPreference(PreferenceActivity settings, String key) {
		ListView list = settings.getListView();
		int position = 0;
		// The comparison is by identity, so the adapter must hold the very object that
		// findPreference returns. The position found is the row to tap.
		while (list.getAdapter().getItem(position) != settings.findPreference(key)) {
			position++;
		}
		// A null view is enough for the list's item-click path. Idling the looper afterwards lets
		// the dialog finish showing before getLatestDialog reads it.
		list.performItemClick(null, position, position);
		ShadowLooper.idleMainLooper();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void press(AlertDialog dialog, int which) {
		// Idling after the click runs the button's listener and the dismissal before the caller
		// checks saved values.
		dialog.getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void settingsMenuOpensPreferencesThatTheModelReads() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Menu item 1 opens the settings. The started intent is only recorded, not launched, so
		// the test builds the screen from that intent itself.
		shadowOf(login).clickMenuItem(1);
		Intent started = shadowOf(login).getNextStartedActivity();
		assertEquals(EditPreferencesActivity.class.getName(), started.getComponent().getClassName());
		EditPreferencesActivity settings = Robolectric.buildActivity(EditPreferencesActivity.class, started).setup()
				.get();
		// 80 is the port the model reports before anything is saved.
		assertEquals("80", model.getConfigServerPort());

		EditTextPreference port = (EditTextPreference) settings.findPreference("config_pic_server_port");
		AlertDialog dialog = clickPreference(settings, "config_pic_server_port");
		// The text goes into the preference's own EditText while its dialog is open. Only the
		// positive button saves it, after which the model returns 8080.
		port.getEditText().setText("8080");
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("8080", model.getConfigServerPort());

		model.setUserpwd("old");
		// The password preference uses its own dialog layout, prefilled with the model's current
		// password.
		dialog = clickPreference(settings, "config_userpwd");
		EditText pwd = (EditText) dialog.findViewById(R.id.editTextpwd);
		assertEquals("old", pwd.getText().toString());
		pwd.setText("typed");
		// Negative discards the typed text, so the model still holds "old". The dialog is then
		// opened again because the first one was dismissed.
		press(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("old", model.getUserpwd());
		dialog = clickPreference(settings, "config_userpwd");
		pwd = (EditText) dialog.findViewById(R.id.editTextpwd);
		pwd.setText("new");
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("new", model.getUserpwd());
	}

	@Test
	public void aboutMenuShowsVersionTable() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Menu item 3 shows the about dialog in place instead of starting an activity.
		shadowOf(login).clickMenuItem(3);
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertEquals(login.getString(R.string.app_title), ((TextView) about.findViewById(R.id.textView1)).getText());
		TableLayout table = (TableLayout) about.findViewById(R.id.info_table);
		// There are exactly two rows: version name 1.0 and version code 1.
		assertEquals(2, table.getChildCount());
		assertRow(table, 0, "版本名称", "1.0");
		assertRow(table, 1, "版本号", "1");
	}

	/**
	 * The label is in the row's first cell and the value is in its second.
	 */
	private static void assertRow(TableLayout table, int index, String label, String value) {
		TableRow row = (TableRow) table.getChildAt(index);
		assertEquals(label, ((TextView) row.getChildAt(0)).getText().toString());
		assertEquals(value, ((TextView) row.getChildAt(1)).getText().toString());
	}
}
