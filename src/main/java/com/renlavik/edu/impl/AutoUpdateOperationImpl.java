package com.renlavik.edu.impl;

import android.content.Context;

import com.renlavik.edu.business.AutoUpdateOperation;
import com.renlavik.edu.exception.UninitializedException;

public class AutoUpdateOperationImpl implements AutoUpdateOperation {
	private static AutoUpdateOperationImpl instance;
	private Context appContext;

	public static AutoUpdateOperationImpl getInstance() throws UninitializedException {
		if (instance == null)
			throw new UninitializedException();
		return instance;
	}

	public static synchronized void init(Context appContext) {
		if (instance == null) {
			instance = new AutoUpdateOperationImpl();
			instance.appContext = appContext;
		}
	}

	@Override
	public void autoUpdateReq(String softver, String clientType, String portal) {
	}

	@Override
	public void downFile(String url) {
	}

	@Override
	public void autoUpdated(String result, boolean requestSuucess) {
	}
}
