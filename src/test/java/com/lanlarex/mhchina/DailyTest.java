/*
 * Exercises the daily calendar end to end in Robolectric. UpdateService runs against a local
 * FeedServer and against a closed port. MainActivity's day list, download dialog and reading
 * screen run against rows written straight into DailyDatabase. Tests that need the service build
 * and start it by hand from the intent the activity records, because started services are only
 * recorded, not run. Preferences set through TestUtil choose the language, server and calendar
 * before the activity is built.
 */
package com.lanlarex.mhchina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlarex.mhchina.service.UpdateService;
import com.lanlarex.mhchina.ui.DayListFragment;
import com.lanlarex.mhchina.ui.MainActivity;
import com.lanlarex.mhchina.ui.ReadingActivity;
import com.lanlarex.mhchina.ui.ReadingFragment;

import feedserver.FeedServer;

import java.io.File;
import java.net.ServerSocket;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DailyTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** Runs UpdateService as MainActivity starts it and collects what it reports. */
	private List<Integer> download(List<Bundle> data) {
		// Codes and bundles are appended in arrival order, on the main looper the receiver posts
		// to.
		final List<Integer> codes = new ArrayList<Integer>();
		ResultReceiver receiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				codes.add(resultCode);
				data.add(resultData);
			}
		};
		// The extra key is written out literally, so a renamed constant in UpdateService would
		// fail here.
		Intent intent = new Intent(Intent.ACTION_SYNC, null, app, UpdateService.class)
			.putExtra("com.lanlarex.mhchina.extra.STATUS_RECEIVER", receiver);
		// startCommand hands the intent to the IntentService, whose worker thread runs
		// onHandleIntent; the wait ends on STATUS_FINISHED (1) or STATUS_ERROR (2).
		Robolectric.buildService(UpdateService.class, intent).create().startCommand(0, 1);
		TestUtil.waitFor(() -> codes.contains(1) || codes.contains(2));
		return codes;
	}

	private long count(String table, String sdb) {
		SQLiteDatabase db = new DailyDatabase(app).getReadableDatabase();
		// Counts the rows of one calendar; sdb is passed as a string because it is a selection
		// argument.
		long n = DatabaseUtils.queryNumEntries(db, table, "sdb=?", new String[] { sdb });
		db.close();
		return n;
	}

	@Test
	public void downloadStoresBothCalendarsAndTheLocalFiles() throws Exception {
		FeedServer server = new FeedServer(0);
		try {
			// The server preference points UpdateService at the test feed server.
			TestUtil.preferences("server", server.getURL());
			// A second download replaces the same dates' rows instead of adding to them.
			for (int i = 0; i < 2; i++) {
				// Each run must report running, reload and finished, in that order.
				assertEquals(List.of(3, 4, 1), download(new ArrayList<Bundle>()));
			}
		} finally {
			server.stop();
		}
		// These counts equal one download's, which shows that the second run's deletes cleared the
		// first run's rows: the feed has three wcc days and two sdb days.
		assertEquals(3, count("observation", "0"));
		assertEquals(2, count("observation", "1"));
		// The wcc reading with an unknown session value is left out.
		assertEquals(6, count("reading", "0"));
		assertEquals(2, count("reading", "1"));
		assertTrue(new File(app.getFilesDir(), "prayers_mobile.html").length() > 0);
		assertTrue(new File(app.getFilesDir(), "pope_intent.html").length() > 0);
	}

	@Test
	public void refreshWithoutServerShowsTheFailure() throws Exception {
		// Binding port 0 and then closing the socket yields a port with nothing listening, so the
		// update fails with ConnectException.
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		TestUtil.preferences("lang", "zh-Hant", "server", "http://127.0.0.1:" + socket.getLocalPort() + "/");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestUtil.clickOptionsItem(activity, R.id.menu_refresh);
		// The refresh item only records the service start; the test runs that intent itself.
		Intent intent = shadowOf(app).getNextStartedService();
		Robolectric.buildService(UpdateService.class, intent).create().startCommand(0, 1);
		TestUtil.waitFor(() -> ShadowToast.getLatestToast() != null);
		// The message starts with the exception's class name, matching the e.toString() that
		// UpdateService reports.
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("更新失敗：java.net.ConnectException"));
		// Nothing was stored, because the first fetch failed before any transaction began.
		assertEquals(0, count("observation", "0"));
	}

	private static void addDay(SQLiteDatabase db, Date date, int sdb, String summary, String mass) {
		ContentValues values = new ContentValues();
		values.put("date", date.toString());
		values.put("summary", summary);
		values.put("sdb", sdb);
		db.insert("observation", null, values);
		// The same values are reused for the reading: summary is removed and session and content
		// are added, so the row keeps date and sdb.
		values.remove("summary");
		values.put("session", DailyDatabase.Session.mass.getValue());
		values.put("content", mass);
		db.insert("reading", null, values);
	}

	private static ListView dayList(MainActivity activity) {
		DayListFragment f = (DayListFragment) activity.getSupportFragmentManager().findFragmentByTag("DayList");
		return f.getListView();
	}

	private static String row(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void dayListShowsTheChosenCalendarAndSwitchesFromTheMenu() {
		TestUtil.preferences("lang", "zh-Hans");
		// Index 0 of the default range is today.
		Date today = UpdateService.calculateDefaultDateRange()[0];
		SQLiteDatabase db = new DailyDatabase(app).getWritableDatabase();
		// wcc gets today, and sdb gets today and an old day, so switching calendars changes which
		// row shows.
		addDay(db, today, 0, "聖誕節", "<p>彌撒</p>");
		addDay(db, Date.valueOf("2000-01-01"), 1, "舊的日子", "");
		addDay(db, today, 1, "慈幼會節日", "");
		db.close();

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = dayList(activity);
		TestUtil.waitFor(() -> list.getAdapter().getCount() == 1);
		// The date line is compared with a Traditional Chinese locale format, while the summary
		// below comes out in Simplified characters under zh-Hans.
		assertEquals(String.format(java.util.Locale.TRADITIONAL_CHINESE, "%tm 月 %td 日 %tA", today, today, today),
				row(list, 0, android.R.id.text1));
		assertEquals("圣诞节", row(list, 0, android.R.id.text2));

		TestUtil.clickOptionsItem(activity, R.id.menu_sdb);
		// The menu stores the calendar choice as the institute preference.
		assertEquals("sdb", app.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("institute", null));
		// Rows more than 21 days before the calendar's latest day are not listed.
		TestUtil.waitFor(() -> list.getAdapter().getCount() == 1 && row(list, 0, android.R.id.text2).equals("慈幼会节日"));
		// With rows present, no empty-calendar dialog should be showing.
		assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void emptyDayListOffersTheDownload() {
		TestUtil.preferences("lang", "zh-Hant");
		// With no rows in the database, the activity offers a download.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestUtil.waitFor(() -> ShadowDialog.getLatestDialog() != null);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("沒有日曆資料", shadowOf(dialog).getTitle().toString());

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(UpdateService.class.getName(), service.getComponent().getClassName());
		// The started intent carries a status receiver, so progress can reach the activity.
		assertNotNull(service.getParcelableExtra("com.lanlarex.mhchina.extra.STATUS_RECEIVER"));
	}

	@Test
	public void pickingADayAndASessionShowsThatReading() {
		TestUtil.preferences("lang", "zh-Hant");
		Date today = UpdateService.calculateDefaultDateRange()[0];
		SQLiteDatabase db = new DailyDatabase(app).getWritableDatabase();
		addDay(db, today, 0, "聖誕節", "<p>今日彌撒讀經</p>");
		db.close();

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = dayList(activity);
		TestUtil.waitFor(() -> list.getChildCount() == 1);
		shadowOf(list).performItemClick(0);
		TestUtil.waitFor(() -> ShadowDialog.getLatestDialog() != null);
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView sessions = menu.getListView();
		// There are nine entries, one per Session value; clicking position 3 opens the mass
		// reading that addDay stored.
		assertEquals(9, sessions.getAdapter().getCount());
		shadowOf(sessions).performItemClick(3);

		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ReadingActivity.class.getName(), intent.getComponent().getClassName());
		ReadingActivity reading = Robolectric.buildActivity(ReadingActivity.class, intent).setup().get();
		ReadingFragment f = (ReadingFragment) reading.getSupportFragmentManager().findFragmentByTag(ReadingFragment.TAG);
		// Waits until the fragment has handed HTML to its WebView.
		TestUtil.waitFor(() -> shadowOf(f.getWebView()).getLastLoadDataWithBaseURL() != null);
		assertTrue(TestUtil.shownHTML(f.getWebView()).contains("<p>今日彌撒讀經</p>"));
		// The title joins the date and the session's name.
		assertEquals(today + " 彌撒", reading.getSupportActionBar().getTitle());
	}
}
