/*
 * Runs one update per intent on the IntentService worker thread. For each institute in turn it
 * fetches that calendar's days for the default range as JSON and replaces their rows through
 * storeDays, then downloads each local file into app-private storage. fetch reads a whole HTTP 200
 * response into memory, and the server base from the preferences is prefixed to every path. Each
 * calendar is stored in its own transaction, so a failure in a later calendar or file keeps what
 * earlier steps committed, and the failure is reported with the exception's text.
 */
package com.lanlarex.mhchina.service;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.lanlarex.mhchina.DailyDatabase;
import com.lanlarex.mhchina.R;
import com.lanlarex.mhchina.util.ReverseEnumMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Date;
import java.util.Calendar;

/**
 * Downloads the days and readings of the default date range for both calendars from the feed
 * server, then the local files. Progress goes to the ResultReceiver in EXTRA_STATUS_RECEIVER: 3
 * when started, 4 once both calendars are stored, 1 when done, 2 on failure with the message in
 * Intent.EXTRA_TEXT.
 */
public class UpdateService extends IntentService {
	private static final String TAG = "UpdateService";

	public static final String EXTRA_STATUS_RECEIVER = "com.lanlarex.mhchina.extra.STATUS_RECEIVER";

	public static final int STATUS_FINISHED = 1;
	public static final int STATUS_ERROR = 2;
	public static final int STATUS_RUNNING = 3;
	public static final int STATUS_RELOAD = 4;

	/** The number of days after today that the daily list shows. */
	private static final int DAYS = 21;

	/**
	 * The index of each institute is the value stored in the sdb column, so this order must stay
	 * wcc then sdb to match DailyDatabase.
	 */
	private static final String[] INSTITUTES = { "wcc", "sdb" };

	private static final String[] LOCAL_FILES = { "prayers_mobile.html", "pope_intent.html" };

	private static final ReverseEnumMap<DailyDatabase.Session> SESSIONS
		= new ReverseEnumMap<DailyDatabase.Session>(DailyDatabase.Session.class);

	public UpdateService() {
		super(TAG);
	}

	/**
	 * @return today and the day DAYS days after it
	 */
	public static Date[] calculateDefaultDateRange() {
		Calendar c = Calendar.getInstance();
		// java.sql.Date prints as yyyy-mm-dd, which is the form the days query sends for from and
		// to.
		Date from = new Date(c.getTimeInMillis());
		c.add(Calendar.DAY_OF_MONTH, DAYS);
		return new Date[] { from, new Date(c.getTimeInMillis()) };
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final ResultReceiver receiver = intent.getParcelableExtra(EXTRA_STATUS_RECEIVER);
		send(receiver, STATUS_RUNNING, Bundle.EMPTY);

		try {
			// The stored server is joined directly to each path, so it has to end with a slash.
			String server = getSharedPreferences("preferences", Context.MODE_PRIVATE)
				.getString("server", getString(R.string.default_server));
			Date[] range = calculateDefaultDateRange();

			// The sdb column holds the calendar's index: 0 for wcc, 1 for sdb.
			for (int sdb = 0; sdb < INSTITUTES.length; sdb++) {
				String query = String.format("days?institute=%s&from=%s&to=%s", INSTITUTES[sdb], range[0], range[1]);
				storeDays(new JSONArray(new String(fetch(server + query), "UTF-8")), sdb);
			}
			// STATUS_RELOAD tells the receiver the database is complete before the local files are
			// fetched.
			send(receiver, STATUS_RELOAD, Bundle.EMPTY);

			for (String filename : LOCAL_FILES) {
				// The whole file is fetched before the output is opened, so a failed download
				// leaves the previous copy untouched.
				byte[] data = fetch(server + filename);
				OutputStream os = openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					os.write(data);
				} finally {
					os.close();
				}
			}

			send(receiver, STATUS_FINISHED, Bundle.EMPTY);
		} catch (IOException | JSONException | IllegalArgumentException e) {
			Log.e(TAG, "update failed", e);
			Bundle bundle = new Bundle(1);
			bundle.putString(Intent.EXTRA_TEXT, e.toString());
			send(receiver, STATUS_ERROR, bundle);
		}
	}

	private static void send(ResultReceiver receiver, int resultCode, Bundle resultData) {
		if (receiver != null) {
			receiver.send(resultCode, resultData);
		}
	}

	private static byte[] fetch(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Any response other than 200 becomes an IOException naming the URL and the code.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException(url + ": HTTP " + conn.getResponseCode());
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			byte[] buffer = new byte[2048];
			int count;
			while ((count = is.read(buffer)) != -1) {
				os.write(buffer, 0, count);
			}
			is.close();
			return os.toByteArray();
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Replaces the stored rows of each given date in one calendar. The days are objects with
	 * "date", "summary" and "readings", an array of {"session": value, "content": html}.
	 */
	private void storeDays(JSONArray days, int sdb) throws JSONException {
		SQLiteDatabase db = new DailyDatabase(this).getWritableDatabase();
		try {
			db.beginTransaction();
			for (int i = 0; i < days.length(); i++) {
				JSONObject day = days.getJSONObject(i);
				// Parsing and reprinting the date rejects a malformed value with
				// IllegalArgumentException before any row of this day changes.
				String date = Date.valueOf(day.getString("date")).toString();
				String[] whereArgs = { date, Integer.toString(sdb) };
				// Deleting the date's rows in this calendar first makes a repeated download
				// replace them rather than collide with the primary keys.
				db.delete("observation", "date=? AND sdb=?", whereArgs);
				db.delete("reading", "date=? AND sdb=?", whereArgs);

				ContentValues values = new ContentValues(3);
				values.put("date", date);
				values.put("summary", day.getString("summary"));
				values.put("sdb", sdb);
				db.insert("observation", null, values);

				JSONArray readings = day.getJSONArray("readings");
				for (int j = 0; j < readings.length(); j++) {
					JSONObject reading = readings.getJSONObject(j);
					// Readings whose session value yields null from the reverse map are skipped
					// rather than stored.
					DailyDatabase.Session session = SESSIONS.get(reading.getInt("session"));
					if (session == null) {
						continue;
					}
					values = new ContentValues(4);
					values.put("date", date);
					values.put("session", session.getValue());
					values.put("sdb", sdb);
					values.put("content", reading.getString("content"));
					db.insert("reading", null, values);
				}
			}
			// Without this call, endTransaction rolls back every day of this calendar, for example
			// when a JSONException stops the loop halfway.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}
}
