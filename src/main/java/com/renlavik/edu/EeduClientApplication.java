/*
 * Runs ClientModel.init with the application context when the process starts.
 */
package com.renlavik.edu;

import android.app.Application;

/**
 * <p>
 * 此Application类仅提供了初始化过程，实际应用场景请参照 {@link ClientModel}<br>
 */
public class EeduClientApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// 初始化ClientModel类
		ClientModel.init(getApplicationContext());
	}

}
