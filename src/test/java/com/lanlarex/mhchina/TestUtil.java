package com.lanlarex.mhchina;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Menu;
import android.view.Window;
import android.webkit.WebView;

import com.lanlarex.mhchina.util.tcsc.TCSCManager;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

/** Shared steps of the Robolectric tests. */
public final class TestUtil {
	private TestUtil() {}

	/**
	 * Idles the main looper until the condition holds; loaders and services finish on their own
	 * threads.
	 */
	public static void waitFor(BooleanSupplier condition) {
		// The deadline uses wall-clock time, because loaders and services run on real threads that
		// the looper's clock does not drive.
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling each round runs whatever the worker threads have posted to the main thread.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				fail("timed out");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Starts a test with these "preferences" (key, value, key, value...) and a fresh TCSCManager
	 * for this test's application: its singleton would otherwise keep an earlier test's.
	 */
	public static void preferences(String... keyValues) {
		Context context = RuntimeEnvironment.getApplication();
		try {
			// Clears the private static field "instance" by reflection, so renaming that field
			// breaks every test that sets preferences.
			Field instance = TCSCManager.class.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
		SharedPreferences.Editor editor = context.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit();
		// Arguments come as key and value pairs; an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < keyValues.length; i += 2) {
			editor.putString(keyValues[i], keyValues[i + 1]);
		}
		// commit writes synchronously, so the values are stored before the manager below reads
		// them.
		editor.commit();
		// Creates the new instance only after the values are stored.
		TCSCManager.getInstance(context);
	}

	/** Picks an options menu item the way the window does, through the activity's menu. */
	public static void clickOptionsItem(Activity activity, int id) {
		Menu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
	}

	/** The HTML that the web view was last given. */
	public static String shownHTML(WebView webView) {
		// Call only after a page has been loaded; with none, the shadow gives null and this
		// throws.
		return shadowOf(webView).getLastLoadDataWithBaseURL().data;
	}
}
