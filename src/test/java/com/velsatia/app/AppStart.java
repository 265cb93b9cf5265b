package com.velsatia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.velsatia.app.activities.IntroPagerActivity;
import com.velsatia.app.mothership.ActivityMotherShip;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README "Start"): Robolectric as the app's host. With the backend and XMPP replacements on loopback, it
 * starts the launcher activity of the manifest with the app's own BaseApplication, runs the main looper, follows
 * each activity the app starts, and writes a PNG of each screen to -Dstart.out (default target/screens), printing
 * the screens' names. Where a screen waits for the user (the search button, the intro's pages), it taps as a user
 * would. Not a test: surefire runs it only when named (-Dtest=AppStart).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	private final File out = new File(System.getProperty("start.out", "target/screens"));
	private int screens;
	private Activity current;

	@BeforeClass
	public static void servers() {
		Servers.start();
	}

	@Test
	public void start() throws Exception {
		Servers.setUp();
		out.mkdirs();
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		while (intent != null && screens < 10) {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(type, intent).setup().get();
			current = activity;
			run(Duration.ofSeconds(3));
			picture(activity, "");
			if (activity instanceof ActivityMotherShip) {
				activity.findViewById(R.id.bab_l_inc_searchBtnWrapper).performClick();
				run(Duration.ofSeconds(2));
				picture(activity, "-search");
			} else if (activity instanceof IntroPagerActivity) {
				tapThroughIntro(activity);
			}
			intent = nextStarted(app, Duration.ofSeconds(8));
		}
		System.out.println("start: " + screens + " screens written to " + out.getAbsolutePath());
	}

	/** Taps each intro page to the next one, then the last page's "get started". */
	private void tapThroughIntro(Activity intro) throws Exception {
		ViewPager pager = (ViewPager) intro.findViewById(R.id.view_pager);
		for (int tap = 0; tap < 8; tap++) {
			View page = null;
			for (int i = 0; i < pager.getChildCount(); i++)
				if (pager.getChildAt(i).getLeft() == pager.getScrollX())
					page = pager.getChildAt(i);
			View start = page.findViewById(R.id.btnGetStartedCont);
			if (start != null && start.isShown()) {
				start.performClick();
				return;
			}
			page.findViewById(R.id.intro_fl_rl_rootView).performClick();
			run(Duration.ofSeconds(1));
		}
	}

	private Intent nextStarted(Application app, Duration max) throws Exception {
		for (long waited = 0; waited < max.toMillis(); waited += 100) {
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null && next.getComponent() != null)
				return next;
			run(Duration.ofMillis(100));
		}
		return null;
	}

	/**
	 * Runs the main looper for this much of its time, letting the app's network threads answer meanwhile, and draws
	 * the screen each 100 ms as a display would (scrolls and animations advance when drawn).
	 */
	private void run(Duration time) throws Exception {
		for (long t = 0; t < time.toMillis(); t += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (current != null && current.getWindow().getDecorView().getWidth() > 0)
				draw(current);
			Thread.sleep(30);
		}
	}

	private static Bitmap draw(Activity activity) {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		return bitmap;
	}

	private void picture(Activity activity, String suffix) throws Exception {
		Bitmap bitmap = draw(activity);
		File file = new File(out, ++screens + "-" + activity.getClass().getSimpleName() + suffix + ".png");
		try (FileOutputStream stream = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("screen " + screens + ": " + activity.getClass().getSimpleName() + suffix + " -> " + file);
	}
}
