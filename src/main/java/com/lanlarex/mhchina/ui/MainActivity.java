/*
 * Hosts the app's four tabs (day list, reference, Bible, misc). When the layout has a detail pane,
 * opened content is shown beside the tab's list instead of in a separate activity. Each tab's
 * TabListener attaches its list fragment to the main container together with the newest fragment
 * from that tab's detail list, so switching tabs detaches and later restores what the pane was
 * showing. The reference tab keeps a stack of detail fragments mirrored by breadcrumb views, and
 * crumb clicks and the back key unwind both together. A retained UpdaterFragment owns the receiver
 * that triggerRefresh hands to UpdateService and turns its status codes into the progress spinner
 * and day list reloads.
 */
package com.lanlarex.mhchina.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.Tab;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Window;
import com.lanlarex.mhchina.DailyDatabase;
import com.lanlarex.mhchina.R;
import com.lanlarex.mhchina.service.UpdateService;
import com.lanlarex.mhchina.util.DetachableResultReceiver;
import com.lanlarex.mhchina.util.tcsc.TCSCManager;

import java.sql.Date;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends SherlockFragmentActivity implements ReferenceFragment.OpenHandler, DayListFragment.DateSelectHandler, BibleBookListFragment.OpenHandler, MiscFragment.OpenHandler {
	private static final String TAG = "MainActivity";
	/**
	 * Matches a path of exactly one segment followed by a slash, such as "a/". Both "a/b/" and "a"
	 * fail, because the segment may not contain a slash and the slash must end the string.
	 */
	private static final Pattern TWO_LEVEL_PATTERN = Pattern.compile("^[^/]+/$");

	/**
	 * True only when the layout has a detail pane. The three detail lists and the crumb bar are
	 * created only in that case and stay null otherwise.
	 */
	private boolean mDualPane = false;
	/**
	 * Holds at most the one ReadingFragment shown for the day list tab, so the tab listener can
	 * detach and reattach it on tab switches.
	 */
	private ArrayList<Fragment> mDayListDetailFragments;
	/**
	 * Stack of reference detail fragments. Index 0 is the top-level fragment, which has no crumb,
	 * and fragment k has its crumb at view k - 1 in mRefDetailCrumbs.
	 */
	private ArrayList<Fragment> mRefDetailFragments;
	private TabWidget mRefDetailCrumbs;
	/**
	 * Holds at most the Bible fragment last opened in the detail pane.
	 */
	private ArrayList<Fragment> mBibleDetailFragments;

	private TCSCManager tcsc;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this comes ahead of
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		// Starts hidden; UpdaterFragment turns it on while an update is running.
		setSupportProgressBarIndeterminateVisibility(false);

		// A detail view exists only in the dual-pane layout, so its presence decides the mode.
		View detailPane = findViewById(R.id.detail);
		if (detailPane != null) {
			mDualPane = true;
			// place to save the references to the fragments on the detail pane
			mDayListDetailFragments = new ArrayList<Fragment>(1);
			mRefDetailFragments = new ArrayList<Fragment>();
			mBibleDetailFragments = new ArrayList<Fragment>();

			ViewGroup parent = (ViewGroup) detailPane.getParent();
			// The crumb bar is inflated against the detail pane's parent and inserted at index 0
			// so it comes before the pane. It stays hidden until a nested reference is opened and
			// is made unfocusable so it takes no focus.
			mRefDetailCrumbs = (TabWidget) getLayoutInflater().inflate(R.layout.session_tab_widget, parent, false);
			mRefDetailCrumbs.setVisibility(View.GONE);
			mRefDetailCrumbs.setOnFocusChangeListener(null);
			mRefDetailCrumbs.setFocusable(false);
			parent.addView(mRefDetailCrumbs, 0);
		}

		tcsc = TCSCManager.getInstance(this);

		ActionBar ab = getSupportActionBar();
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		Resources res = getResources();

		// Tab order fixes the indices used elsewhere: 0 is the day list (updateDayList) and 1 is
		// the reference tab (onBackPressed). Each title passes through tcsc.toPreferred.
		ActionBar.Tab tab = ab.newTab()
			.setText(tcsc.toPreferred(res.getString(R.string.description_daylist)))
			.setTabListener(new DayListTabListener(this, mDayListDetailFragments));
		ab.addTab(tab);

		tab = ab.newTab()
			.setText(tcsc.toPreferred(res.getString(R.string.description_reference)))
			.setTabListener(new RefTabListener(this, this, mRefDetailFragments));
		ab.addTab(tab);

		tab = ab.newTab()
			.setText(tcsc.toPreferred(res.getString(R.string.description_bible)))
			.setTabListener(new TabListener<BibleBookListFragment>(this, BibleBookListFragment.TAG, BibleBookListFragment.class, mBibleDetailFragments));
		ab.addTab(tab);

		tab = ab.newTab()
			.setText(tcsc.toPreferred(res.getString(R.string.description_misc)))
			.setTabListener(new MiscTabListener());
		ab.addTab(tab);

		FragmentManager fm = getSupportFragmentManager();
		// UpdaterFragment retains its instance, so after a recreation it is already in the
		// manager; adding another would create a second receiver.
		if (fm.findFragmentByTag(UpdaterFragment.TAG) == null) {
			UpdaterFragment updaterFragment = new UpdaterFragment();
			fm.beginTransaction().add(updaterFragment, UpdaterFragment.TAG).commit();
		}

		Log.d(TAG, "created MainActivity");
	
		// A restored tab index takes precedence; otherwise a fresh dual-pane start fills the
		// detail pane with today's reading.
		if (savedInstanceState != null && savedInstanceState.containsKey("tab")) {
			ab.setSelectedNavigationItem(savedInstanceState.getInt("tab"));
			Log.d(TAG, "restored tab");
		}
		else if (mDualPane) {
			// java.sql.Date.toString gives the yyyy-mm-dd form that onDateSelect passes on to
			// ReadingFragment.
			Date today = new Date(new java.util.Date().getTime());
			onDateSelect(today.toString());
		}
	}

	/**
	 * Start triggering refresh immediately.
	 */
	final void triggerRefresh() {
		// The receiver lets UpdateService send status back to UpdaterFragment. If the fragment is
		// not found, the service is started without one.
		Intent intent = new Intent(Intent.ACTION_SYNC, null, this, UpdateService.class);
		UpdaterFragment updaterFragment = (UpdaterFragment) getSupportFragmentManager().findFragmentByTag(UpdaterFragment.TAG);
		if (updaterFragment != null) {
			intent.putExtra(UpdateService.EXTRA_STATUS_RECEIVER, updaterFragment.mReceiver);
		}
		startService(intent);
	}

	@Override
	protected final void onStart() {
		super.onStart();
	}

	@Override
	protected final void onStop() {
		super.onStop();
	}

	@Override
	protected final void onPause() {
		super.onPause();
	}

	@Override
	protected final void onResume() {
		super.onResume();
	}

	@Override
	protected final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate to reselect the same tab after recreation.
		outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
	}

	/**
	 * Updates the indeterminate refresh status.
	 *
	 * @param updating Whether the app is currently receiving updates.
	 */
	private void updateRefreshStatus(boolean updating) {
		// The spinner and the refresh button swap places, so the button hides while updating. The
		// button may be absent from the current menu, hence the null check.
		setSupportProgressBarIndeterminateVisibility(updating);

		View refreshButton = findViewById(R.id.menu_refresh);
		if (refreshButton != null) refreshButton.setVisibility(updating ? View.GONE : View.VISIBLE);
	}

	/**
	 * Reloads the day list if its tab is currently selected.
	 */
	private void updateDayList() {
		// only update if this is current menu
		if (getSupportActionBar().getSelectedNavigationIndex() == 0) {
			// Index 0 is the day list tab. Its fragment is looked up by tag and is skipped if it
			// is not in the manager.
			DayListFragment daylist = (DayListFragment) getSupportFragmentManager().findFragmentByTag(DayListFragment.TAG);
			if (daylist != null) {
				daylist.reload();
			}
		}
	}

	/**
	 * This callback method is called by DayListFragment when a date has
	 * been selected.
	 */
	@Override
	public final void onDateSelect(String date) {
		// Shows the ordo session for the given date in the detail pane and records that fragment
		// as the day list tab's only detail, replacing any earlier one.
		ReadingFragment f = new ReadingFragment();
		Bundle args = new Bundle(2);
		args.putString(ReadingFragment.EXTRA_DATE, date);
		args.putString(ReadingFragment.EXTRA_SESSION, DailyDatabase.Session.ordo.toString());
		f.setArguments(args);

		// Execute a transaction, replacing any existing fragment
		// with this one inside the frame.
		getSupportFragmentManager().beginTransaction()
			.replace(R.id.detail, f, ReadingFragment.TAG)
			.commit();
		// Clearing first keeps the list at one entry, which TabListener detaches and reattaches on
		// tab switches.
		mDayListDetailFragments.clear();
		mDayListDetailFragments.add(f);
	}

	/**
	 * Updates breadcrumb enabled and selected states by the order
	 * in which they are added.
	 */
	private void updateRefDetailCrumbs() {
		// Only the last crumb is selected and disabled; earlier ones stay enabled so they can be
		// clicked to go back. With three crumbs, views 0 and 1 are enabled and view 2 is selected.
		final int count = mRefDetailCrumbs.getChildCount();
		for (int i = 0; i < count; i++) {
			View v = mRefDetailCrumbs.getChildAt(i);
			v.setEnabled(i < count - 1);
			v.setSelected(i == count - 1);
		}
	}

	/**
	 * Pops the reference stack down to the fragment at mIndex and shows it. With fragments A, B,
	 * C, D and crumbs for B, C, D, clicking B's crumb (index 1) removes D and its crumb at view 2,
	 * then C and its crumb at view 1, and then shows B.
	 */
	private final class RefDetailCrumbClickListener implements View.OnClickListener {
		private final int mIndex;

		private RefDetailCrumbClickListener(int index) {
			mIndex = index;
		}

		@Override
		public void onClick(View v) {
			// Remove fragments
			int i;
			// Crumb views are offset by one from fragments because the top-level fragment has no
			// crumb, so fragment i's crumb is view i - 1. When the loop ends, i equals mIndex.
			for (i = mRefDetailFragments.size() - 1; i > mIndex; i--) {
				mRefDetailFragments.remove(i);
				mRefDetailCrumbs.removeViewAt(i - 1);
			}

			// Execute a transaction, replacing any existing fragment
			// with this one inside the frame.
			FragmentManager fm = getSupportFragmentManager();
			fm.beginTransaction()
				.replace(R.id.detail, mRefDetailFragments.get(i))
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
				.commit();

			updateRefDetailCrumbs();
		}
	}

	/**
	 * level is the stack index of the fragment the crumb returns to. Callers pass the stack size
	 * before pushing, so it equals the index of the new fragment.
	 */
	protected final void addRefDetailCrumbItem(String breadCrumbTitle, int level) {
		View item = getLayoutInflater().inflate(R.layout.lanlarex__fragment_bread_crumb_item, mRefDetailCrumbs, false);
		TextView text = (TextView) item.findViewById(android.R.id.title);
		text.setText(breadCrumbTitle);

		mRefDetailCrumbs.addView(item);
		item.setOnFocusChangeListener(null);
		item.setFocusable(false);
		item.setOnClickListener(new RefDetailCrumbClickListener(level));
		updateRefDetailCrumbs();
	}

	/**
	 * Pushes f onto the reference detail stack and shows it. A top-level open starts a new stack
	 * with no crumbs; any other open adds a crumb whose level is the index f is about to take,
	 * which is why the add at the end must come after the crumb step.
	 */
	private void addRefDetailFragment(Fragment f, String breadCrumbTitle, boolean isFromTopLevel) {
		FragmentManager fm = getSupportFragmentManager();

		if (isFromTopLevel) {
			mRefDetailFragments.clear();
			mRefDetailCrumbs.removeAllViews();
			mRefDetailCrumbs.setVisibility(View.GONE);
		}
		else {
			addRefDetailCrumbItem(breadCrumbTitle, mRefDetailFragments.size());
			mRefDetailCrumbs.setVisibility(View.VISIBLE);
			updateRefDetailCrumbs();
		}

		// Execute a transaction, replacing any existing fragment
		// with this one inside the frame.
		fm.beginTransaction()
			.setBreadCrumbTitle(breadCrumbTitle)
			.replace(R.id.detail, f)
			.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
			.commit();
		mRefDetailFragments.add(f);
	}

	/**
	 * True for a single-segment path ending in a slash; opening such a path resets the reference
	 * stack.
	 */
	private boolean isFromTopLevel(String path) {
		Matcher m = TWO_LEVEL_PATTERN.matcher(path);
		return m.matches();
	}

	@Override
	public final void openReferenceList(String basePath) {
		// Single pane starts a separate activity. Dual pane pushes a list fragment whose open
		// handler is this activity, so nested opens come back here.
		if (!mDualPane) {
			Intent intent = new Intent(this, ReferenceListActivity.class);
			intent.putExtra(ReferenceListFragment.EXTRA_BASEPATH, basePath);
			startActivity(intent);
		}
		else {
			ReferenceListFragment f = new ReferenceListFragment();
			f.setOpenHandler(this);
			Bundle args = new Bundle(1);
			args.putString(ReferenceListFragment.EXTRA_BASEPATH, basePath);
			f.setArguments(args);
			addRefDetailFragment(f, ReferenceListFragment.pathToTitle(basePath), isFromTopLevel(basePath));
		}
	}

	@Override
	public final void openReferenceItem(String basePath, String item) {
		// In single pane, the item opens over its folder's list in the reference list activity.
		if (!mDualPane) {
			Intent intent = new Intent(this, ReferenceListActivity.class);
			intent.putExtra(ReferenceListFragment.EXTRA_BASEPATH, basePath);
			intent.putExtra(ReferenceItemFragment.EXTRA_ITEM, item);
			startActivity(intent);
		}
		else {
			ReferenceItemFragment f = new ReferenceItemFragment();
			Bundle args = new Bundle(2);
			args.putString(ReferenceItemFragment.EXTRA_BASEPATH, basePath);
			args.putString(ReferenceItemFragment.EXTRA_ITEM, item);
			f.setArguments(args);

			// The title and level come from the full path. For example, basePath "a/" with item
			// "b" gives "a/b", which is not top level and so is pushed with a crumb.
			String fullpath = basePath.concat(item);
			addRefDetailFragment(f, ReferenceItemFragment.pathToTitle(fullpath), isFromTopLevel(fullpath));
		}
	}

	@Override
	public final void openLocalFile(String title, String filename) {
		if (!mDualPane) {
			Intent intent = new Intent(this, LocalFileActivity.class);
			intent.putExtra(LocalFileFragment.EXTRA_TITLE, title);
			intent.putExtra(LocalFileFragment.EXTRA_FILENAME, filename);
			startActivity(intent);
		}
		else {
			LocalFileFragment f = new LocalFileFragment();
			Bundle args = new Bundle(2);
			args.putString(LocalFileFragment.EXTRA_TITLE, title);
			args.putString(LocalFileFragment.EXTRA_FILENAME, filename);
			f.setArguments(args);
			// Always treated as top level, so opening a local file clears the reference stack and
			// its crumbs.
			addRefDetailFragment(f, title, true);
		}
	}

	@Override
	public final void openBibleSectionPreface(int sectionId, String name) {
		// Built once and used either as intent extras or as fragment arguments.
		Bundle args = new Bundle(2);
		args.putInt(BibleSectionPrefaceFragment.EXTRA_ID, sectionId);
		args.putString(BibleSectionPrefaceFragment.EXTRA_NAME, name);

		if (!mDualPane) {
			Intent intent = new Intent(this, BibleSectionPrefaceActivity.class);
			intent.putExtras(args);
			startActivity(intent);
		}
		else {
			BibleSectionPrefaceFragment f = new BibleSectionPrefaceFragment();
			f.setArguments(args);

			// Execute a transaction, replacing any existing fragment
			// with this one inside the frame.
			getSupportFragmentManager().beginTransaction()
				.replace(R.id.detail, f, BibleSectionPrefaceFragment.TAG)
				.commit();
			// Like the day list tab, the Bible tab keeps only its latest detail fragment.
			mBibleDetailFragments.clear();
			mBibleDetailFragments.add(f);
		}
	}

	@Override
	public final void openBibleBook(int bookId, String name, boolean hasPreface, int chapterCount) {
		Bundle args = new Bundle(5);
		args.putInt(BibleBookFragment.EXTRA_BOOK_ID, bookId);
		args.putInt(BibleBookFragment.EXTRA_CHAPTERS, chapterCount);
		args.putBoolean(BibleBookFragment.EXTRA_PREFACE, hasPreface);
		// A book with a preface starts at its preface rather than at chapter 0.
		args.putInt(BibleBookFragment.EXTRA_CHAPTER_ID, hasPreface ? BibleBookFragment.PREFACE_ID : 0);
		args.putString(BibleBookFragment.EXTRA_NAME, name);

		if (!mDualPane) {
			Intent intent = new Intent(this, BibleBookActivity.class);
			intent.putExtras(args);
			startActivity(intent);
		}
		else {
			BibleBookFragment f = new BibleBookFragment();
			f.setArguments(args);

			// Execute a transaction, replacing any existing fragment
			// with this one inside the frame.
			getSupportFragmentManager().beginTransaction()
				.replace(R.id.detail, f, BibleBookFragment.TAG)
				.commit();
			mBibleDetailFragments.clear();
			mBibleDetailFragments.add(f);
		}
	}

	@Override
	public final void openMiscItem(MiscFragment.Item item) {
		Class<?> activity;
		// Each item opens its own activity in both pane modes; an item not listed here does
		// nothing.
		switch (item) {
			case ADDRESS:
				activity = AddressListActivity.class;
				break;

			case UPDATES:
				activity = MiscUpdatesActivity.class;
				break;

			case ABOUT:
				activity = MiscAboutActivity.class;
				break;

			case SETTINGS:
				activity = PreferenceActivity.class;
				break;

			case RADIO:
				activity = StationListActivity.class;
				break;

			default:
				return;
		}

		Intent intent = new Intent(this, activity);
		startActivity(intent);
	}

	@Override
	public final void onBackPressed() {
		Log.d(TAG, "back...");
		boolean handled = false;

		// Only the reference tab, index 1, has a multi-level detail stack; every other tab falls
		// through to the default back handling.
		if (mDualPane) {
			// Which mode are we at?
			ArrayList<Fragment> detailStack = null;
			TabWidget detailCrumbs = null;
			switch (getSupportActionBar().getSelectedNavigationIndex()) {
				case 1:
					detailStack = mRefDetailFragments;
					detailCrumbs = mRefDetailCrumbs;
					break;
			}

			if (detailStack != null) {
				Log.d(TAG, "ok...");
				int last = detailStack.size() - 1;
				Log.d(TAG, "last = " + last);
				// With one fragment left there is nothing to pop. With three (last = 2), fragment
				// 1 is shown, and fragment 2 and its crumb at view 1 are removed.
				if (last > 0) {
					// Execute a transaction, replacing any existing fragment
					// with this one inside the frame.
					FragmentManager fm = getSupportFragmentManager();
					fm.beginTransaction()
						.replace(R.id.detail, detailStack.get(last - 1))
						.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
						.commit();
					detailStack.remove(last);
					detailCrumbs.removeViewAt(last - 1);

					updateRefDetailCrumbs();

					handled = true;
					Log.d(TAG, "handled");
				}
			}
		}
		
		// Unhandled presses go to the default back handling, which can finish the activity.
		if (!handled)
		super.onBackPressed();
	}

	/**
	 * Shared tab behaviour: selecting a tab attaches its list fragment in R.id.main together with
	 * the newest detail fragment, and unselecting detaches both. The instances stay in the manager
	 * between switches instead of being recreated.
	 */
	private static class TabListener<T extends Fragment> implements ActionBar.TabListener {
		private T mFragment;
		private final MainActivity mActivity;
		private final String mTag;
		private final Class<T> mClass;
		/**
		 * Shared with MainActivity, which fills it; null in single pane and for the misc tab.
		 */
		private final ArrayList<Fragment> mDetailFragments;

		public TabListener(MainActivity activity, String tag, Class<T> klass, ArrayList<Fragment> detailFragments) {
			mActivity = activity;
			mTag = tag;
			mClass = klass;
			mDetailFragments = detailFragments;
		}

		/**
		 * Hook called whenever the list fragment is found or created, so subclasses wire their
		 * callbacks to both new and restored instances.
		 */
		protected void setFragment(T f) {
			mFragment = f;
		}

		public void onTabSelected(Tab tab, FragmentTransaction ft) {
			// Check if the fragment is already initialized
			if (mFragment == null) {
				// If not, retrieve from the FragmentManager,
				// which always saves instances of fragments
				// by their tags if not in the backstack
				@SuppressWarnings("unchecked")
				T f = (T) mActivity.getSupportFragmentManager().findFragmentByTag(mTag);
				if (f != null) {
					setFragment(f);
				}
			}

			if (mFragment == null) {
				// If it's still null, let's initialize it
				@SuppressWarnings("unchecked")
				T f = (T) Fragment.instantiate(mActivity, mClass.getName());
				setFragment(f);
				// Added under its tag so that a later lookup by mTag finds it again after
				// recreation.
				ft.add(R.id.main, f, mTag);
			}
			else {
				ft.attach(mFragment);
			}

			// Only the newest detail fragment is in the pane; older stack entries were replaced
			// and are not attached.
			if (mDetailFragments != null && !mDetailFragments.isEmpty()) {
				ft.attach(mDetailFragments.get(mDetailFragments.size() - 1));
			}
		}

		public void onTabUnselected(Tab tab, FragmentTransaction ft) {
			if (mFragment != null) {
				// Detach the fragment, because another one is being attached
				ft.detach(mFragment);
			}

			if (mDetailFragments != null && !mDetailFragments.isEmpty()) {
				ft.detach(mDetailFragments.get(mDetailFragments.size() - 1));
			}
		}

		public void onTabReselected(Tab tab, FragmentTransaction ft) {}

		protected MainActivity getActivity() { return mActivity; }
		protected ArrayList<Fragment> getDetailFragments() { return mDetailFragments; }
	}

	private static class DayListTabListener extends TabListener<DayListFragment> {
		public DayListTabListener(MainActivity activity, ArrayList<Fragment> detailFragments) {
			super(activity, DayListFragment.TAG, DayListFragment.class, detailFragments);
		}

		/**
		 * In dual pane, date taps go to this activity's onDateSelect; in single pane no handler is
		 * set here.
		 */
		protected void setFragment(DayListFragment f) {
			super.setFragment(f);
			MainActivity a = getActivity();

			if (a.mDualPane) {
				f.setDateSelectHandler(a);
			}
		}
	}

	private static class RefTabListener extends TabListener<ReferenceListFragment> {
		private final ReferenceFragment.OpenHandler mOpenHandler;

		public RefTabListener(MainActivity activity, ReferenceFragment.OpenHandler openHandler, ArrayList<Fragment> detailFragments) {
			super(activity, ReferenceListFragment.TAG, ReferenceListFragment.class, detailFragments);
			mOpenHandler = openHandler;
		}

		protected void setFragment(ReferenceListFragment f) {
			super.setFragment(f);
			f.setOpenHandler(mOpenHandler);
		}

		@Override
		public void onTabSelected(Tab tab, FragmentTransaction ft) {
			super.onTabSelected(tab, ft);

			ArrayList<Fragment> fs = getDetailFragments();
			// More than one fragment means at least one crumb exists, while a lone top-level
			// fragment keeps the bar hidden. A non-null list implies dual pane, so the bar exists.
			if (fs != null && fs.size() > 1) {
				MainActivity a = getActivity();
				a.mRefDetailCrumbs.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onTabUnselected(Tab tab, FragmentTransaction ft) {
			super.onTabUnselected(tab, ft);

			MainActivity a = getActivity();
			// Null in single pane, where no crumb bar is created.
			if (a.mRefDetailCrumbs != null) {
				a.mRefDetailCrumbs.setVisibility(View.GONE);
			}
		}
	}

	private class MiscTabListener extends TabListener<MiscFragment> {
		public MiscTabListener() {
			super(MainActivity.this, MiscFragment.TAG, MiscFragment.class, null);
		}

		@Override
		public void onTabSelected(Tab tab, FragmentTransaction ft) {
			super.onTabSelected(tab, ft);

			// Misc items open activities, so the detail container is hidden while this tab is
			// shown and made visible again when the tab is left. The container may be absent from
			// the layout.
			View d = findViewById(R.id.detail_container);
			if (d != null) {
				d.setVisibility(View.GONE);
			}
		}

		@Override
		public void onTabUnselected(Tab tab, FragmentTransaction ft) {
			super.onTabUnselected(tab, ft);

			View d = findViewById(R.id.detail_container);
			if (d != null) {
				d.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Keeps the update state and the status receiver across activity recreation. setRetainInstance
	 * keeps this instance, so mUpdating and mReceiver survive while the activity is rebuilt, and
	 * onActivityCreated reapplies the state to the new activity.
	 */
	public static class UpdaterFragment extends Fragment implements DetachableResultReceiver.Receiver {
		public static final String TAG = UpdaterFragment.class.getName();

		private boolean mUpdating = false;
		private DetachableResultReceiver mReceiver;
		
		@Override 
		public final void onCreate(Bundle savedInstanceState) { 
			super.onCreate(savedInstanceState); 

			setRetainInstance(true);

			// A Handler binds to the thread that creates it, the main thread here, so results are
			// delivered there and can touch views.
			mReceiver = new DetachableResultReceiver(new Handler());
			mReceiver.setReceiver(this);
		}

		@Override
		public final void onReceiveResult(int resultCode, Bundle resultData) {
			// Results can arrive while there is no activity, for example during a recreation.
			// Those results only set the update state, which onActivityCreated then shows.
			MainActivity activity = (MainActivity) getActivity();
			if (activity != null) {
				switch (resultCode) {
					// Finished and error end an update; running starts one, and reload reloads the
					// day list while still updating.
					case UpdateService.STATUS_FINISHED:
						mUpdating = false;
						break;

					case UpdateService.STATUS_ERROR:
						{
							mUpdating = false;

							// Error happened down in the update service, show as toast.
							String errorText = getString(R.string.toast_update_error, resultData.getString(Intent.EXTRA_TEXT));
							Toast.makeText(activity, errorText, Toast.LENGTH_LONG).show();
						}
						break;

					case UpdateService.STATUS_RELOAD:
						activity.updateDayList();
						// fall through

					case UpdateService.STATUS_RUNNING:
						mUpdating = true;
						break;
				
					default:
						break;
				}

				// Runs for every code, including unknown ones, so the spinner and refresh button
				// always match mUpdating.
				activity.updateRefreshStatus(mUpdating);
			}
			else if (resultCode >= UpdateService.STATUS_FINISHED && resultCode <= UpdateService.STATUS_RELOAD) {
				// Without an activity, only codes from STATUS_FINISHED to STATUS_RELOAD are used.
				// Those above STATUS_ERROR set mUpdating to true and the rest set it to false;
				// codes outside the range change nothing.
				mUpdating = resultCode > UpdateService.STATUS_ERROR;
			}
		}

		@Override
		public final void onActivityCreated(Bundle savedInstanceState) {
			// After a recreation, this is where the retained state, which may have changed while
			// detached, reaches the new activity.
			super.onActivityCreated(savedInstanceState);

			((MainActivity) getActivity()).updateRefreshStatus(mUpdating);
		}
	}
}
