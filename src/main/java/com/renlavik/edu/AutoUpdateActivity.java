/*
 * Asks the user whether to install a new version, then downloads and installs it. Confirming runs
 * a DownloadTask on the address held in ClientModel's ipLocation, and declining finishes the
 * activity. The task shows a cancellable progress dialog before it starts and dismisses it
 * afterwards. It then calls update(), which hands the APK in external storage to the system
 * installer. The field pd always holds whichever progress dialog was built last, and both the task
 * and the handler close it.
 */
package com.renlavik.edu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.File;

public class AutoUpdateActivity extends Activity {
	private static final int DOWNLOAD_PROGRESSDIALOG_ID = 0;
	private static final int SETUP_PROGRESSDIALOG_ID = 1;

	/**
	 * Not read anywhere in this class.
	 */
	String newVerName = ""; // 最新版本的version_name
	int newVerCode = -1; // 最新版本的version_code
	ProgressDialog pd = null;
	/**
	 * File name under the external storage root that update() installs; it must match where the
	 * download writes the APK.
	 */
	String UPDATE_SERVERAPK = "yjt.apk";

	ClientModel clientModel = null;
	DownloadTask downloadTask = null;

	/**
	 * Runs on the thread that created the activity. Any message closes the current progress dialog
	 * and starts installation, so pd must be set before a message arrives.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			pd.cancel();
			update();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		clientModel = ClientModel.getInstance();
		setContentView(R.layout.main);
		// The prompt is shown on every creation without checking any version numbers first.
		doNewVersionUpdate();
	}

	/**
	 * 新版本更新
	 */
	public void doNewVersionUpdate() {
		StringBuffer sb = new StringBuffer();
		sb.append("优教通发布新版本了！");
		sb.append("是否立即更新？");
		Dialog dialog = new AlertDialog.Builder(this)
				.setTitle("软件更新")
				.setMessage(sb.toString())
				// 设置内容
				.setPositiveButton("更新",// 设置确定按钮
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// 点击"确定按钮"之后，开始下载
								downloadTask = new DownloadTask();
								// ipLocation is only set in memory by ClientModel.setIpLocation
								// and is never read from preferences, so it stays null unless
								// something has set it first.
								downloadTask.execute(clientModel.ipLocation);
							}
						})
				.setNegativeButton("暂不更新",// 设置取消按钮
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// 点击"取消"按钮之后退出程序
								finish();
							}
						}).create();// 创建

		// 显示对话框
		dialog.show();
	}

	/**
	 * 程序下载更新
	 */
	public void down() {
		// Posts an empty message from a background thread so that the install step runs through
		// the handler on the UI thread.
		new Thread() {
			@Override
			public void run() {
				Message message = handler.obtainMessage();
				handler.sendMessage(message);
			}
		}.start();
	}

	/**
	 * 安装
	 */
	public void update() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(
				Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
						UPDATE_SERVERAPK)),
				"application/vnd.android.package-archive");

		startActivity(intent);
	}

	@Override
	protected Dialog onCreateDialog(int dialogid) {
		Dialog progressDialog = null;

		switch (dialogid) {
		case DOWNLOAD_PROGRESSDIALOG_ID:
			// Drops any dialog the activity still manages under this id, so each call builds a
			// fresh ProgressDialog instead of reusing an old one.
			removeDialog(DOWNLOAD_PROGRESSDIALOG_ID);
			this.pd = ProgressDialog.show(this, "程序下载", "正在处理请求...", true, true,
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling the dialog interrupts the download; a cancelled AsyncTask
							// skips onPostExecute, so the installer is not launched.
							cancelDownLoadTask();
							removeDialog(DOWNLOAD_PROGRESSDIALOG_ID);
						}
					});
			progressDialog = pd;
			break;
		case SETUP_PROGRESSDIALOG_ID:
			removeDialog(SETUP_PROGRESSDIALOG_ID);
			this.pd = ProgressDialog.show(this, "程序安装", "正在处理请求...", true, true,
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							removeDialog(SETUP_PROGRESSDIALOG_ID);
						}
					});
			progressDialog = pd;
			break;
		}
		return progressDialog;
	}

	/**
	 * Assumes a DownloadTask has already been started; it is only reached from the download
	 * dialog's cancel listener.
	 */
	protected void cancelDownLoadTask() {
		removeDialog(DOWNLOAD_PROGRESSDIALOG_ID);

		downloadTask.cancel(true);
	}

	class DownloadTask extends AsyncTask<String, Integer, String> {
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// pd here is the download dialog built in onPreExecute, as long as no other dialog was
			// created in between.
			pd.dismiss();
			update();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Calls onCreateDialog directly rather than showDialog, so the activity does not
			// manage this dialog; ProgressDialog.show has already displayed it, and the extra
			// show() is harmless.
			onCreateDialog(DOWNLOAD_PROGRESSDIALOG_ID).show();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected String doInBackground(String... params) {
			clientModel.getUpdateOp().downFile(params[0]);
			// The result of downFile is not checked, so onPostExecute runs the installer even if
			// the download produced nothing.
			return "SUCESS";
		}

	}

}
