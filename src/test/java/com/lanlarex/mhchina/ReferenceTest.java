/*
 * Checks the reference tab on a normal screen, where rows open new activities instead of a detail
 * pane. Two helpers shared with DualPaneTest wait on the background loads: one compares a list's
 * rows in order, the other reads the last HTML given to a web view. The test follows a folder
 * through a rotation, an item page, its crumbs, a direct open by path and a page read from
 * app-private storage.
 */
package com.lanlarex.mhchina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lanlarex.mhchina.ui.BaseWebViewFragment;
import com.lanlarex.mhchina.ui.LocalFileActivity;
import com.lanlarex.mhchina.ui.MainActivity;
import com.lanlarex.mhchina.ui.ReferenceListActivity;
import com.lanlarex.mhchina.ui.ReferenceListFragment;

import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReferenceTest {
	/**
	 * Waits until the fragment has a view and exactly items.length rows, then checks each row's
	 * text in order and returns the list, so callers can tap it; a wrong count fails only after
	 * TestUtil.waitFor's deadline.
	 */
	static ListView waitForList(ReferenceListFragment f, String... items) {
		TestUtil.waitFor(() -> f.getView() != null && f.getListAdapter().getCount() == items.length);
		ListAdapter adapter = f.getListAdapter();
		for (int i = 0; i < items.length; i++) {
			assertEquals(items[i], adapter.getItem(i).toString());
		}
		return f.getListView();
	}

	/**
	 * The wait ends at the first recorded loadDataWithBaseURL, not at the text, so the latest HTML
	 * must already hold the text then; the HTML is returned for further checks.
	 */
	static String waitForPage(Fragment f, String text) {
		BaseWebViewFragment web = (BaseWebViewFragment) f;
		TestUtil.waitFor(() -> shadowOf(web.getWebView()).getLastLoadDataWithBaseURL() != null);
		String html = TestUtil.shownHTML(web.getWebView());
		assertTrue(html, html.contains(text));
		return html;
	}

	@Test
	public void referenceFoldersItemsCrumbsAndLocalFiles() throws Exception {
		TestUtil.preferences("lang", "zh-Hant");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.getSupportActionBar().setSelectedNavigationItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		ReferenceListFragment root = (ReferenceListFragment) main.getSupportFragmentManager().findFragmentByTag("ReferenceList");
		ListView list = waitForList(root, "日課經", "玫瑰經", "教宗祈禱意向", "彼此祈禱");

		// Without the large qualifier, tapping the first root folder starts ReferenceListActivity
		// instead of filling a detail pane.
		shadowOf(list).performItemClick(0);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(ReferenceListActivity.class.getName(), intent.getComponent().getClassName());
		// Taps still open items in a list that a rotation restored.
		ReferenceListActivity folder = Robolectric.buildActivity(ReferenceListActivity.class, intent).setup().recreate().get();
		ReferenceListFragment f = (ReferenceListFragment) folder.getSupportFragmentManager().findFragmentByTag("ReferenceList");
		ListView items = waitForList(f, "天主經", "聖母經", "聖三光榮經", "早晚課");
		ViewGroup crumbs = (ViewGroup) folder.getSupportActionBar().getCustomView();
		// With an empty back stack, only the parent title crumb is shown, and it is the current
		// one.
		assertEquals(1, crumbs.getChildCount());

		// Opening an item pushes one back stack entry, so a second crumb is added for the page.
		shadowOf(items).performItemClick(0);
		shadowOf(Looper.getMainLooper()).idle();
		waitForPage(folder.getSupportFragmentManager().findFragmentById(android.R.id.content), "我們的天父");
		assertEquals(2, crumbs.getChildCount());

		// The parent crumb pops back to the folder's list.
		crumbs.getChildAt(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, folder.getSupportFragmentManager().getBackStackEntryCount());
		assertEquals(1, crumbs.getChildCount());
		assertEquals(f, folder.getSupportFragmentManager().findFragmentById(android.R.id.content));

		// In single pane, an item that the tab's own list opens shows in a reference activity.
		main.openReferenceItem("01 日課經/", "02 聖母經.html");
		intent = shadowOf(main).getNextStartedActivity();
		ReferenceListActivity item = Robolectric.buildActivity(ReferenceListActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		waitForPage(item.getSupportFragmentManager().findFragmentById(android.R.id.content), "萬福瑪利亞");

		// The file is written into the app's private files before the tap, because row 2 opens
		// that stored page rather than a bundled one.
		OutputStream os = main.openFileOutput("pope_intent.html", Context.MODE_PRIVATE);
		os.write("<p>為家庭祈禱</p>".getBytes("UTF-8"));
		os.close();
		shadowOf(list).performItemClick(2);
		intent = shadowOf(main).getNextStartedActivity();
		assertEquals(LocalFileActivity.class.getName(), intent.getComponent().getClassName());
		LocalFileActivity file = Robolectric.buildActivity(LocalFileActivity.class, intent).setup().get();
		waitForPage(file.getSupportFragmentManager().findFragmentById(android.R.id.content), "<p>為家庭祈禱</p>");
		// The local page's activity takes its title from the row's text.
		assertEquals("教宗祈禱意向", file.getTitle());
	}
}
