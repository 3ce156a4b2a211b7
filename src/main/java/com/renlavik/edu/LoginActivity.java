/*
 * Drives the login screen: it fills the account and password fields from another app's intent
 * extras or from saved client settings, checks that a server is set, and runs the login request
 * off the UI thread with a progress dialog showing. Before logging in, the background task can
 * pick the mail server by area code or through a balancing service. The listener then branches on
 * the server's result id: it opens the mail view and starts the notification service on success,
 * or fetches an area list so the user can pick a registration area. The activity, the tasks and
 * the dialogs share the clientModel singleton, the areaCode field and the static ClientModel
 * flags, so the order of these steps decides which server and area code a login uses.
 */
package com.renlavik.edu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renlavik.edu.business.LableMap;
import com.renlavik.edu.business.ServerRequestHelper;
import com.renlavik.edu.business.ServerResponse;
import com.renlavik.edu.business.UserLoginStatus;
import com.renlavik.edu.business.UserOperation;
import com.renlavik.edu.exception.PduParseException;
import com.renlavik.edu.task.BasicCommTask;
import com.renlavik.edu.task.TaskListener;
import com.renlavik.edu.task.TaskParams;
import com.renlavik.edu.task.TaskResult;
import com.renlavik.edu.utils.JsonHelper;
import com.renlavik.edu.utils.Tools;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to shared preference changes so that turning auto-login back on lets the next onResume
 * try one more automatic login.
 */
public class LoginActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {
	private static final String LOG_TAG = "app.Login";
	private static final int LOGIN_PROGRESSDIALOG_ID = 0;
	private static final int LOGOUT_PROGRESSDIALOG_ID = 1;

	private ClientModel clientModel;
	private UserOperation userOp;
	private ServerRequestHelper serverOp;

	/**
	 * Kept so the cancel listeners and onDestroy can cancel a request that is still running; each
	 * new login or logout replaces the reference.
	 */
	private LoginTask loginTask;
	private LogoutTask logoutTask;
	/**
	 * Set inside onCreateDialog, which showDialog calls, so excuteLogin can change the message
	 * just after showDialog returns.
	 */
	private ProgressDialog progressDialog;

	private EditText etUsername;
	private static String keyset;
	private EditText etPassword;
	private Dialog aboutDialog;

	/**
	 * Makes auto-login run at most once per activity instance; onSharedPreferenceChanged clears it
	 * again.
	 */
	private boolean isResumed = false;

	/**
	 * Extras from the launching intent; onResume puts them back into the fields while
	 * ClientModel.otherAppFlag is still set.
	 */
	String intentUsername = null;
	String intentPassword = null;
	String intentAreaCode = null;

	CheckBox cbSavePass;

	/**
	 * Area code sent with a successful login and saved on finish; it comes from the intent, the
	 * saved login status, the balancing reply or an area button.
	 */
	private String areaCode;

	/**
	 * Filled by BrianAreaTask and read by buildMyDialog, so it must be set before that dialog is
	 * built.
	 */
	JSONArray balanceList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		clientModel = ClientModel.getInstance();
		userOp = ClientModel.getInstance().getUserOp();
		serverOp = ClientModel.getInstance().getServerRequestHelper();
		setContentView(R.layout.login);

		// Credentials may be handed over by another app
		Intent intent = getIntent();
		intentUsername = intent.getStringExtra("username");
		intentAreaCode = intent.getStringExtra("areaCode");
		intentPassword = intent.getStringExtra("password");

		etUsername = (EditText) this.findViewById(R.id.login_editText1);
		etPassword = (EditText) this.findViewById(R.id.login_editText2);
		this.areaCode = "";
		// Both username and password must be present to count as a hand-off from another app; the
		// area code may still be null here.
		if (this.intentUsername != null && this.intentPassword != null) {
			ClientModel.otherAppFlag = true;
			etUsername.setText(intentUsername);
			etPassword.setText(intentPassword);
			this.areaCode = this.intentAreaCode;
		}
		else {
			ClientModel.otherAppFlag = false;
			// Otherwise the fields start from the last login status, and the password only if
			// saving it is turned on.
			etUsername.setText(userOp.getLoginStatus().getCurrentUserName());
			if (userOp.isPassSaved()) {
				etPassword.setText(userOp.getLoginStatus().getCurrentUserPass());
			}
			this.areaCode = userOp.getLoginStatus().getAreaCode();
		}

		Button login_button = (Button) this.findViewById(R.id.login_button1);
		login_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Empty fields stop the click with a toast, and no request is sent.
				if (etUsername.getText().toString().length() == 0 || etPassword.getText().toString().length() == 0) {
					Toast.makeText(getApplicationContext(), "请输入账号和密码", Toast.LENGTH_SHORT).show();
					return;
				}
				// A null or empty server address or port also blocks the login, because the
				// request is built from these settings.
				if (clientModel.getConfigServerPort() == null || clientModel.getConfigServerIp() == null
						|| clientModel.getConfigServerIp().equals("") || clientModel.getConfigServerPort().equals("")) {
					Toast.makeText(getApplicationContext(), "请输入服务器地址和端口", Toast.LENGTH_SHORT).show();
					return;
				}
				excuteLogin("正在处理请求...");
			}
		});

		cbSavePass = ((CheckBox) this.findViewById(R.id.login_checkBox1));
		cbSavePass.setChecked(userOp.isPassSaved());
		cbSavePass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Unchecking clears the stored password straight away, not only on the next
				// finish.
				if (!isChecked) {
					clientModel.setUserpwd("");
				}
				clientModel.setIsSavePass(isChecked);
			}
		});
		aboutDialog = new Dialog(this, R.style.FullHeightDialog);
		aboutDialog.setContentView(R.layout.about);

		// Unregistered in finish, so the listener lives only as long as this screen.
		PreferenceManager.getDefaultSharedPreferences(getBaseContext())
				.registerOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Shows the login progress dialog first, because progressDialog only exists after
	 * onCreateDialog has run; the task's listener later removes the dialog.
	 */
	protected void excuteLogin(String message) {
		showDialog(LOGIN_PROGRESSDIALOG_ID);
		progressDialog.setMessage(message);

		loginTask = new LoginTask();
		loginTask.setListener(new LoginTaskListener());
		// Runs with no parameters; each call builds a new task, because an AsyncTask runs only
		// once.
		loginTask.execute(new TaskParams[0]);
	}

	/**
	 * Same pattern as login, but with the logout dialog id and its own task and listener.
	 */
	protected void excuteLogout() {
		showDialog(LOGOUT_PROGRESSDIALOG_ID);

		logoutTask = new LogoutTask();
		logoutTask.setListener(new LogoutTaskListener());
		logoutTask.execute(new TaskParams[0]);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Values from clientModel override what onCreate set, so changes made in the settings
		// screen show up on return.
		cbSavePass.setChecked(this.userOp.isPassSaved());
		etUsername.setText(clientModel.getUserName());

		if (this.userOp.isPassSaved()) {
			etPassword.setText(clientModel.getUserpwd());
		}
		else {
			// When saving is off, the stored password is wiped each time the screen resumes.
			clientModel.setUserpwd("");
			etPassword.setText("");

		}

		// A hand-off from another app wins over saved values until the login listener clears the
		// flag.
		if (ClientModel.otherAppFlag) {
			etUsername.setText(this.intentUsername);
			etPassword.setText(this.intentPassword);
		}

		// Auto-login runs only on the first qualifying resume; isResumed is set even when the
		// fields are empty and only a toast appears.
		if (!this.isResumed && clientModel.isAutoLogin()) {
			if (etUsername.getText().toString().length() == 0 || etPassword.getText().toString().length() == 0) {
				Toast.makeText(getApplicationContext(), "请输入账号和密码", Toast.LENGTH_SHORT).show();
			}
			else {
				excuteLogin("正在自动登录...");
			}
			this.isResumed = true;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case LOGIN_PROGRESSDIALOG_ID:
			// Drops any cached dialog for this id, so every showDialog call builds a new
			// ProgressDialog and stores it in progressDialog.
			removeDialog(LOGIN_PROGRESSDIALOG_ID);
			// The dialog is indeterminate and cancelable; cancelling it stops the running login
			// task and removes the dialog.
			progressDialog = ProgressDialog.show(this, "用户登录", "正在处理请求...", true, true,
					new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							cancelLoginTask();
							removeDialog(LOGIN_PROGRESSDIALOG_ID);
						}
					});
			return progressDialog;

		case LOGOUT_PROGRESSDIALOG_ID:
			removeDialog(LOGOUT_PROGRESSDIALOG_ID);
			progressDialog = ProgressDialog.show(this, "用户登出", "正在处理请求...", true, true,
					new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							cancelLogoutTask();
							removeDialog(LOGOUT_PROGRESSDIALOG_ID);
						}
					});
			return progressDialog;

		default:
			return null;
		}
	}

	@Override
	protected void onDestroy() {
		// Only the login task is cancelled here; a running logout task is left alone.
		NotifyService.clearNotifycations();
		cancelLoginTask();
		super.onDestroy();
	}

	void cancelLoginTask() {
		if (loginTask != null && loginTask.getStatus() != AsyncTask.Status.FINISHED) {
			loginTask.cancel(true);
		}
	}

	void cancelLogoutTask() {
		if (logoutTask != null && logoutTask.getStatus() != AsyncTask.Status.FINISHED) {
			logoutTask.cancel(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Item ids match those added in onCreateOptionsMenu: 1 is settings, 3 is about and 4 is
		// exit.
		switch (item.getItemId()) {
		case 1:
			// Launch the settings activity
			startActivity(new Intent(getBaseContext(), EditPreferencesActivity.class));
			return true;
		case 2:
			return true;
		case 3:
			showAbout();
			return true;
		case 4:
			// Exit logs out first when a user is logged in; the logout listener then calls finish
			// itself.
			if (userOp.getLoginStatus().getLogginStatus().equals(UserLoginStatus.LoginStatusType.LOGGED_IN)) {
				excuteLogout();
			}
			else {
				finish();
			}
			return true;
		default:
			return false;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuItem settingsItem = menu.add(0, 1, 0, R.string.menu_preferences);
		settingsItem.setIcon(R.drawable.ic_menu_preference);
		settingsItem.setAlphabeticShortcut('p');

		MenuItem aboutItem = menu.add(0, 3, 0, R.string.menu_about);
		aboutItem.setIcon(R.drawable.ic_menu_status);
		aboutItem.setAlphabeticShortcut('a');

		MenuItem exitItem = menu.add(0, 4, 0, R.string.menu_exit);
		exitItem.setIcon(R.drawable.ic_menu_exit);
		exitItem.setAlphabeticShortcut('x');
		return true;
	}

	@Override
	public void finish() {
		super.finish();
		PreferenceManager.getDefaultSharedPreferences(getBaseContext()).unregisterOnSharedPreferenceChangeListener(this);

		clientModel.setUserName(etUsername.getText().toString().trim());
		// The password is stored as the user password only when saving is on, but it is always
		// passed to setEmailPWD.
		if (clientModel.isSavePass()) {
			clientModel.setUserpwd(etPassword.getText().toString().trim());
		}
		clientModel.setAreaCode(this.areaCode);
		clientModel.setEmailPWD(etPassword.getText().toString().trim());

		// If the other package checked by isInstalledOldVersion is present, the uninstall screen
		// opens after this one closes.
		if (isInstalledOldVersion()) {
			Intent uninstallIntent = new Intent(LoginActivity.this, UninstallActivity.class);
			startActivity(uninstallIntent);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// The class check keeps this back-key handling out of subclasses.
		if (getClass().equals(LoginActivity.class)) {// 确保只有Login画面并是该画面处理
			// While logged in, Back logs out instead of closing; in every other case the default
			// handling runs.
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& userOp.getLoginStatus().getLogginStatus().equals(UserLoginStatus.LoginStatusType.LOGGED_IN)) {
				excuteLogout();
				ret = true;
			}
		}
		if (!ret) {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	/**
	 * The keys put in infoMap match the ones AboutLableMap gives labels for.
	 */
	protected void showAbout() {
		Map<String, String> infoMap = new HashMap<String, String>();
		infoMap.put("versionName", ClientModel.getAppVersionName(this));
		infoMap.put("versionCode", ClientModel.getAppVersionCode(this));

		TextView tvAppLable = ((TextView) aboutDialog.findViewById(R.id.textView1));
		tvAppLable.setText(R.string.app_title);
		TableLayout infoTable = ((TableLayout) aboutDialog.findViewById(R.id.info_table));
		// The table is cleared first so repeated opens of the dialog don't stack rows.
		infoTable.removeAllViewsInLayout();
		Tools.MakeTableLayout(getApplicationContext(), Tools.TableType.ABOUT, infoMap, infoTable);
		aboutDialog.show();
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	/**
	 * Gives the labels for the about table; the map is static, so every new instance refills the
	 * same shared entries from the given context.
	 */
	public static class AboutLableMap implements LableMap {
		private static Map<String, String> lableMap = new HashMap<String, String>();
		private static String[] lableList = new String[] { "versionName", "versionCode" };

		public AboutLableMap(Context context) {
			lableMap.put("versionName", context.getString(R.string.about_version));
			lableMap.put("versionCode", context.getString(R.string.about_version_code));
		}

		public String getLable(String key) {
			return lableMap.get(key);
		}

		public String[] getLableList() {
			return lableList;
		}

	}

	/**
	 * Runs on the background thread that BasicCommTask provides; the server picks below run
	 * synchronously before the login request.
	 */
	class LoginTask extends BasicCommTask {
		@Override
		protected TaskResult _doInBackground(TaskParams... params) throws ClientProtocolException, IOException,
				PduParseException, UnsupportedEncodingException {

			// An area code from another app selects the server directly
			if (ClientModel.otherAppFlag) {
				// An area code from the hand-off selects the server, and load balancing is
				// switched off so it can't override that pick.
				if (LoginActivity.this.intentAreaCode != null) {
					AreaByCodeTask areabyCodeTask = new AreaByCodeTask();
					areabyCodeTask.setAreaCode(intentAreaCode);
					// run catches its own exceptions, so a failed lookup does not stop the login;
					// the login then uses the server already configured.
					areabyCodeTask.run();
					ClientModel.loadBalanceFlag = false;
				}
			}

			// Load balancing runs only while the flag is still set; choosing an area button or a
			// hand-off area code clears it.
			if (ClientModel.loadBalanceFlag) {
				LoadBalanceTask myLoadBalance = new LoadBalanceTask();
				myLoadBalance.run();
			}

			// The credentials are trimmed here, but the listener stores the untrimmed field text.
			httpPost = serverOp.userLoginRequest(etUsername.getText().toString().trim(), etPassword.getText()
					.toString().trim());
			response = httpClient.execute(httpPost, localContext);
			StatusLine statusLine = response.getStatusLine();
			entity = response.getEntity();
			// Cancellation is checked only after the request returns, so a cancelled login still
			// waits for its response.
			if (isCancelled()) {
				return TaskResult.CANCELLED;
			}

			if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
				Log.v(LOG_TAG, "login not OK: " + statusLine);
				return TaskResult.FAILURE;
			}
			else {
				if (entity != null) {
					pduStream = entity.getContent();
					// Any non-null body counts as SUCCESS; the listener decides what the server's
					// result id means.
					serverResponse = userOp.loginServer(pduStream);

					return TaskResult.SUCCESS;
				}
			}

			return TaskResult.FAILURE;
		}
	}
	

	class LoginTaskListener implements TaskListener {

		public String getName() {
			return "Login";
		}

		public void onPreExecute(BasicCommTask task) {
		}

		/**
		 * Runs on the UI thread. A FAILURE or CANCELLED result skips straight to the cleanup at
		 * the end.
		 */
		public void onPostExecute(BasicCommTask task, TaskResult result) {
			if (result == TaskResult.SUCCESS) {
				ServerResponse serverResponse = task.getServerResponse();
				HttpResponse response = task.getHttpResponse();
				if (serverResponse != null) {
					try {

						// Result id 0 starts the area-list fetch, 1 means logged in, and any other
						// id shows the server's message.
						switch (serverResponse.getResultId()) {
						case 0:
							// Account unknown on this server: let the user pick the registration area
							BrianAreaTask myBrianAreaTask = new BrianAreaTask();
							myBrianAreaTask.setListener(new BrianAreaListener());
							myBrianAreaTask.execute(new TaskParams[0]);
							break;

						case 1:
							// 登录成功跳
							String sessionStr = response.getLastHeader("Set-Cookie").getValue();
							userOp.loggedInSucc(etUsername.getText().toString(), etPassword.getText().toString(),
									areaCode, sessionStr.substring(sessionStr
											.indexOf("JSESSIONID=")
											+ "JSESSIONID=".length(), sessionStr.indexOf(';')),
									new Date());
							// The mail view opens and the notification service starts only after
							// loggedInSucc has recorded the session.
							Intent ntActivity = new Intent(LoginActivity.this, MailWebviewActivity.class);
							startActivity(ntActivity);
						
							Intent serviceIntent = new Intent(LoginActivity.this, NotifyService.class);
							serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startService(serviceIntent);

							// 记住密码
							clientModel.setUserName(etUsername.getText().toString());
							if (clientModel.isSavePass()) {
								clientModel.setUserpwd(etPassword.getText().toString());
							}
							clientModel.setAreaCode(areaCode);
							clientModel.setEmailPWD(etPassword.getText().toString());
							Log.v(LOG_TAG, "用户登录成功，" + userOp.getLoginStatus().getCurrentUserName() + ","
									+ userOp.getLoginStatus().getAreaCode() + ","
									+ userOp.getLoginStatus().getLoggedInTime());
							break;

						default:
							Toast.makeText(getApplicationContext(), "用户登录未成功：" + serverResponse.getResultMessage(),
									Toast.LENGTH_SHORT).show();
							Log.v(LOG_TAG, "用户登录未成功，" + serverResponse.getResultMessage());
						}

					}
					catch (Exception e) {
						Toast.makeText(getApplicationContext(), "服务器数据错误", Toast.LENGTH_LONG).show();
						e.printStackTrace();
					}
				}
			}

			// A cancelled task's dialog was already removed by the cancel listener.
			if (!task.isCancelled()) {
				removeDialog(LOGIN_PROGRESSDIALOG_ID);
			}
			// Cleared after every attempt, so later resumes use the saved values instead of the
			// intent extras.
			ClientModel.otherAppFlag = false;

		}

		public void onProgressUpdate(BasicCommTask task, Object param) {
		}

		public void onCancelled(BasicCommTask task) {
		}

	}

	/**
	 * Sends no request and returns SUCCESS; the local logout happens in LogoutTaskListener.
	 */
	class LogoutTask extends BasicCommTask {
		@Override
		protected TaskResult _doInBackground(TaskParams... params) throws ClientProtocolException, IOException,
				PduParseException {

			return TaskResult.SUCCESS;
		}
	}

	class LogoutTaskListener implements TaskListener {

		public String getName() {
			return "logout";
		}

		public void onPreExecute(BasicCommTask task) {
		}

		public void onPostExecute(BasicCommTask task, TaskResult result) {
			if (result == TaskResult.SUCCESS) {
				// Records the logout time in the login status before the toast and the log message
				// read it.
				userOp.loggedOut(new Date());
				Toast.makeText(LoginActivity.this, "用户已登出", Toast.LENGTH_SHORT).show();
				Log.v(LOG_TAG, "用户已登出，" + userOp.getLoginStatus().getCurrentUserName() + ","
						+ userOp.getLoginStatus().getLoggedOutTime());
			}

			// Unless cancelled, the screen closes after logout, and finish saves the field values.
			if (!task.isCancelled()) {
				removeDialog(LOGOUT_PROGRESSDIALOG_ID);
				finish();
			}

		}

		public void onProgressUpdate(BasicCommTask task, Object param) {
		}

		public void onCancelled(BasicCommTask task) {
		}

	}

	/**
	 * Only turning auto-login on re-arms it; turning it off leaves isResumed as it is.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key.equals("config_auto_login")) {
			if (sharedPreferences.getBoolean(key, false)) {
				this.isResumed = false;
			}
		}
	}

	/**
	 * Fetches the list of registration areas into balanceList for buildMyDialog to show.
	 */
	class BrianAreaTask extends BasicCommTask {
		@Override
		protected TaskResult _doInBackground(TaskParams... params) throws ClientProtocolException, IOException,
				PduParseException, UnsupportedEncodingException {

			httpPost = serverOp.loadBalanceRequest("http://mail-area.example/get_area_list.php");
			response = httpClient.execute(httpPost, localContext);

			StatusLine statusLine = response.getStatusLine();
			entity = response.getEntity();
			if (isCancelled()) {
				return TaskResult.CANCELLED;
			}
			if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
				Log.v(LOG_TAG, "login not OK: " + statusLine);
				// A non-200 status returns FAILURE rather than AREASREQUESTFAIL; the listener
				// treats both the same way.
				return TaskResult.FAILURE;
			}
			else {
				if (entity != null) {
					String balanceAddr = EntityUtils.toString(entity);

					balanceList = JsonHelper.parse_get_area_list_rsp(balanceAddr);
					return TaskResult.AREASREQUESTSUCCESS;
				}
			}

			return TaskResult.AREASREQUESTFAIL;
		}
	}

	class BrianAreaListener implements TaskListener {
		private TaskResult result = null;

		public TaskResult getResult() {
			return result;
		}

		public String getName() {
			return "brianArea";
		}

		public void onPreExecute(BasicCommTask task) {
		}

		/**
		 * Runs on the UI thread, so building and showing the dialog is allowed here; nothing is
		 * shown unless the list fetch succeeded.
		 */
		public void onPostExecute(BasicCommTask task, TaskResult resultParm) {
			result = resultParm;
			if (result == TaskResult.AREASREQUESTSUCCESS) {
				buildMyDialog(null, null, null).show();
				Log.v(LOG_TAG, "areas brianed");
			}

			if (!task.isCancelled()) {
				// Marks the finished task as cancelled without interrupting it; the listener keeps
				// no reference to the task.
				task.cancel(false);
			}

		}

		public void onProgressUpdate(BasicCommTask task, Object param) {
		}

		public void onCancelled(BasicCommTask task) {
		}
	}

	/**
	 * Each null argument falls back to a built-in default: the message, the title, or the single
	 * button that only closes the dialog.
	 */
	public Dialog buildMyDialog(String title, String msg, String button) {
		String rstStr = "账号或密码不存在,请选择账号注册地!";
		String rstTitle = "友情提示";
		String rstBtn = "退出";
		if (msg != null) {
			rstStr = msg;
		}

		if (title != null) {
			rstTitle = title;
		}

		if (button != null) {
			rstBtn = button;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(rstTitle);
		// The user can't dismiss the dialog with Back; it closes through the button or an area
		// choice.
		builder.setCancelable(false);
		ScrollView scrollView = new ScrollView(this);
		builder.setView(scrollView);
		// The dialog is created before the scroll view is filled; the rows added below still show,
		// because the dialog holds the same view.
		final Dialog myDialog = builder.setPositiveButton(rstBtn, new DialogInterface.OnClickListener() {
			public final void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

			}
		}).create();

		LinearLayout linearLayoutObject = new LinearLayout(this);
		linearLayoutObject.setPadding(20, 10, 20, 25);
		linearLayoutObject.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		linearLayoutObject.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(linearLayoutObject);

		TextView messageTextView = new TextView(this);
		messageTextView.setPadding(2, 0, 2, 25);
		messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
		messageTextView.setLinkTextColor(Color.GREEN);
		messageTextView.setTextColor(Color.WHITE);
		messageTextView.setTextSize(18);

		messageTextView.setText(rstStr);
		linearLayoutObject.addView(messageTextView);
		// One button per area; choosing one switches the mail server
		final int len = balanceList.length();
		for (int i = 0; i < len; i++) {
			try {
				// Each entry needs "areaName" for the label and, when clicked, "mail_url" and
				// "areaCode".
				final JSONObject area = (JSONObject) balanceList.get(i);
				Button areaButton = new Button(this);
				areaButton.setHeight(50);
				areaButton.setText(area.getString("areaName"));
				areaButton.setTextColor(Color.BLACK);
				areaButton.setTextSize(16);

				areaButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							String serverDNS = area.getString("mail_url");
							clientModel.setConfigServerIp(serverDNS);
							// Choosing an area changes the server and area code and switches off
							// load balancing, so the next login goes straight to that server; a
							// login is not started here.
							areaCode = area.getString("areaCode");
							ClientModel.loadBalanceFlag = false;
						}
						catch (JSONException e) {
							e.printStackTrace();
						}

						myDialog.dismiss();
					}
				});

				linearLayoutObject.addView(areaButton);
				// The layout params exist only after addView, so the width is set after the button
				// is added.
				areaButton.getLayoutParams().width = ViewGroup.LayoutParams.FILL_PARENT;
				areaButton.setLayoutParams(areaButton.getLayoutParams());

			}
			catch (JSONException e) {
				e.printStackTrace();
				// A bad entry stops the loop, but the buttons built before it stay in the dialog.
				break;
			}

		}
		return myDialog;
	}

	/**
	 * A plain helper that runs synchronously on the caller's thread; LoginTask calls it from its
	 * background work.
	 */
	class AreaByCodeTask {
		/**
		 * This field shadows the activity's areaCode, so setting it does not change the area code
		 * sent with the login.
		 */
		private String areaCode = null;

		public void setAreaCode(String areacode) {
			areaCode = areacode;
		}

		/**
		 * Failures are only logged; the outcome shows as the server IP being changed or left as it
		 * was.
		 */
		public void run() {
			try {
				TaskResult areaResult = this._doInBackground();
				if (areaResult == TaskResult.AREABYCODESUCCESS) {
					Log.i("AREABYCODESUCCESS", "AREABYCODESUCCESS");
				}
				else {
					Log.i("AREABYCODEFAIL", "AREABYCODEFAIL");
				}
			}
			catch (ClientProtocolException e) {
				e.printStackTrace();
			}
			catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			catch (PduParseException e) {
				e.printStackTrace();
			}

		}

		protected TaskResult _doInBackground(TaskParams... params) throws ClientProtocolException, IOException,
				PduParseException, UnsupportedEncodingException {
			// Uses its own client and context, not the fields of the enclosing task.
			HttpClient httpClient = ClientModel.getInstance().getServerRequestHelper().prepareHttpClient();
			HttpContext localContext = new BasicHttpContext();
			HttpResponse response;
			HttpEntity entity;
			HttpUriRequest httpPost = null;
			StatusLine statusLine;
			httpPost = serverOp.areaBycodeRequest("http://mail-area.example/get_url_by_code.php?areaCode=" + areaCode);
			response = httpClient.execute(httpPost, localContext);
			statusLine = response.getStatusLine();
			entity = response.getEntity();
			if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
				Log.v(LOG_TAG, "login not OK: " + statusLine);
				return TaskResult.FAILURE;
			}
			else {
				if (entity != null) {

					String areaAddr = EntityUtils.toString(entity);
					JSONObject myAddressJSON;
					try {
						myAddressJSON = JsonHelper.parse_get_url_by_code_rsp(areaAddr);
						// On success the server address is set both in serverDNS and as the
						// configured server IP, which the login request then uses.
						clientModel.serverDNS = myAddressJSON.getString("mail_url");
						clientModel.setConfigServerIp(clientModel.serverDNS);
						return TaskResult.AREABYCODESUCCESS;
					}
					catch (JSONException e) {
						e.printStackTrace();
					}

				}
				// A null body or a JSON error gives AREABYCODEFAIL, while a non-200 status gives
				// FAILURE.
				return TaskResult.AREABYCODEFAIL;
			}
		}
	}

	/**
	 * Asks the balancing service which server and area to use; like AreaByCodeTask, it runs
	 * synchronously and only logs failures.
	 */
	class LoadBalanceTask {
		public void run() {
			try {
				TaskResult areaResult = this._doInBackground();
				if (areaResult == TaskResult.LOADBBALANCESUCCESS) {
					Log.i("AREASREQUESTSUCCESS", "AREASREQUESTSUCCESS");
				}
				else {
					Log.i("AREASREQUESTFAILER", "AREASREQUESTFAILER");
				}

			}
			catch (ClientProtocolException e) {
				e.printStackTrace();
			}
			catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			catch (PduParseException e) {
				e.printStackTrace();
			}
		}

		protected TaskResult _doInBackground(TaskParams... params) throws ClientProtocolException, IOException,
				PduParseException, UnsupportedEncodingException {
			HttpClient httpClient = ClientModel.getInstance().getServerRequestHelper().prepareHttpClient();
			HttpContext localContext = new BasicHttpContext();

			HttpResponse response;
			HttpEntity entity;
			HttpUriRequest httpPost = null;
			StatusLine statusLine;

			httpPost = serverOp.loadBalanceRequest("http://mail-area.example/phone_mail_balance.php");
			response = httpClient.execute(httpPost, localContext);
			statusLine = response.getStatusLine();
			entity = response.getEntity();
			if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
				Log.v(LOG_TAG, "login not OK: " + statusLine);
				return TaskResult.FAILURE;
			}
			else {
				if (entity != null) {

					String balanceAddr = EntityUtils.toString(entity);

					JSONObject myAddressJSON;
					try {
						myAddressJSON = JsonHelper.parse_phone_mail_balance_rsp(balanceAddr);
						// The server address and the activity's areaCode are overwritten before
						// the result check, so a reply whose result is not "1" still changes them.
						clientModel.serverDNS = myAddressJSON.getString("url");
						clientModel.setConfigServerIp(clientModel.serverDNS);
						areaCode = myAddressJSON.getString("areaCode");
						// Only a result of exactly "1" counts as success; any other value, or a
						// missing key caught below, gives LOADBBALANCEFAIL.
						if (myAddressJSON.getString("result").equals("1")) {

							return TaskResult.LOADBBALANCESUCCESS;
						}
						else {

							return TaskResult.LOADBBALANCEFAIL;
						}

					}
					catch (JSONException e) {
						e.printStackTrace();
					}

				}
				return TaskResult.LOADBBALANCEFAIL;
			}

		}
	}

	/**
	 * Returns true only when the package manager finds the package named in the call; a lookup
	 * that throws NameNotFoundException gives false.
	 */
	public boolean isInstalledOldVersion() {
		boolean isInstalled = false;
		PackageInfo packageInfo = null;
		try {
			packageInfo = getPackageManager().getPackageInfo("com.renlavik.eedu", 0);
		}
		catch (PackageManager.NameNotFoundException e) {
			packageInfo = null;
			e.printStackTrace();
		}
		if (packageInfo == null) {
			isInstalled = false;
		}
		else {
			isInstalled = true;
		}

		return isInstalled;
	}
}
