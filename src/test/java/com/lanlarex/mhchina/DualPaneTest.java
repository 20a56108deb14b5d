/*
 * Drives MainActivity under the large screen qualifier, where the test expects a fragment in
 * R.id.detail beside the lists. It seeds two readings into DailyDatabase, then checks that the
 * detail pane shows them, keeps scroll and session tab across a recreate and a saved-state start,
 * and shows an empty page for a session without a row. It then walks three levels of the reference
 * tab inside the detail pane and checks the crumbs above it and what back does.
 */
package com.lanlarex.mhchina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TabWidget;

import com.lanlarex.mhchina.service.UpdateService;
import com.lanlarex.mhchina.ui.BaseWebViewFragment;
import com.lanlarex.mhchina.ui.MainActivity;
import com.lanlarex.mhchina.ui.ReferenceListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large")
public class DualPaneTest {
	/**
	 * Idles the main looper first, so that pending fragment transactions have run before the
	 * detail fragment is looked up.
	 */
	private static Fragment detail(MainActivity main) {
		shadowOf(Looper.getMainLooper()).idle();
		return main.getSupportFragmentManager().findFragmentById(R.id.detail);
	}

	@Test
	public void detailPaneShowsTodayAndReferenceCrumbs() {
		// Resets the TCSCManager singleton and stores the traditional-script setting, so the
		// expected texts below match.
		TestUtil.preferences("lang", "zh-Hant");
		SQLiteDatabase db = new DailyDatabase(RuntimeEnvironment.getApplication()).getWritableDatabase();
		ContentValues values = new ContentValues();
		// Both rows use the first date of UpdateService's default range; the detail pane shows the
		// ordo row on start, as the wait below requires.
		values.put("date", UpdateService.calculateDefaultDateRange()[0].toString());
		values.put("session", DailyDatabase.Session.ordo.getValue());
		values.put("sdb", 0);
		values.put("content", "<p>今日禮儀</p>");
		db.insert("reading", null, values);
		// The same ContentValues is reused, so the mass row keeps the date and sdb of the first
		// row, and only session and content change.
		values.put("session", DailyDatabase.Session.mass.getValue());
		values.put("content", "<p>今日彌撒</p>");
		db.insert("reading", null, values);
		db.close();

		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		BaseWebViewFragment reading = (BaseWebViewFragment) detail(controller.get());
		ReferenceTest.waitForPage(reading, "<p>今日禮儀</p>");
		TabWidget sessions = (TabWidget) reading.getView().findViewById(android.R.id.tabs);
		// Nine session tabs are expected even though only two sessions have rows.
		assertEquals(9, sessions.getChildCount());

		// A recreated activity shows the reading again at the same scroll offset.
		reading.getWebView().scrollTo(0, 120);
		// Recreating the controller replaces the activity, so the fragment is looked up again
		// rather than reused.
		MainActivity main = controller.recreate().get();
		BaseWebViewFragment restored = (BaseWebViewFragment) detail(main);
		ReferenceTest.waitForPage(restored, "<p>今日禮儀</p>");
		assertEquals(120, restored.getWebView().getScrollY());
		// A session without a reading shows an empty page, not the last session's text.
		((TabWidget) restored.getView().findViewById(android.R.id.tabs)).getChildAt(1).performClick();
		TestUtil.waitFor(() -> TestUtil.shownHTML(restored.getWebView()).isEmpty());
		// Restored from saved state alone, the reading loads the session that its tabs show.
		((TabWidget) restored.getView().findViewById(android.R.id.tabs)).getChildAt(3).performClick();
		TestUtil.waitFor(() -> TestUtil.shownHTML(restored.getWebView()).contains("今日彌撒"));
		Bundle state = new Bundle();
		// The state is saved while tab 3 is selected; a second, fresh activity is then built from
		// that Bundle alone, without recreate, and must open the mass reading.
		controller.pause().saveInstanceState(state).resume();
		ReferenceTest.waitForPage(detail(Robolectric.buildActivity(MainActivity.class).setup(state).get()), "今日彌撒");

		// Navigation item 1 is the reference tab; idling commits the switch before the list
		// fragment is looked up by tag.
		main.getSupportActionBar().setSelectedNavigationItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		ReferenceListFragment root = (ReferenceListFragment) main.getSupportFragmentManager().findFragmentByTag("ReferenceList");
		// Here, unlike single pane, a tap on a root row replaces the detail fragment instead of
		// starting an activity.
		shadowOf(ReferenceTest.waitForList(root, "日課經", "玫瑰經", "教宗祈禱意向", "彼此祈禱")).performItemClick(0);
		ReferenceListFragment folder = (ReferenceListFragment) detail(main);
		shadowOf(ReferenceTest.waitForList(folder, "天主經", "聖母經", "聖三光榮經", "早晚課")).performItemClick(3);
		ReferenceListFragment deeper = (ReferenceListFragment) detail(main);
		shadowOf(ReferenceTest.waitForList(deeper, "早課", "晚課")).performItemClick(0);
		ReferenceTest.waitForPage(detail(main), "早課以天主經開始");

		// The crumbs sit above the detail pane: one for each level below the first folder.
		TabWidget crumbs = (TabWidget) ((View) main.findViewById(R.id.detail).getParent()).findViewById(android.R.id.tabs);
		assertEquals(View.VISIBLE, crumbs.getVisibility());
		// The folder, the subfolder and the page are open, and the first folder gets no crumb, so
		// two are expected.
		assertEquals(2, crumbs.getChildCount());
		// Clicking the oldest crumb brings back the subfolder list object itself and leaves one
		// crumb.
		crumbs.getChildAt(0).performClick();
		assertEquals(deeper, detail(main));
		assertEquals(1, crumbs.getChildCount());
		main.onBackPressed();
		assertEquals(folder, detail(main));
		assertEquals(0, crumbs.getChildCount());
		// Back at the root leaves instead of replaying earlier opens.
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}
}
