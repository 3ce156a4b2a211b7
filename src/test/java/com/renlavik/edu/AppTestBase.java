/*
 * Shared setup for the Robolectric tests. A class-level hook launches the test mail server process
 * at most once per JVM. Each test starts from freshly reset singletons. settle lets background
 * AsyncTask work and its main-thread callbacks finish before the assertions run.
 */
package com.renlavik.edu;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.renlavik.edu.impl.AutoUpdateOperationImpl;
import com.renlavik.edu.impl.NotifyOperationImpl;
import com.renlavik.edu.impl.ServerRequestHelperImpl;
import com.renlavik.edu.impl.UserOperationImpl;

/**
 * Base of the tests: the stand-in server runs for the whole test JVM, and before each test the model
 * and the *Impl singletons (which outlive Robolectric's per-test Application) are cleared and the model
 * initialised again on this test's Application, as EeduClientApplication does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/** Starts stubs/MailServer.java once for the whole test JVM; it is stopped when the JVM exits. */
	@BeforeClass
	public static synchronized void startStub() throws Exception {
		// The system property marks a server already started by an earlier test class in this JVM.
		if (System.getProperty("stub.started") != null) {
			return;
		}
		File log = new File("target/stub.log");
		Process stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/MailServer.java",
				"stubs/mailserver.txt").redirectErrorStream(true).redirectOutput(log).start();
		Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
		long deadline = System.currentTimeMillis() + 60000;
		// Checks the log every 100 ms for the ready line, and gives up if the process dies or 60
		// seconds pass.
		while (!(log.exists() && Files.readString(log.toPath()).contains("MailServer ready"))) {
			if (!stub.isAlive() || System.currentTimeMillis() > deadline) {
				throw new IllegalStateException("stand-in server did not start: " + Files.readString(log.toPath()));
			}
			Thread.sleep(100);
		}
		System.setProperty("stub.started", "true");
	}

	/** Lets the AsyncTasks run, and the main looper deliver their results, until nothing is left. */
	static void settle() throws Exception {
		for (int i = 0; i < 4; i++) {
			// The serial executor runs tasks in order, so once this empty marker completes, every
			// task queued before it has run.
			FutureTask<Void> marker = new FutureTask<Void>(() -> null);
			AsyncTask.SERIAL_EXECUTOR.execute(marker);
			marker.get(60, TimeUnit.SECONDS);
			// Delivering results can queue further tasks, so four rounds cover chains up to four
			// steps deep.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Before
	public void resetModel() throws Exception {
		for (Class<?> c : new Class<?>[] { ClientModel.class, NotifyOperationImpl.class, UserOperationImpl.class,
				ServerRequestHelperImpl.class, AutoUpdateOperationImpl.class }) {
			Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			// Nulling the static instance makes the next init build new objects.
			f.set(null, null);
		}
		ClientModel.mySampleList = null;
		ClientModel.loadBalanceFlag = true;
		ClientModel.otherAppFlag = false;
		ClientModel.init(RuntimeEnvironment.getApplication());
	}
}
