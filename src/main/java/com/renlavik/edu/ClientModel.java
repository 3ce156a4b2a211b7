/*
 * Process-wide singleton that gives the UI one entry point to the user, notify, update and
 * server-request operations and to stored settings. init must run once with a non-null context,
 * which the Application subclass does at startup, before any call to getInstance. Most settings
 * are read straight from default SharedPreferences, with a field or literal as the default, and
 * are written back with commit(). It also supplies a sample in-memory message list and helpers for
 * version info and checking whether a service is running.
 */
package com.renlavik.edu;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.renlavik.edu.business.AutoUpdateOperation;
import com.renlavik.edu.business.MessageDetail;
import com.renlavik.edu.business.MessageList;
import com.renlavik.edu.business.MessageStatus;
import com.renlavik.edu.business.NotifyOperation;
import com.renlavik.edu.business.ServerRequestHelper;
import com.renlavik.edu.business.TestInterface;
import com.renlavik.edu.business.UserOperation;
import com.renlavik.edu.exception.UninitializedException;
import com.renlavik.edu.impl.AutoUpdateOperationImpl;
import com.renlavik.edu.impl.NotifyOperationImpl;
import com.renlavik.edu.impl.ServerRequestHelperImpl;
import com.renlavik.edu.impl.UserOperationImpl;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * 定义了整个应用的模型层。 由上层直接调用，屏蔽了所有的接口操作的实现类，
 * 方便今后无论怎么修改接口的实现类都不用修改上层的代码 与get,set的封装一起构成了提供给上层的唯一API
 */
@SuppressWarnings("deprecation")
public class ClientModel implements TestInterface {
	private static final String LOG_TAG = "app.ClientModel";
	/**
	 * Stays null until init succeeds; getInstance throws a RuntimeException while it is null.
	 */
	private static ClientModel instance;
	Context context;

	UserOperation userOp;
	NotifyOperation notifyOp;
	AutoUpdateOperation updateOp;
	ServerRequestHelper serverRequestHelper;

	public static final int NETLINKEXCEPTION = 0;
	public static final int SO_TIMEOUT = 300000;
	public static final int CONNECTION_TIMEOUT = 50000;
	/**
	 * Public mutable statics, shared by every caller in the process.
	 */
	public static boolean loadBalanceFlag = true;// 是否采用负载均衡标志
	public static boolean otherAppFlag = false;

	SharedPreferences prefs;

	/**
	 * Default returned by getConfigServerIp when no "config_server_ip" preference is stored;
	 * setConfigServerIp overwrites it.
	 */
	protected String serverDNS = "http";// 域名
	private String serverPort = "80";
	private boolean autoLogin = true;
	private String notifyType = "ring";

	protected String emailURI = null;
	protected String emailName = null;
	protected String ipLocation = null;
	protected String preLastTime = null;
	protected String userType = "4";

	public static ClientModel getInstance() {
		if (instance == null)
			throw new RuntimeException("ClientModel未初始化");
		return instance;
	}

	/**
	 * 获取统一的异常处理的Tag
	 * 
	 * @return 返回統一的Tag,以方便调试
	 */
	public static String getLogTag() {
		return LOG_TAG;
	}

	public Context getContext() {
		return this.context;
	}

	public SharedPreferences getPrefs() {
		return this.prefs;
	}

	public UserOperation getUserOp() {
		return this.userOp;
	}

	public String getServerDNS() {
		return serverDNS;
	}

	public String getServerPort() {
		return serverPort;
	}

	/**
	 * Static so the sample list lives across calls to fetchSampleList and across every MessageList
	 * it returns.
	 */
	static List<MessageStatus> mySampleList;

	public String getUserType() {
		return userType;
	}

	public void setUsertype(String usertype) {
		userType = usertype;
	}

	/**get preLastTime*/
	public String getPreLastTime() {
		// Returns a fixed early timestamp string when nothing has been stored yet, so callers
		// always get a parseable time.
		return prefs.getString("preLastTime", "1970-01-01 00:00:01");
	}

	/**set preLastTime*/
	public void setPreLastTime(String preLastTime) {
		prefs.edit().putString("preLastTime", preLastTime).commit();
	}
/**
 * get emailURI
 * @return
 */
	public String getEmailURI() {
		// Reads only from preferences; the emailURI field set alongside it is never returned here.
		return prefs.getString("config_emailuri", "");
	}
	/**set emailURI*/
	public void setEmailURI(String emailURI) {
		this.emailURI = emailURI;
		prefs.edit().putString("config_emailuri", emailURI).commit();
	}

	public String getConfigServerIp() {
		return prefs.getString("config_server_ip", this.serverDNS);
	}
   /**
    * set ServerIp
    * @param serverDNS
    */
	public void setConfigServerIp(String serverDNS) {
		this.serverDNS = serverDNS;
		prefs.edit().putString("config_server_ip", serverDNS).commit();
	}
   /**get server_port*/
	public String getConfigServerPort() {
		// Uses the key "config_pic_server_port", and no setter in this class writes that key, so
		// the serverPort field is the effective default.
		return prefs.getString("config_pic_server_port", this.serverPort);
	}

	public boolean isAutoLogin() {
		return prefs.getBoolean("config_auto_login", autoLogin);
	}

	public String getNotifyType() {
		return prefs.getString("config_notify_Type", notifyType);
	}

	public boolean isSavePass() {
		return prefs.getBoolean("config_save_pass", false);
	}

	public String getUserName() {
		return prefs.getString("config_username", "");
	}

	public String getUserpwd() {
		return prefs.getString("config_userpwd", "");
	}

	public String getAreaCode() {
		return prefs.getString("config_areacode", "");
	}

	public String getEmailName() {
		return prefs.getString("config_email_name", "");
	}

	public String getEmailPWD() {
		return prefs.getString("config_email_pwd", "");
	}

	public void setUserName(String userName) {
		// Trims before storing, so getUserName never returns leading or trailing spaces for values
		// saved here; a null argument throws here.
		prefs.edit().putString("config_username", userName.trim()).commit();
	}

	public void setUserpwd(String userpwd) {
		prefs.edit().putString("config_userpwd", userpwd).commit();
	}

	public void setAreaCode(String areaCode) {
		prefs.edit().putString("config_areacode", areaCode).commit();
	}

	public void setEmailName(String emailName) {
		this.emailName = emailName;
		prefs.edit().putString("config_email_name", emailName).commit();
	}

	public void setEmailPWD(String emailPWD) {
		prefs.edit().putString("config_email_pwd", emailPWD).commit();
	}

	public void setIpLocation(String ipLocation) {
		this.ipLocation = ipLocation;
	}

	public void setIsSavePass(boolean isSave) {
		prefs.edit().putBoolean("config_save_pass", isSave).commit();
	}

	/**
	 * 在第一次调用前需要被初始化
	 * 
	 * @param context
	 */
	static synchronized void init(Context context) {
		// Repeated calls are no-ops once the instance exists; a null context only logs, leaves the
		// instance null, and later getInstance calls throw.
		if (instance == null) {
			if (context == null) {
				Log.e(LOG_TAG, "context is null. init failed.");
			} else {
				Log.v(LOG_TAG, "ClientModel is initializing...");
				instance = new ClientModel();
				instance.context = context;
				instance.prefs = PreferenceManager
						.getDefaultSharedPreferences(context);
				// 初始化监听服务的各个实现类
				NotifyOperationImpl.init(context);
				UserOperationImpl.init(context);
				ServerRequestHelperImpl.init();
				try {
					instance.notifyOp = NotifyOperationImpl.getInstance();
					instance.userOp = UserOperationImpl.getInstance();
					instance.serverRequestHelper = ServerRequestHelperImpl
							.getInstance();

				} catch (UninitializedException e) {
					// The exception is only printed, so the matching operation field stays null
					// and its getter returns null.
					e.printStackTrace();
				}

				// 更新服务初始化
				AutoUpdateOperationImpl.init(context);
				try {
					instance.updateOp = AutoUpdateOperationImpl.getInstance();
				} catch (UninitializedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/***************************************
	 * 以下为各个子模块的API,调用相应的实现类即可
	 *************************************************/
	public Context getApplicationContext() {
		return context;
	}

	public NotifyOperation getNotifyOp() {
		return notifyOp;
	}

	public AutoUpdateOperation getUpdateOp() {

		return this.updateOp;
	}

	public ServerRequestHelper getServerRequestHelper() {
		return this.serverRequestHelper;
	}

	/**********************************************************************/

	/*---------------------------------测试所写----------------------------------*/
	/***
	 * 测试所用
	 */
	@Override
	public MessageList fetchSampleList() {
		return new MessageList() {
			@Override
			public List<MessageStatus> getList() {
				// Created lazily on first access with one sample notification entry; later calls
				// return the same list, including anything appended.
				if (mySampleList == null) {
					mySampleList = new LinkedList<MessageStatus>();
					MessageStatus message = new MessageStatus();
					message.update("消息一", new Date(), "url",
							MessageDetail.MessageType.NOTIFICATION);
					mySampleList.add(message);
				}
				return mySampleList;
			}

			@Override
			public void removeMsgById(int messageId) {
			}

			@Override
			public List<MessageStatus> searchByName(String deviceName) {

				return null;
			}

			@Override
			public MessageStatus getMessage(int messageId) {

				return null;
			}

			@Override
			public void appendMessage(MessageStatus message) {
				if (mySampleList == null) {
					// getList() creates and seeds the shared list, so appending first still keeps
					// the sample entry at the front.
					getList();
				}
				mySampleList.add(message);
			}
		};
	}

	public static String getAppVersionName(Context context) {
		String versionName = "";
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = pi.versionName;
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception", e);
		}
		// Both a failed lookup and a null or empty versionName give "", so callers never receive
		// null.
		if (versionName == null || versionName.length() <= 0) {
			return "";
		}
		return versionName;
	}

	public static String getAppVersionCode(Context context) {
		// Stays "0" if the package lookup fails; otherwise it holds the integer version code
		// turned into a string, for example 12 becomes "12".
		String versionCode = "0";
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionCode = pi.versionCode + "";
		} catch (Exception e) {
			Log.e(LOG_TAG, "Exception", e);
		}
		return versionCode;
	}

	public boolean isBooteMySevice(String seviceName) {
		boolean isBoote = false;
		ActivityManager mActivityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);

		// Only the first 30 running services are checked, so a match beyond that count is reported
		// as not running.
		List<ActivityManager.RunningServiceInfo> mServiceList = mActivityManager
				.getRunningServices(30);

		for (ActivityManager.RunningServiceInfo msg : mServiceList) {
			// Compares against the full class name, so the caller must pass a fully qualified
			// name; the loop keeps going after a match.
			if (msg.service.getClassName().equals(seviceName)) {
				isBoote = true;
			}
		}
		return isBoote;
	}

	public static int getVersion() {
		// 获取手机sdk版本号，数字型
		return Build.VERSION.SDK_INT;
	}

}
