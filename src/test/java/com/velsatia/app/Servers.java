package com.velsatia.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bumptech.glide.Glide;
import com.velsatia.app.utilities.SharedPrefs.CustomSaltEncryptedPreferenceHelper;
import com.velsatia.server.BackendServer;
import com.velsatia.server.XmppServer;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

/**
 * Starts the backend and XMPP replacements once per test JVM on loopback, on the ports of the settings that point
 * the app at them (set for the whole test JVM by the pom, since the app fixes its URLs when its classes load).
 */
public final class Servers {
	public static final String XMPP_SECRET_KEY = "ENCRYPTION_SECRET_KEY_PLACEHOLDER";
	public static BackendServer backend;
	public static XmppServer xmpp;

	private Servers() {
	}

	/**
	 * Call before each test (after {@link #start()} in the class set-up, which runs before the app is created):
	 * makes the host one without a browser that offers Custom Tabs (Robolectric otherwise answers every bindService
	 * with a null binder), and lets the app's start-up time sync finish. Glide starts anew, as in a new process: between
	 * tests Robolectric drops the main looper's messages, and an image load whose completion was dropped would keep
	 * every later load of that image waiting.
	 */
	public static void setUp() {
		start();
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.support.customtabs.action.CustomTabsService");
		try {
			Method glideTearDown = Glide.class.getDeclaredMethod("tearDown");
			glideTearDown.setAccessible(true);
			glideTearDown.invoke(null);
			settle();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Waits for the app's start-up server time sync: it runs on a pool thread that waits for the main looper, so a
	 * test ending before that would leave the thread blocked for the rest of the JVM.
	 */
	public static void settle() throws Exception {
		waitFor(() -> CustomSaltEncryptedPreferenceHelper.getPref().contains("mStrPrefKeyLongServerTimeSyncDifference"));
	}

	public static synchronized void start() {
		if (backend != null)
			return;
		try {
			int backendPort = java.net.URI.create(System.getProperty("velsatia.api.base")).getPort();
			backend = new BackendServer(backendPort, new File("stubs/server/backend-data.json")).start();
			xmpp = new XmppServer(Integer.getInteger("velsatia.xmpp.port"), XMPP_SECRET_KEY, "xmpp2.chat-service.example",
					"xmpp2.messaging.example").start();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the main looper (where Volley and the app deliver results) until the condition holds, at most 20 s. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("condition not met in time");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
