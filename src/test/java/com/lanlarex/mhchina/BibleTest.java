/*
 * Drives the Bible section in Robolectric. It opens the book list tab in Traditional Chinese,
 * checks the order of preface, header and book rows, and follows rows into the preface and book
 * activities by replaying the intents they start.
 */
package com.lanlarex.mhchina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlarex.mhchina.ui.BibleBookActivity;
import com.lanlarex.mhchina.ui.BibleBookFragment;
import com.lanlarex.mhchina.ui.BibleBookListFragment;
import com.lanlarex.mhchina.ui.BibleSectionPrefaceActivity;
import com.lanlarex.mhchina.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BibleTest {
	/**
	 * Builds the adapter's row view at the given position and returns the text of its TextView
	 * with the given id.
	 */
	private static String text(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	/**
	 * Clicks a book row, checks that it starts BibleBookActivity, builds that activity from the
	 * same intent and returns its fragment by tag.
	 */
	private static BibleBookFragment openBook(MainActivity main, ListView list, int position) {
		shadowOf(list).performItemClick(position);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(BibleBookActivity.class.getName(), intent.getComponent().getClassName());
		BibleBookActivity book = Robolectric.buildActivity(BibleBookActivity.class, intent).setup().get();
		return (BibleBookFragment) book.getSupportFragmentManager().findFragmentByTag(BibleBookFragment.TAG);
	}

	@Test
	public void bookListPrefacesBooksAndChapterLinks() {
		TestUtil.preferences("lang", "zh-Hant");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Navigation item 2 is the Bible tab; idling the main looper lets its fragment transaction
		// run.
		main.getSupportActionBar().setSelectedNavigationItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		BibleBookListFragment f = (BibleBookListFragment) main.getSupportFragmentManager().findFragmentByTag("BibleBookList");
		TestUtil.waitFor(() -> f.getListAdapter().getCount() == 18);
		ListView list = f.getListView();
		// The whole-Bible preface, then the testaments' and sections' headers before their rows.
		assertEquals("新舊約全書 引言", text(list, 0, android.R.id.text1));
		assertEquals("舊約", text(list, 1, android.R.id.title));
		assertEquals("梅瑟五書", text(list, 2, android.R.id.title));
		// Header rows are disabled, so they cannot be clicked.
		assertFalse(list.getAdapter().isEnabled(2));
		assertEquals("梅瑟五書 序言", text(list, 3, android.R.id.text1));
		assertEquals("新約", text(list, 10, android.R.id.title));
		assertEquals("瑪竇福音", text(list, 14, android.R.id.text1));

		// Clicking the section preface row opens the section preface activity.
		shadowOf(list).performItemClick(3);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(BibleSectionPrefaceActivity.class.getName(), intent.getComponent().getClassName());
		BibleSectionPrefaceActivity preface = Robolectric.buildActivity(BibleSectionPrefaceActivity.class, intent).setup().get();
		ReferenceTest.waitForPage(preface.getSupportFragmentManager().findFragmentByTag("BiblePreface"), "梅瑟五書是舊約最初的五卷書");

		BibleBookFragment book = openBook(main, list, 14);
		String html = ReferenceTest.waitForPage(book, "<li>瑪竇福音第1章第1節");
		// The chapter link's last segment is zero-based: 第 2 章 links to /1.
		assertTrue(html.contains("<a href=\"bible:///46/1\">第 2 章</a>"));
		WebView web = book.getWebView();
		// A true return means the fragment loads the chapter itself instead of the WebView
		// navigating, which also moves the action bar's chapter list to index 1.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "bible:///46/1"));
		TestUtil.waitFor(() -> TestUtil.shownHTML(web).contains("<li>瑪竇福音第2章第1節"));
		assertEquals(1, book.getSherlockActivity().getSupportActionBar().getSelectedNavigationIndex());

		// Psalms has a preface, shown first, and its chapters are called 篇.
		book = openBook(main, list, 9);
		html = ReferenceTest.waitForPage(book, "聖詠集的引言");
		// Chapter links stay zero-based here too: 第 1 篇 points to /0.
		assertTrue(html.contains("<a href=\"bible:///22/0\">第 1 篇</a>"));
	}
}
