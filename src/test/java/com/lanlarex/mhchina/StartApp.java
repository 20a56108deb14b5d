/*
 * Runs the app the way a user starts it and prints the tabs, any download offer and the daily list
 * to standard output. The feed server is created first and stopped in finally, so its port is
 * freed even when a step fails.
 */
package com.lanlarex.mhchina;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.lanlarex.mhchina.ui.DayListFragment;
import com.lanlarex.mhchina.ui.MainActivity;
import com.lanlarex.mhchina.ui.Splash;

import feedserver.FeedServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start, not one of the tests: Robolectric launches the launcher activity, Splash,
 * whose 2 s timer opens MainActivity, and this prints what the main screen shows. The feed server
 * stand-in runs on a free loopback port with the app's "server" preference pointed at it, so the
 * download offer of an empty daily list is taken.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		FeedServer server = new FeedServer(0);
		try {
			// Besides pointing the app at the server, this resets TCSCManager; no language is
			// stored.
			TestUtil.preferences("server", server.getURL());
			Application app = RuntimeEnvironment.getApplication();
			// The launch intent resolves the launcher activity from the manifest, so the start
			// does not name Splash directly.
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			Splash splash = Robolectric.buildActivity(Splash.class, launch).setup().get();
			System.out.println("Launched " + launch.getComponent().getShortClassName() + "; waiting 2 s");
			// Advancing the main looper's clock by 2 s fires the splash timer, which records the
			// next activity start instead of running it.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			Intent next = shadowOf(splash).getNextStartedActivity();
			MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();

			ActionBar ab = main.getSupportActionBar();
			StringBuilder tabs = new StringBuilder("Tabs:");
			for (int i = 0; i < ab.getTabCount(); i++) {
				// The selected tab is printed in brackets, others with spaces, so the widths line
				// up.
				tabs.append(i == ab.getSelectedNavigationIndex() ? " [" : "  ").append(ab.getTabAt(i).getText())
					.append(i == ab.getSelectedNavigationIndex() ? "]" : " ");
			}
			System.out.println(tabs);

			ListView list = ((DayListFragment) main.getSupportFragmentManager().findFragmentByTag("DayList")).getListView();
			// Either rows arrive or the empty list raises the offer dialog; whichever comes first
			// ends the wait.
			TestUtil.waitFor(() -> list.getAdapter().getCount() > 0 || ShadowDialog.getLatestDialog() != null);
			if (list.getAdapter().getCount() == 0) {
				AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
				System.out.println("Dialog: " + shadowOf(offer).getTitle() + " / " + shadowOf(offer).getMessage()
						+ " [" + offer.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]"
						+ " [" + offer.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
				System.out.println("Pressing " + offer.getButton(AlertDialog.BUTTON_POSITIVE).getText() + " (feed at " + server.getURL() + ")");
				offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				shadowOf(Looper.getMainLooper()).idle();
				// Robolectric only records the service start, so the recorded intent is run
				// through a built UpdateService with start id 1 before waiting for rows.
				Robolectric.buildService(com.lanlarex.mhchina.service.UpdateService.class,
						shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
				TestUtil.waitFor(() -> list.getAdapter().getCount() > 0);
			}
			System.out.println("Daily list:");
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				android.view.View row = list.getAdapter().getView(i, null, list);
				System.out.println("  " + ((TextView) row.findViewById(android.R.id.text1)).getText()
						+ "  " + ((TextView) row.findViewById(android.R.id.text2)).getText());
			}
		} finally {
			server.stop();
		}
	}
}
