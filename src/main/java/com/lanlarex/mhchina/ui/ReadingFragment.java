/*
 * Displays the reading for one date and one session, rendered as HTML in the inherited web view. A
 * background CursorLoader selects rows by date, session number and an sdb flag. onLoadFinished
 * keeps the cursor, and loadContent wraps the first row's content in an HTML page. In dual-pane
 * layouts, a row of session tabs is inserted above the web view, and tapping one restarts the
 * loader for that session. Switching the "institute" preference to or from "sdb" also restarts the
 * loader. The scroll offset is held in mScrollPosY and applied once after the next load.
 */
package com.lanlarex.mhchina.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.lanlarex.mhchina.DailyDatabase;
import com.lanlarex.mhchina.DailyDatabase.Session;
import com.lanlarex.mhchina.R;
import com.lanlarex.mhchina.util.SimpleCursorLoader;
import com.lanlarex.mhchina.util.tcsc.TCSCManager;

import java.sql.Date;

public class ReadingFragment extends BaseWebViewFragment
	implements LoaderManager.LoaderCallbacks<Cursor>,
			   SharedPreferences.OnSharedPreferenceChangeListener
{
	public static final String TAG = "Reading";

	public static final String EXTRA_DATE    = "com.lanlarex.mhchina.extra.DATE";
	public static final String EXTRA_SESSION = "com.lanlarex.mhchina.extra.SESSION";

	private Date    mDate;
	private Session mSession;
	private boolean mIsDualPane;
	/**
	 * -1 means no scroll is pending. Any value of 0 or more is applied by the next loadContent and
	 * then reset to -1.
	 */
	private int     mScrollPosY  = -1;
	private Cursor  mCursor;
	private TCSCManager tcsc;
	private TabWidget   mSessionTabWidget;
	/**
	 * True when the "institute" preference equals "sdb"; the query compares it as "1" or "0".
	 */
	private boolean     mIsSDB;



	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		// Date.valueOf accepts only yyyy-[m]m-[d]d and Session.valueOf only an exact enum name;
		// both throw IllegalArgumentException otherwise, so both extras must be present and valid.
		mDate = Date.valueOf(args.getString(EXTRA_DATE));
		mSession = Session.valueOf(args.getString(EXTRA_SESSION));
		mIsDualPane = getActivity().getResources().getBoolean(R.bool.dual_pane);
	}

	@Override
	public final void onDestroy() {
		SharedPreferences prefs
			= getActivity().getSharedPreferences("preferences", Context.MODE_PRIVATE);
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public final void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		SharedPreferences prefs
			= getActivity().getSharedPreferences("preferences", Context.MODE_PRIVATE);
		// An unset preference falls back to "wcc", so it reads as not sdb.
		mIsSDB = prefs.getString("institute", "wcc").equals("sdb");
		// Registered here and unregistered in onDestroy.
		prefs.registerOnSharedPreferenceChangeListener(this);
		tcsc = TCSCManager.getInstance(getActivity());

		if (mIsDualPane) {
			// Session and scroll are restored only in dual pane, matching onSaveInstanceState,
			// which saves them only in that mode.
			if (savedInstanceState != null) {
				String sessionName = savedInstanceState.getString(EXTRA_SESSION);
				if (sessionName != null) {
					mSession = Session.valueOf(sessionName);
				}
				mScrollPosY = savedInstanceState.getInt("scroll.y", -1);
			}
			setupSessionTabs();
		}
		// Started last, so the loader queries the restored session and can deliver at once.
		getLoaderManager().initLoader(0, null, this);
	}

	private void createSessionTab(TabWidget tabWidget, Session session, int title) {
		View item = getActivity()
			.getLayoutInflater()
			.inflate(R.layout.session_tab_item, tabWidget, false);
		TextView text = (TextView)item.findViewById(android.R.id.title);
		text.setText(
			tcsc.toPreferred(getResources().getString(title))
		);
		tabWidget.addView(item);
		// The tab is made unfocusable, so it reacts to clicks only; its tag carries the session
		// that SessionTabClickListener reads back.
		item.setOnFocusChangeListener(null);
		item.setFocusable(false);
		item.setSelected(mSession == session);
		item.setTag(session);
		item.setOnClickListener(new SessionTabClickListener());
	}

	private void setupSessionTabs() {
		// place session tabs at head of web view
		ViewGroup webViewParent = (ViewGroup)getWebView().getParent();
		mSessionTabWidget = (TabWidget)getActivity()
			.getLayoutInflater()
			.inflate(R.layout.session_tab_widget, webViewParent, false)
			.findViewById(android.R.id.tabs);
		mSessionTabWidget.setOnFocusChangeListener(null);
		mSessionTabWidget.setFocusable(false);
		// The order of these calls is the order of the tabs.
		createSessionTab(mSessionTabWidget, Session.ordo, R.string.session_ordo);
		createSessionTab(mSessionTabWidget, Session.saint, R.string.session_saint);
		createSessionTab(mSessionTabWidget, Session.thought, R.string.session_thought);
		createSessionTab(mSessionTabWidget, Session.mass, R.string.session_mass);
		createSessionTab(mSessionTabWidget, Session.let, R.string.session_let);
		createSessionTab(mSessionTabWidget, Session.lod, R.string.session_lod);
		createSessionTab(mSessionTabWidget, Session.med, R.string.session_med);
		createSessionTab(mSessionTabWidget, Session.ves, R.string.session_ves);
		createSessionTab(mSessionTabWidget, Session.comp, R.string.session_comp);
		webViewParent.addView(mSessionTabWidget, 0);
	}

	/**
	 * Builds the date string, a space and the converted session name; it needs tcsc, so it works
	 * only after onActivityCreated.
	 */
	public final String getTitle() {
		int title;
		switch (mSession) {
		case ordo: title = R.string.session_ordo; break;
		case saint: title = R.string.session_saint; break;
		case thought: title = R.string.session_thought; break;
		case mass: title = R.string.session_mass; break;
		case let: title = R.string.session_let; break;
		case lod: title = R.string.session_lod; break;
		case med: title = R.string.session_med; break;
		case ves: title = R.string.session_ves; break;
		case comp: title = R.string.session_comp; break;
		default: title = android.R.string.unknownName;
		}
		return mDate.toString() + " " +
			tcsc.toPreferred(getResources().getString(title));
	}

	private void loadContent() {
		// Only the first row is used, and column 1 is content because the query selects _id first.
		if (mCursor.getCount() > 0) {
			mCursor.moveToFirst();
			StringBuilder sb = new StringBuilder(
				"<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"/>" +
				"<meta charset=\"utf-8\" /><link rel=\"stylesheet\" type=\"text/css\" href=\"local.css\" /></head><body>"
			);
			// Only the stored reading is converted; the surrounding HTML wrapper is fixed.
			sb.append(
				tcsc.toPreferred(mCursor.getString(1)));
			sb.append("</body></html>");

			WebView webview = this.getWebView();
			if (webview != null) {
				loadHTML(sb.toString());
			}
		}
		else if (getWebView() != null) {
			// A session without a reading shows an empty page.
			loadHTML("");
		}
		// The pending scroll is applied right after the page is handed over and then cleared, so
		// it takes effect once.
		if (mScrollPosY >= 0) {
			setScrollY(mScrollPosY);
			mScrollPosY = -1;
		}
	}

	private static class CursorLoader
		extends SimpleCursorLoader
	{
		private final Date    mDate;
		private final Session mSession;
		private final boolean mSDB;
		private SQLiteDatabase mdb;
		private final Loader<Cursor>.ForceLoadContentObserver mObserver;

		public CursorLoader(Context context, Date date, Session session, boolean sdb) {
			super(context);
			mDate    = date;
			mSession = session;
			mSDB     = sdb;
			mObserver= new Loader.ForceLoadContentObserver();
		}

		public Cursor loadInBackground() {
			DailyDatabase ddb = new DailyDatabase(getContext());
			// The database is kept in a field so onCursorReset can close it when the cursor is
			// released.
			mdb = ddb.getReadableDatabase();

			Cursor c = mdb
				.rawQuery("SELECT rowid AS _id,content FROM reading WHERE date=? AND session=? AND sdb=?",
						new String[] {
							mDate.toString(),
							Integer.toString(mSession.getValue()),
							mSDB ? "1" : "0"
						});
			if (c != null) {
				// force the query to run here, in the background
				c.getCount();
				// The observer forces a reload when the cursor's content changes.
				c.registerContentObserver(mObserver);
			}
			return c;
		}

		@Override
		protected void onCursorReset() {
			if (mdb != null && mdb.isOpen()) {
				mdb.close();
			}
			mdb = null;
		}
	}

	public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The loader reads mSession and mIsSDB as they are now. restartLoader calls this again,
		// which is why tab clicks and preference changes update those fields before restarting.
		return new CursorLoader(getActivity(), mDate, mSession, mIsSDB);
	}

	public final void onLoadFinished (Loader<Cursor> loader, Cursor data) {
		// The loader owns the cursor; it is kept here only for loadContent to read.
		mCursor = data;
		loadContent();
	}

	public final void onLoaderReset (Loader<Cursor> loader) {
		mCursor = null;
	}

	@Override
	public final void onWebViewPause() {
		// Saves the offset so the next loadContent can restore it.
		mScrollPosY = this.getWebView().getScrollY();
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		Log.d(TAG, "saving instance state!");
		if (mIsDualPane) {
			// The session is stored by enum name so Session.valueOf can read it back in
			// onActivityCreated.
			outState.putString(EXTRA_SESSION, mSession.toString());
			WebView web = getWebView();
			if (web != null) outState.putInt("scroll.y", web.getScrollY());
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected final boolean shouldOverrideUrlLoading(WebView view, final String url) {
		// Returning false lets links load inside this web view.
		return false;
	}

	@Override
	public final void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if (key.equals("institute")) {
			boolean isSDB = prefs.getString("institute", "wcc").equals("sdb");
			// Reloads only when the flag flips; moving between two values other than "sdb" keeps
			// isSDB false and triggers no reload.
			if (isSDB != mIsSDB) {
				mIsSDB = isSDB;
				getLoaderManager().restartLoader(0, null, this);
			}
		}
	}

	private class SessionTabClickListener implements View.OnClickListener {
		public void onClick(View v) {
			Session session = (Session)v.getTag();
			mSession = session;
			getLoaderManager().restartLoader(0, null, ReadingFragment.this);
			int tabCount = mSessionTabWidget.getChildCount();
			for(int i = 0; i < tabCount; ++i) {
				View child = mSessionTabWidget.getChildAt(i);
				child.setSelected(child == v);
			}
			// loadContent applies this 0 when the new session's cursor arrives, so the new page
			// opens at the top.
			mScrollPosY = 0; // reset to top of the page
		}
	}
}
