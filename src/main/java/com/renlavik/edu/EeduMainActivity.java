/*
 * Main screen: a list of messages plus an options menu for preferences, about and exit. On
 * creation it starts NotifyService and also binds to it, shows a progress dialog, and runs
 * MessageListTask. That task fetches the sample list from ClientModel and installs it as the list
 * adapter before removing the dialog. A static handler shows a toast for network errors using the
 * static context set in onCreate. The about dialog is built once and refilled with version info
 * each time it is opened.
 */
package com.renlavik.edu;

import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renlavik.edu.business.LableMap;
import com.renlavik.edu.business.MessageList;
import com.renlavik.edu.business.NotifyOperation;
import com.renlavik.edu.utils.Tools;

import java.util.HashMap;
import java.util.Map;

public class EeduMainActivity extends ListActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	protected MessageListTask currentTask;
	protected static final int PROGRESSDIALOG_ID = 0;
	protected ProgressDialog progressDialog;
	private Dialog aboutDialog;
	private NotifyOperation notifyOperation;
	/**
	 * Static so the static myHandler can reach a Context; it holds whichever instance of this
	 * activity was created last.
	 */
	static Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EeduMainActivity.context = this;
		this.aboutDialog = new Dialog(this, R.style.FullHeightDialog);
		this.aboutDialog.setContentView(R.layout.about);
		// The matching unregister happens in finish(), not in onDestroy.
		PreferenceManager.getDefaultSharedPreferences(getBaseContext())
				.registerOnSharedPreferenceChangeListener(this);

		// 启动通知服务
		startService(new Intent(this, NotifyService.class));

		// Displays the dialog that MessageListTask.onPostExecute later removes.
		showDialog(PROGRESSDIALOG_ID);
		currentTask = new MessageListTask();
		currentTask.execute();
		bindService(new Intent(this, NotifyService.class), serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		unbindService(serviceConnection);
		super.onDestroy();
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName paramComponentName,
				IBinder paramIBinder) {
			// The service's onBind must return a binder that also implements NotifyOperation, or
			// this cast throws ClassCastException.
			notifyOperation = (NotifyOperation) paramIBinder;
			// 获取服务对象时的操作
			notifyOperation.messageNofify();
		}

		@Override
		public void onServiceDisconnected(ComponentName paramComponentName) {
			notifyOperation = null;
		}
	};

	@Override
	protected Dialog onCreateDialog(int dialogid) {
		Dialog progressDialog = null;
		switch (dialogid) {
		case PROGRESSDIALOG_ID:
			removeDialog(PROGRESSDIALOG_ID);
			this.progressDialog = ProgressDialog.show(this, "网络请求", "正在处理请求...",
					true, true, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							removeDialog(PROGRESSDIALOG_ID);
						}
					});
			progressDialog = this.progressDialog;
			break;
		}
		return progressDialog;
	}

	/**
	 * Only what == NETLINKEXCEPTION (0) is handled; other codes fall through to the base handler.
	 */
	protected static Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ClientModel.NETLINKEXCEPTION:
				Toast toast = Toast.makeText(context, "网络链路异常", 400);
				toast.show();
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Intent it = new Intent(Intent.ACTION_VIEW);
		it.setClass(EeduMainActivity.this, MailWebviewActivity.class);
		startActivity(it);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// These ids match the ones given to menu.add in onCreateOptionsMenu.
		case 1:
			this.startActivity(new Intent(EeduMainActivity.this
					.getBaseContext(), EditPreferencesActivity.class));
			return true;
		// The status item is consumed without doing anything.
		case 2:
			return true;
		case 3:
			this.showAbout();
			return true;
		case 4:
			this.finish();
			return true;
		default:
			return false;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuItem preferences = menu.add(0, 1, 0, R.string.menu_preferences);
		preferences.setIcon(R.drawable.ic_menu_preference);
		preferences.setAlphabeticShortcut('p');
		MenuItem status = menu.add(0, 2, 0, R.string.menu_status);
		status.setIcon(R.drawable.ic_menu_status);
		status.setAlphabeticShortcut('s');
		MenuItem about = menu.add(0, 3, 0, R.string.menu_about);
		about.setIcon(R.drawable.ic_menu_status);
		about.setAlphabeticShortcut('a');
		MenuItem exit = menu.add(0, 4, 0, R.string.menu_exit);
		exit.setIcon(R.drawable.ic_menu_exit);
		exit.setAlphabeticShortcut('x');
		return true;
	}

	@Override
	public void finish() {
		super.finish();
		PreferenceManager.getDefaultSharedPreferences(getBaseContext())
				.unregisterOnSharedPreferenceChangeListener(this);
		// Ends the whole process, including NotifyService since it runs in this process, so
		// exiting from the menu also stops notifications.
		System.exit(0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		if (key.equals("preference_auto_login")) {
			sharedPreferences.getBoolean(key, false);
		}
	}

	class MessageListTask extends AsyncTask<Void, Void, String> {

		MessageList messagelist;

		@Override
		protected String doInBackground(Void... params) {

			// Only the MessageList wrapper is fetched here; its getList() runs on the UI thread in
			// onPostExecute.
			messagelist = ClientModel.getInstance().fetchSampleList();
			return "OK";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			EeduMainActivity.this.setListAdapter(new DeviceArrayAdapter(
					EeduMainActivity.this, R.layout.messagelist, messagelist
							.getList()));
			// The adapter is set even when the task was cancelled; only removing the dialog
			// depends on the task not being cancelled.
			if (!isCancelled()) {
				removeDialog(PROGRESSDIALOG_ID);
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	public static class AboutLableMap implements LableMap {

		/**
		 * Static, so every instance shares one map and each constructor overwrites the same two
		 * entries with strings from its context.
		 */
		private static Map<String, String> lableMap = new HashMap<String, String>();

		/**
		 * Keys match those put into infoMap by showAbout, which ties each label to its value; the
		 * array itself is returned, not a copy.
		 */
		private static String[] lableList = { "versionName", "versionCode" };

		public AboutLableMap(Context context) {
			lableMap.put("versionName",
					context.getString(R.string.about_version));
			lableMap.put("versionCode",
					context.getString(R.string.about_version_code));
		}

		@Override
		public String getLable(String name) {
			return lableMap.get(name);
		}

		@Override
		public String[] getLableList() {
			return lableList;
		}

	}

	/**
	 * 显示关于对话框
	 */
	protected void showAbout() {
		Map<String, String> infoMap = new HashMap<String, String>();
		infoMap.put("versionName", ClientModel.getAppVersionName(this));
		infoMap.put("versionCode", ClientModel.getAppVersionCode(this));
		TextView textv = (TextView) aboutDialog.findViewById(R.id.textView1);
		textv.setText(R.string.app_name);
		TableLayout tl = (TableLayout) aboutDialog.findViewById(R.id.info_table);
		// aboutDialog is created once and reused, so rows from any earlier showing are cleared
		// before the table is filled again.
		tl.removeAllViewsInLayout();
		Tools.MakeTableLayout(getApplicationContext(), Tools.TableType.ABOUT,
				infoMap, tl);
		aboutDialog.show();
	}
}
