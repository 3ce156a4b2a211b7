/*
 * Asks the mail server whether a newer client build exists, and downloads it. init must run once
 * before getInstance, which otherwise throws; init keeps the application context that is later
 * used to open the update screen. autoUpdateReq sends the version query and always hands its
 * outcome to autoUpdated. On result "1", autoUpdated stores the download address in ClientModel
 * and launches AutoUpdateActivity. downFile fetches a given address into external storage.
 */
package com.renlavik.edu.impl;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import com.renlavik.edu.AutoUpdateActivity;
import com.renlavik.edu.ClientModel;
import com.renlavik.edu.business.AutoUpdateOperation;
import com.renlavik.edu.exception.UninitializedException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class AutoUpdateOperationImpl implements AutoUpdateOperation {
	private static final String LOG_TAG = "app.AutoUpdate";
	private static AutoUpdateOperationImpl instance;
	private Context appContext;

	public static AutoUpdateOperationImpl getInstance() throws UninitializedException {
		if (instance == null)
			throw new UninitializedException();
		return instance;
	}

	public static synchronized void init(Context appContext) {
		// Later init calls keep the first context.
		if (instance == null) {
			instance = new AutoUpdateOperationImpl();
			instance.appContext = appContext;
		}
	}

	/** 向邮件服务器查询新版本 */
	@Override
	public void autoUpdateReq(String softver, String clientType, String portal) {
		ClientModel clientModel = ClientModel.getInstance();
		HttpClient httpClient = clientModel.getServerRequestHelper().prepareHttpClient();
		String result = null;
		boolean requestSuccess = false;
		try {
			// With softver "1.0", clientType "android" and portal "p" this builds
			// {"command":"androidUpdate","softver":"1.0","clientType":"android","portal":"p"},
			// which is then sent URL-encoded in GB2312 as the data parameter.
			String data = "{\"command\":\"androidUpdate\",\"softver\":\"" + softver + "\",\"clientType\":\""
					+ clientType + "\",\"portal\":\"" + portal + "\"}";
			HttpResponse response = httpClient.execute(new HttpGet(clientModel.getConfigServerIp() + ":"
					+ clientModel.getConfigServerPort() + "/src/mailInterFace.php?data="
					+ URLEncoder.encode(data, "GB2312")));
			result = EntityUtils.toString(response.getEntity());
			// The body is read before the status check, but only a 200 answer counts as success.
			requestSuccess = response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
		} catch (Exception e) {
			Log.e(LOG_TAG, "update request failed", e);
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		// Runs after the finally block even when the request threw; in that case result is null
		// and the flag is false, so autoUpdated returns at once.
		autoUpdated(result, requestSuccess);
	}

	/** 下载新版本，保存为外部存储中的yjt.apk */
	@Override
	public void downFile(String url) {
		HttpClient httpClient = ClientModel.getInstance().getServerRequestHelper().prepareHttpClient();
		try {
			HttpResponse response = httpClient.execute(new HttpGet(url));
			// An existing file of that name is overwritten.
			OutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "yjt.apk"));
			try {
				response.getEntity().writeTo(out);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "download failed", e);
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}

	/** 有新版本时记下下载地址并打开更新画面 */
	@Override
	public void autoUpdated(String result, boolean requestSuucess) {
		if (!requestSuucess) {
			return;
		}
		try {
			JSONObject json = new JSONObject(result);
			if (json.getString("result").equals("1")) {
				ClientModel.getInstance().setIpLocation(json.getString("url"));
				Intent intent = new Intent(appContext, AutoUpdateActivity.class);
				// Needed because the activity is started from a context that is not an activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				appContext.startActivity(intent);
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "bad update answer: " + result, e);
		}
	}
}
