/*
 * Lists recent days of observation rows for the selected institute and lets the user open a day's
 * reading. The institute is stored as "sdb" or "wcc" under the "institute" key of the
 * "preferences" SharedPreferences. onActivityCreated builds the adapter, reads that preference,
 * registers as its listener and starts loader 0. onLoadFinished swaps in the cursor, and asks
 * about downloading when the cursor is empty. The institute menu items only write the preference,
 * and onSharedPreferenceChanged then reloads. A tap sends the date to the DateSelectHandler if one
 * is set; otherwise it opens a session context menu that starts ReadingActivity.
 */
package com.lanlarex.mhchina.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.lanlarex.mhchina.DailyDatabase;
import com.lanlarex.mhchina.R;
import com.lanlarex.mhchina.service.UpdateService;
import com.lanlarex.mhchina.util.SimpleCursorLoader;
import com.lanlarex.mhchina.util.tcsc.TCSCManager;

import java.sql.Date;
import java.util.Locale;

public class DayListFragment extends SherlockListFragment
		implements LoaderManager.LoaderCallbacks<Cursor>, 
		SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Runs the day query off the main thread, and closes the database it opened once its cursor is
	 * closed.
	 */
	private static class CursorLoader extends SimpleCursorLoader {
		private final boolean mSDB;
		/**
		 * The cursor is registered with this observer, so a content change reported on it makes
		 * the loader load again.
		 */
		private final ForceLoadContentObserver mObserver;
		
		public CursorLoader(Context context, Date[] dateRange, boolean sdb) {
			super(context);
			mSDB = sdb;
			mObserver = new ForceLoadContentObserver();
		}

		@Override
		public Cursor loadInBackground() {
			SQLiteDatabase db = new DailyDatabase(getContext()).getReadableDatabase();
			
			// The sdb column is compared with "1" for sdb and "0" for wcc.
			String institute = mSDB ? "1" : "0";
			// The three positional arguments are the date offset for DATE(), then the sdb value
			// for the subquery and the sdb value for the outer query.
			String[] args = {"-21 day", institute, institute };
			// Rows are taken from 21 days before the institute's latest date up to that latest
			// date, so latest day D gives D-21 through D, which is 22 days. When the institute has
			// no rows, MAX is NULL, the comparison is never true and the cursor is empty.
			String query = "SELECT rowid AS _id,date,summary FROM observation WHERE " +
						   "date >= (SELECT DATE(MAX(date), ?) FROM observation WHERE sdb=?) " +
						   "AND sdb=? ORDER BY date";
			Cursor cursor = db.rawQuery(query, args);
			if(cursor != null) {
				// Ensure the cursor window is filled.
				cursor.getCount();
				
				cursor.registerContentObserver(mObserver);
			}
			
			return cursor;
		}
		
		@Override
		protected final void onCursorClosed(Cursor c) {
			// The database closed here is the DailyDatabase opened in loadInBackground, so every
			// query's database is released along with its cursor.
			SQLiteDatabase db = ((SQLiteCursor)c).getDatabase();
			if(db != null && db.isOpen())
				db.close();
		}
	}

	/**
	 * Column 1 (date) is shown as month, day and weekday text; every other column goes through
	 * toPreferred.
	 */
	static class DayItemViewBinder implements SimpleCursorAdapter.ViewBinder {
		private final TCSCManager tcsc;
		
		public DayItemViewBinder(Context context) {
			tcsc = TCSCManager.getInstance(context);
		}
		
		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			// Index 1 is the date column, because the query returns _id, date and summary in that
			// order.
			if(columnIndex == 1) {
				// Date.valueOf needs yyyy-mm-dd text and throws IllegalArgumentException
				// otherwise. The format prints a two-digit month, a two-digit day and the full
				// weekday name in the Traditional Chinese locale.
				Date date = Date.valueOf(cursor.getString(columnIndex));
				((TextView)view).setText(String.format(Locale.TRADITIONAL_CHINESE, "%tm 月 %td 日 %tA", date, date, date));
			} else
				((TextView)view).setText(tcsc.toPreferred(cursor.getString(columnIndex)));
			// Returning true tells the adapter that this binder set the view, so the adapter's
			// default binding is skipped.
			return true;
		}
	}
	
	/**
	 * Receives the date string from column 1 of the tapped row.
	 */
	interface DateSelectHandler {
		public void onDateSelect(String date);
	}
	
	public static final String TAG = "DayList";
	
	private SimpleCursorAdapter mAdapter;
	/**
	 * Mirrors the stored preference. Changes are compared against it, so reloads happen only when
	 * the institute really changes.
	 */
	private boolean mIsSDB;
	private DateSelectHandler mDateSelectHandler = null;
	
	@Override
	public final void onDestroy() {
		// This must be the same "preferences" file registered in onActivityCreated, or the
		// listener stays attached.
		SharedPreferences prefs = getActivity().getSharedPreferences("preferences",
				Context.MODE_PRIVATE);
		prefs.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}
	
	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		setHasOptionsMenu(true);
		
		String[] from = {"date", "summary"};
		int[] to = {android.R.id.text1, android.R.id.text2};
		mAdapter = new SimpleCursorAdapter(getActivity(),
				R.layout.day_list_item,
				null, from, to, 0);
		DayItemViewBinder viewBinder = new DayItemViewBinder(getActivity());
		mAdapter.setViewBinder(viewBinder);
		setListAdapter(mAdapter);
		// The list stays hidden until onLoadFinished delivers the first cursor.
		setListShown(false);
		
		SharedPreferences sp = getActivity().getSharedPreferences("preferences",
				Context.MODE_PRIVATE);
		// The default is "wcc" when the key is unset, and any value other than "sdb" counts as
		// wcc.
		String institute = sp.getString("institute", "wcc");
		mIsSDB = institute != null && institute.equals("sdb");
		sp.registerOnSharedPreferenceChangeListener(this);
		
		LoaderManager lm = getLoaderManager();
		lm.initLoader(0, null, this);
		
		final boolean dualPane = getResources().getBoolean(R.bool.dual_pane);
		ListView listView = getListView();
		registerForContextMenu(listView);
		// Long press is turned off, so the context menu opens only through onListItemClick.
		listView.setLongClickable(false);
		listView.setCacheColorHint(Color.TRANSPARENT);
		// Single-choice mode is used only in the dual-pane layout, so the tapped day stays checked
		// there.
		if(dualPane)
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}
	
	public final void setDateSelectHandler(DateSelectHandler handler) {
		mDateSelectHandler = handler;
	}
	
	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		TCSCManager tcsc = TCSCManager.getInstance(getActivity());
		
		MenuItem refreshItem = menu.add(Menu.NONE, R.id.menu_refresh, Menu.NONE,
				tcsc.toPreferred(R.string.description_refresh));
		refreshItem.setIcon(R.drawable.ic_menu_refresh)
				   .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		// Group 1 holds the two institute items, whose order values place them in the secondary
		// category.
		MenuItem wccItem = menu.add(1, R.id.menu_wcc, Menu.CATEGORY_SECONDARY + 1, 
				tcsc.toPreferred(R.string.description_wcc));
		wccItem.setCheckable(true);
		wccItem.setChecked(!mIsSDB);
		
		MenuItem sdbItem = menu.add(1, R.id.menu_sdb, Menu.CATEGORY_SECONDARY + 2, 
				tcsc.toPreferred(R.string.description_sdb));
		sdbItem.setCheckable(true);
		sdbItem.setChecked(mIsSDB);
		
		// Making the group exclusive lets only one institute item be checked at a time.
		menu.setGroupCheckable(1, true, true);
	}
	
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		int itemid = item.getItemId();
		
		if(itemid == R.id.menu_refresh) {
			((MainActivity)getActivity()).triggerRefresh();
		} else {
			if(itemid == R.id.menu_sdb || itemid == R.id.menu_wcc) {
				boolean sdb = itemid == R.id.menu_sdb;
				
				// Picking the institute that is already active writes nothing.
				if(sdb != mIsSDB) {
					String institute = sdb ? "sdb" : "wcc";
					// Writing the preference fires onSharedPreferenceChanged, which updates mIsSDB
					// and restarts the loader.
					getActivity().getSharedPreferences("preferences", Context.MODE_PRIVATE)
								 .edit().putString("institute", institute).commit();
				}
			}

			// Institute items are passed on to super as well.
			ret = super.onOptionsItemSelected(item);
		}
		
		return ret;
	}
	
	@Override
	public final void onListItemClick (ListView l, View v, int position, long id) { 
		super.onListItemClick(l, v, position, id);
		
		ListAdapter adapter = this.getListAdapter();
		// The adapter returns its cursor moved to this row, so getString(1) reads this row's date.
		Cursor cursor = (Cursor)adapter.getItem(position);
		Log.d(TAG, "item clicked: " + id + " date: " + cursor.getString(1));
		
		if(mDateSelectHandler != null)
			mDateSelectHandler.onDateSelect(cursor.getString(1));
		else {
			// Without a handler, let the user pick a session from the context menu.
			getActivity().openContextMenu(v);
		}
	}
	
	@Override
	public final void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		TCSCManager tcsc = TCSCManager.getInstance(getActivity());
		
		// Nine session entries are added in fixed order. Each id is mapped back to a Session in
		// onSessionMenuItemClick.
		menu.add(Menu.NONE, R.id.menu_session_ordo, Menu.FIRST + 0, 
				tcsc.toPreferred(R.string.menu_session_ordo));
		menu.add(Menu.NONE, R.id.menu_session_saint, Menu.FIRST + 1, 
				tcsc.toPreferred(R.string.menu_session_saint));
		menu.add(Menu.NONE, R.id.menu_session_thought, Menu.FIRST + 2, 
				tcsc.toPreferred(R.string.menu_session_thought));
		menu.add(Menu.NONE, R.id.menu_session_mass, Menu.FIRST + 3, 
				tcsc.toPreferred(R.string.menu_session_mass));
		menu.add(Menu.NONE, R.id.menu_session_let, Menu.FIRST + 4, 
				tcsc.toPreferred(R.string.menu_session_let));
		menu.add(Menu.NONE, R.id.menu_session_lod, Menu.FIRST + 5, 
				tcsc.toPreferred(R.string.menu_session_lod));
		menu.add(Menu.NONE, R.id.menu_session_med, Menu.FIRST + 6, 
				tcsc.toPreferred(R.string.menu_session_med));
		menu.add(Menu.NONE, R.id.menu_session_ves, Menu.FIRST + 7, 
				tcsc.toPreferred(R.string.menu_session_ves));
		menu.add(Menu.NONE, R.id.menu_session_comp, Menu.FIRST + 8, 
				tcsc.toPreferred(R.string.menu_session_comp));
	}
	
	/**
	 * Maps a context menu id to a Session and starts ReadingActivity with that row's date. It
	 * returns false for any other id so the caller can pass the item on.
	 */
	private boolean onSessionMenuItemClick(android.view.MenuItem item, int position) {
		boolean ret = true;
		
		DailyDatabase.Session sess;
		int id = item.getItemId();
		
		if(id == R.id.menu_session_ordo) 
			sess = DailyDatabase.Session.ordo;
		else if(id == R.id.menu_session_saint)
			sess = DailyDatabase.Session.saint;
		else if(id == R.id.menu_session_thought)
			sess = DailyDatabase.Session.thought;
		else if(id == R.id.menu_session_mass)
			sess = DailyDatabase.Session.mass;
		else if(id == R.id.menu_session_let)
			sess = DailyDatabase.Session.let;
		else if(id == R.id.menu_session_lod)
			sess = DailyDatabase.Session.lod;
		else if(id == R.id.menu_session_med)
			sess = DailyDatabase.Session.med;
		else if(id == R.id.menu_session_ves)
			sess = DailyDatabase.Session.ves;
		else if(id == R.id.menu_session_comp)
			sess = DailyDatabase.Session.comp;
		else {
			ret = false;
			// This only gives sess a value; the false result skips the branch that would use it.
			sess = DailyDatabase.Session.ordo;
		}
		
		if(ret) {
			ListAdapter adapter = this.getListAdapter();
			Cursor cursor = (Cursor)adapter.getItem(position);
			
			String date = cursor.getString(1);
			Log.d(TAG, "date: " + date + " session: " + sess.toString());
			Intent i = new Intent(getActivity(), ReadingActivity.class);
			i.putExtra(ReadingFragment.EXTRA_DATE, date);
			// The session is passed as its enum name.
			i.putExtra(ReadingFragment.EXTRA_SESSION, sess.toString());
			
			getActivity().startActivity(i);
		}
		
		return ret;
	}
	
	@Override
	public final boolean onContextItemSelected(android.view.MenuItem item) {
		// position is the row the menu was opened for, whether by long press or by openContextMenu
		// in onListItemClick.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		boolean ret = this.onSessionMenuItemClick(item, info.position);
		
		if(!ret) 
			ret = super.onContextItemSelected(item);
		
		return ret;
	}
	
	/**
	 * Restarting drops the current loader and runs the query again with the current mIsSDB.
	 */
	public final void reload() {
		LoaderManager lm = getLoaderManager();
		lm.restartLoader(0, null, this);
	}
	
	@Override
	public final Loader<Cursor> onCreateLoader(int id, Bundle args) {	
		return new CursorLoader(getActivity(), UpdateService.calculateDefaultDateRange(), mIsSDB);
	}
	
	@Override
	public final void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		mAdapter.swapCursor(data);
		
		if(isResumed()) setListShown(true);
		else setListShownNoAnimation(true);
		
		// An empty result means no days are stored for this institute, so the user is offered a
		// download.
		if(data.getCount() == 0)
			askForDownload();
	}
	
	@Override
	public final void onLoaderReset(Loader<Cursor> loader) {
		mAdapter.swapCursor(null);
	}
	
	@Override
	public final void onSharedPreferenceChanged(SharedPreferences sp, String key) {
		if(key.equals("institute")) {
			String institute = sp.getString("institute", "wcc");
			boolean isSdb = institute != null && institute.equals("sdb");
			
			if(isSdb != mIsSDB) {
				mIsSDB = isSdb;
				LoaderManager lm = getLoaderManager();
				lm.restartLoader(0, null, this);
				// The spinner and the menu rebuild run only while resumed. invalidateOptionsMenu
				// rebuilds the menu so the check marks follow the new institute.
				if(isResumed()) {
					setListShown(false);
					getSherlockActivity().invalidateOptionsMenu();
				}
			}
		}
	}
	
	/**
	 * Yes calls MainActivity.triggerRefresh; No cancels the dialog.
	 */
	private void askForDownload() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder
			.setTitle(R.string.title_no_ordo)
			.setMessage(R.string.description_no_ordo)
			.setPositiveButton(R.string.download_yes, (dialog, id) -> {
				// Download
				((MainActivity)getActivity()).triggerRefresh();
			})
			.setNegativeButton(R.string.download_no, (dialog, id) -> {
					// Cancel
					dialog.cancel();
			});
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
