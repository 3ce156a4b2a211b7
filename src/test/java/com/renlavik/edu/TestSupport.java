package com.renlavik.edu;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

import com.renlavik.edu.impl.AutoUpdateOperationImpl;
import com.renlavik.edu.impl.NotifyOperationImpl;
import com.renlavik.edu.impl.ServerRequestHelperImpl;
import com.renlavik.edu.impl.UserOperationImpl;

/**
 * The model and the *Impl singletons outlive Robolectric's per-test Application: clear them and
 * initialise the model again on this test's Application, as EeduClientApplication does.
 */
final class TestSupport {

	static void resetModel() throws Exception {
		for (Class<?> c : new Class<?>[] { ClientModel.class, NotifyOperationImpl.class, UserOperationImpl.class,
				ServerRequestHelperImpl.class, AutoUpdateOperationImpl.class }) {
			Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		ClientModel.mySampleList = null;
		ClientModel.loadBalanceFlag = true;
		ClientModel.otherAppFlag = false;
		ClientModel.init(RuntimeEnvironment.getApplication());
	}
}
