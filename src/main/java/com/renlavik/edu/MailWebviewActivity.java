/*
 * Shows the web mail client inside a WebView and lets a row of four radio buttons steer it.
 * onCreate sets up the view, its progress and error callbacks and a load timeout. It then loads
 * either a notification's mail URL or the account's mail URI, and wires the buttons through init.
 * Button clicks build request URLs from the shared ClientModel credentials and load them into the
 * same WebView, and loading the logout page makes onPageFinished close the activity. The options
 * menu opens preferences, opens the about dialog or exits, and Back walks the WebView history
 * before leaving.
 */
package com.renlavik.edu;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renlavik.edu.business.LableMap;
import com.renlavik.edu.business.ServerRequestHelper;
import com.renlavik.edu.business.UserOperation;
import com.renlavik.edu.utils.Tools;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MailWebviewActivity extends Activity implements View.OnClickListener {
	
	final Activity activity = this;
	private Dialog aboutDialog; //关于对话框
	private ClientModel clientModel;
	private UserOperation userOp;
	private ServerRequestHelper serverOp;
	private Timer timer;
	/**
	 * Message code that MyHandler turns into a "still loading" toast; the timer thread sends it.
	 */
	private static final int TIMEOUT = 6;
	private Handler mHandler = null;
    /**
     * Milliseconds a page may load before the timeout message is posted.
     */
    private long timeout = 10000;

	WebView webView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because window features can only be requested before
		// content is set; it enables the title-bar progress that onProgressChanged drives.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.mailmailview);

		// Created on the main thread in onCreate, so it handles messages there even when the timer
		// thread sends them.
		mHandler = new MyHandler();
		clientModel = ClientModel.getInstance();
		serverOp = clientModel.getServerRequestHelper();
		
		 webView = (WebView) findViewById(R.id.mailwv);
		 webView.getSettings().setJavaScriptEnabled(true);
		 webView.getSettings().setSupportZoom(true);
		 webView.getSettings().setBuiltInZoomControls(true);
		 webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		
		// Built once and reused; showAbout refills its table each time it opens.
		aboutDialog = new Dialog(this, R.style.FullHeightDialog);
		aboutDialog.setContentView(R.layout.about);

		 webView.setWebChromeClient(new WebChromeClient() {
			 @Override
			 public void onProgressChanged(WebView view, int progress) {
				// Activities and WebViews measure progress with different scales.
				// The progress meter will automatically disappear when we reach 100%
				 activity.setTitle("Loading...");
				 // The WebView reports 0 to 100 while the window bar runs 0 to 10000, so a
				 // progress of 37 becomes 3700.
				 activity.setProgress(progress*100);
				if (progress == 100) {
					activity.setTitle(R.string.app_name);
				}
			 }
		 });


		 webView.setWebViewClient(new WebViewClient() {
		     @Override
		     public void onReceivedError(WebView view, int errorCode, 
		         String description, String failingUrl) {
		         Toast.makeText(MailWebviewActivity.this, description, Toast.LENGTH_LONG).show();
		     }

		     @Override
		     public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    	 // Loading the link in this same view and returning true keeps navigation inside
		    	 // the WebView instead of handing the URL to another app.
		    	 view.loadUrl(url);
			return true;
		}
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// A new page replaces the previous page's timeout
				if (timer != null) {
					timer.cancel();
				}
				timer = new Timer();
                // Runs on the timer's own thread, so it only posts a message; mHandler shows the
                // toast on the UI thread.
                TimerTask tt = new TimerTask() {

                    @Override
                    public void run() {

                        if (webView.getProgress() < 100) {

                            Log.d("testTimeout", "timeout...........");
                            Message msg = new Message();
                            msg.what = TIMEOUT;
                            mHandler.sendMessage(msg);
                            // The timeout reports once; the timer is then stopped so no further
                            // task runs.
                            timer.cancel();
                            timer.purge();
                        }
                    }
                };

                // The timeout is scheduled only when ClientModel.getVersion() is at most
                // GINGERBREAD_MR1 (API 10); on later versions the timer is created but never
                // scheduled.
                if (ClientModel.getVersion() <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                	timer.schedule(tt, timeout);
                }
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// A finished page cancels the pending timeout, so no toast appears for it.
				if (timer != null) {
					timer.cancel();
				}
				// Matches the page that sendLoginoutRequest loads, so logging out closes this
				// activity.
				if (url.endsWith("/src/webmail_android_logout.php")) {
					finish();
				}
			}
		 });

		// When launched with this extra set, the view opens the notification status's mail URL
		// instead of the account's start URI.
		if (getIntent().getBooleanExtra("POLLURIFLAG",false)) {
			webView.loadUrl(ClientModel.getInstance().getNotifyOp().getEmailNotifyStatus().getMailUrl());
		} else {
			// 登录发送请求
			webView.loadUrl(ClientModel.getInstance().getEmailURI());
		}
		// init needs the layout set above in order to find the radio buttons.
		init();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The ids match those added in onCreateOptionsMenu; any other id returns false so the
		// framework can handle it.
		boolean result = true;
        switch (item.getItemId()) {
        case 1:
            startActivity(new Intent(getBaseContext(), EditPreferencesActivity.class));
            break;
        case 2:
            break;
        case 3:
            showAbout();
            break;
        case 4:
        	finish();
            break;
        default:
            result=false;
            break;
        }
        
        return result;
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuItem mi = menu.add(0, 1, 0, R.string.menu_preferences);
        mi.setIcon(R.drawable.ic_menu_preference);
        mi.setAlphabeticShortcut('p');
        mi = menu.add(0, 3, 0, R.string.menu_about);
        mi.setIcon(R.drawable.ic_menu_status);
        mi.setAlphabeticShortcut('a');
        mi = menu.add(0, 4, 0, R.string.menu_exit);
        mi.setIcon(R.drawable.ic_menu_exit);
        mi.setAlphabeticShortcut('x');

        return true;
    }
	
	@Override
	public void finish() {
		 super.finish();
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first Back event of a press steps back in page history; key repeats and an
        // empty history fall through to the default Activity handling.
        if (webView.canGoBack()
                && event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            webView.goBack();
            return true;
        }
 
        return super.onKeyDown(keyCode, event);
    }

	/**
	 *
	 * 创建关于对话框的方法
	 *
	 */
	protected void showAbout() {
		//关于对话框
		
		Map<String,String> infoMap = new HashMap<String,String>();
		// These keys are the same ones that AboutLableMap lists.
		infoMap.put("versionName",ClientModel.getAppVersionName(this));
		infoMap.put("versionCode",ClientModel.getAppVersionCode(this));
		
		TextView text = (TextView) aboutDialog.findViewById(R.id.textView1);
		text.setText(R.string.app_title);
		
		TableLayout tl = (TableLayout) aboutDialog.findViewById(R.id.info_table);
		// Clears rows from a previous opening, because the dialog is reused.
		tl.removeAllViewsInLayout();
		Tools.MakeTableLayout(this.getApplicationContext(), Tools.TableType.ABOUT, infoMap, tl);
		aboutDialog.show();
	}
	
	 /**
	  * Maps the two about-dialog keys to localized labels, and getLableList gives their order.
	  */
	 public static class AboutLableMap implements LableMap {
			/**
			 * Static, so all instances share one map, and the strings from the most recent
			 * constructor call win.
			 */
			private static Map<String,String> lableMap = new HashMap<String, String>();
			private static String[] lableList = {"versionName", "versionCode"};
			
			public AboutLableMap(Context context) {
				
				lableMap.put("versionName", context.getString(R.string.about_version));
				lableMap.put("versionCode", context.getString(R.string.about_version_code));
				
			}
			
			@Override
			public String getLable(String key) {
				return lableMap.get(key);
			}

			@Override
			public String[] getLableList() {
				return lableList;
			}
		}
	/**
	 * Must run after setContentView; each button sends its clicks to onClick below.
	 */
	private void init() {
		RadioButton RadioButton0 = (RadioButton) findViewById(R.id.RadioButton0);
		RadioButton RadioButton1 = (RadioButton) findViewById(R.id.RadioButton1);
		RadioButton RadioButton2 = (RadioButton) findViewById(R.id.RadioButton2);
		RadioButton RadioButton3 = (RadioButton) findViewById(R.id.RadioButton3);

		RadioButton0.setOnClickListener(this);
		RadioButton1.setOnClickListener(this);
		RadioButton2.setOnClickListener(this);
		RadioButton3.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.RadioButton0:
			sendHomeRequest();
			break;
		case R.id.RadioButton1:
			sendLinkerRequest();
			break;
		case R.id.RadioButton2:
			toOtherSoft("");
			break;
		case R.id.RadioButton3:
			sendLoginoutRequest();
			break;
		default:
			break;
		}
		
	}
	
	private void sendLinkerRequest() {
		// Builds a request from the stored mail name and password and loads its URI into the
		// WebView; sendHomeRequest does the same with the home request.
		String url = serverOp.linkerRequest(clientModel.getEmailName(), clientModel.getEmailPWD()).getURI().toString();
		webView.loadUrl(url);
	}
	private void sendHomeRequest() {
		String url = serverOp.homeRequest(clientModel.getEmailName(), clientModel.getEmailPWD()).getURI().toString();
		webView.loadUrl(url);
	}
	private void sendLoginoutRequest() {
		webView.loadUrl("http://m.mailhost.example:80/src/webmail_android_logout.php");
	}
	
	/**
	 * Passes the user's name, password and area code to another app's login activity, but only
	 * when that package is installed and signed with the same certificate as this app; otherwise
	 * nothing is started.
	 */
	private void toOtherSoft(String activityName) {
			
		PackageInfo packageInfo = null;
		try {
			    packageInfo = getPackageManager().getPackageInfo("com.bbt", 0);

			} catch (PackageManager.NameNotFoundException e) {
			    // A missing package leaves packageInfo null, which skips the launch below.
			    packageInfo = null;
			    e.printStackTrace();
			}
			if (packageInfo != null && getPackageManager().checkSignatures(getPackageName(), "com.bbt")
					== PackageManager.SIGNATURE_MATCH) {
			  // 系统中安装了此app，且与本应用签名相同
				Intent intent = new Intent();
				ComponentName comName =  
		                new ComponentName("com.bbt", "com.bbt.activity.LoginActivity");
		             intent.setComponent(comName);
		             intent.setAction("android.intent.action.MAIN");
		             // Needed to start the other app's activity in a task of its own.
		             intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		         intent.putExtra("username", clientModel.getUserName());
		         intent.putExtra("password", clientModel.getUserpwd());
		         intent.putExtra("areaCode", clientModel.getAreaCode());
				startActivity(intent);					
		    }
	}
	
	class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
                switch (msg.what) {
                case TIMEOUT:  
                	Toast.makeText(MailWebviewActivity.this, "网络加载中,请稍后", Toast.LENGTH_SHORT).show();
                	break;
                default:
                	break;
                }
                super.handleMessage(msg);
        }
	}
}
