package com.lanlarex.mhchina.ui;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.lanlarex.mhchina.R;
import com.lanlarex.mhchina.util.tcsc.TCSCManager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ReferenceListFragment extends SherlockListFragment
implements ReferenceFragment, LoaderManager.LoaderCallbacks<List<ReferenceListFragment.RefItemEntry>> {
	
	public static final String EXTRA_BASEPATH = "com.lanlarex.mhchina.extra.BASEPATH";
	
	public static final String TAG = "ReferenceList";
	
	private ArrayAdapter<RefItemEntry> mAdapter;
	
	private String mBasePath;
	
	private OpenHandler mOpenHandler;
	
	public final void setOpenHandler(OpenHandler openHandler) {
		mOpenHandler = openHandler;
	}
	
	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A fragment restored by the framework has no open handler; its host activity is one.
		if (mOpenHandler == null) {
			mOpenHandler = (OpenHandler) getActivity();
		}
		
		Bundle args = getArguments();
		if (args != null && args.containsKey(EXTRA_BASEPATH)) {
			mBasePath = args.getString(EXTRA_BASEPATH);
		} else {
			// An empty base path means the root of the archive.
			mBasePath = "";
		}
		
		setEmptyText("No items");
		
		mAdapter = new ArrayAdapter<RefItemEntry>(getActivity(), R.layout.ref_list_item);
		
		setListAdapter(mAdapter);
		// The list stays hidden until the loader's first result arrives.
		setListShown(false);
		
		((SherlockFragmentActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(false);
		
		getLoaderManager().initLoader(0, null, this);
		
		final boolean dualPane = getResources().getBoolean(R.bool.dual_pane);
		ListView listview = getListView();
		listview.setCacheColorHint(0);
		// Single choice is used only for the root list in dual-pane layouts.
		if (dualPane && mBasePath.length() == 0) {
			listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}
	}
	
	@Override
	public final void onListItemClick(ListView l, View v, int position, long id) {
		RefItemEntry e = (RefItemEntry) getListAdapter().getItem(position);
		if (mOpenHandler != null) {
			switch (e.getType()) {
			case DIRECTORY:
				// Directory names already end in "/", so concatenation yields the child's base
				// path.
				mOpenHandler.openReferenceList(mBasePath + e.getName());
				break;
			case FILE:
				mOpenHandler.openReferenceItem(mBasePath, e.getName());
				break;
			case PRAYER:
				mOpenHandler.openLocalFile("\u5f7c\u6b64\u7948\u79b1", "prayers_mobile.html");
				break;
			case POPE_INTENT:
				mOpenHandler.openLocalFile("\u6559\u5b97\u7948\u79b1\u610f\u5411", "pope_intent.html");
				break;
			}
		}
	}
	
	/**
	 * Takes the last path segment, drops a leading number and spaces and a trailing slash: "01
	 * Foo/02 Bar/" gives "Bar".
	 */
	private static final Pattern TITLE_FROM_PATH_PATTERN = Pattern.compile("^(?:[^/]+/)*?(?:\\d+ +)?([^/]+)/?$");
	public static String pathToTitle(String path) {
		Matcher m = TITLE_FROM_PATH_PATTERN.matcher(path);
		// Any path that fails the pattern, including "", yields "<unknown>".
		return m.matches() ? m.group(1) : "<unknown>";
	}
	
	public final String getTitle() {
		return mBasePath != null
				? TCSCManager.getInstance(getActivity()).toPreferred(pathToTitle(mBasePath))
				: "<unknown>";
	}
	
	public final Loader<List<RefItemEntry>> onCreateLoader(int id, Bundle args) {
		return new RefItemListLoader(getActivity(), mBasePath);
	}

	public final void onLoadFinished(Loader<List<RefItemEntry>> loader, List<RefItemEntry> data) {
		mAdapter.clear();
		if (data != null) {
			for (RefItemEntry e : data) {
				mAdapter.add(e);
			}
		}
		// The root list always gains two fixed entries after the archive entries, even when
		// loading failed.
		if (mBasePath.equals("")) { // root
			TCSCManager tcsc = TCSCManager.getInstance(getActivity());
			mAdapter.add(new RefItemEntry("\u6559\u5b97\u7948\u79b1\u610f\u5411", RefItemEntry.Type.POPE_INTENT, tcsc));
			mAdapter.add(new RefItemEntry("\u5f7c\u6b64\u7948\u79b1", RefItemEntry.Type.PRAYER, tcsc));
		}
		if (isResumed()) {
			setListShown(true);
		} else {
			setListShownNoAnimation(true);
		}
	}

	public final void onLoaderReset(Loader<List<RefItemEntry>> loader) {
		mAdapter.clear();
	}
	
	public static class RefItemEntry {
		
		/**
		 * Display text drops a leading number and spaces and a trailing ".html" or "/": "03
		 * Intro.html" shows as "Intro".
		 */
		private static final Pattern DISPLAY_PATTERN = Pattern.compile("^(?:\\d* *)([^/]+?)(?:\\.html|/)?$");
		
		public static enum Type {
			FILE,
			DIRECTORY,
			PRAYER,
			POPE_INTENT
		}
		
		private final String mName;
		private final Type mType;
		
		private final TCSCManager tcsc;
		
		public RefItemEntry(String name, Type type, TCSCManager tcscManager) {
			mName = name;
			mType = type;
			tcsc = tcscManager;
		}
		
		public final String getName() {
			return mName;
		}
		
		public final Type getType() {
			return mType;
		}
		
		@Override
		public final String toString() {
			final Matcher m = DISPLAY_PATTERN.matcher(mName);
			return m.matches() ? tcsc.toPreferred(m.group(1)) : tcsc.toPreferred(mName);
		}
	}
	
	private static final Comparator<RefItemEntry> REF_ITEM_ENTRY_COMPARATOR
	= new Comparator<RefItemEntry>() {
		public int compare(RefItemEntry obj1, RefItemEntry obj2) {
			// Plain string order, so numeric prefixes sort correctly only when zero-padded to
			// equal width.
			return obj1.getName().compareTo(obj2.getName());
		}
	};
	
	private static class RefItemListLoader extends AsyncTaskLoader<List<RefItemEntry>> {
		
		private final String mBasePath;
		
		private final AssetManager mAm;
		
		private List<RefItemEntry> mItems;
		
		private final Pattern mChildPattern;
		
		private final TCSCManager tcsc;
		
		public RefItemListLoader(Context context, String basePath) {
			super(context);
			mBasePath = basePath;
			mAm = getContext().getAssets();
			// The base path is spliced into the regex unquoted, so it must hold no regex
			// metacharacters; the group matches exactly one level below it, a file or a directory
			// with its slash.
			mChildPattern = Pattern.compile("^" + mBasePath + "([^/]++/?+)$");
			tcsc = TCSCManager.getInstance(context);
		}
		
		@Override
		public List<RefItemEntry> loadInBackground() {
			List<RefItemEntry> entries = new ArrayList<RefItemEntry>(8);
			try {
				final InputStream is = mAm.open("reference.zip", AssetManager.ACCESS_RANDOM);
				try {
					// Archive entries come in stored order and are filtered to direct children of
					// the base path.
					final ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is, 8192));
					for (ZipEntry ze = zis.getNextEntry(); ze != null; ze = zis.getNextEntry()) {
						Matcher m = mChildPattern.matcher(ze.getName());
						if (m.matches()) {
							entries.add(new RefItemEntry(
									m.group(1),
									ze.isDirectory()
										? RefItemEntry.Type.DIRECTORY
										: RefItemEntry.Type.FILE,
									tcsc
								));
						}
					}
					zis.close();
					// Sorting is skipped if reading fails partway, and whatever entries were read
					// before the failure are returned.
					Collections.sort(entries, REF_ITEM_ENTRY_COMPARATOR);
				} catch (IOException ioe) {
					ioe.printStackTrace();
				} finally {
					is.close();
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
			
			// An I/O failure yields a partial or empty list rather than null.
			return entries;
		}
		
		@Override
		public void deliverResult(List<RefItemEntry> items) {
			if (isReset()) {
				// An async query came in while the loader is stopped.  We
				// don't need the result.
				if (items != null) {
					releaseResources(items);
				}
			}
			List<RefItemEntry> oldItems = mItems;
			mItems = items;
			
			if (isStarted()) {
				// If the Loader is currently started, we can immediately
				// deliver its results.
				super.deliverResult(items);
			}
			
			// At this point we can release the resources associated with
			// 'oldItems' if needed; now that the new result is delivered we
			// know that it is no longer in use.
			if (oldItems != null) {
				releaseResources(oldItems);
			}
		}
		
		/**
		 * Starts an asynchronous load of the items list data. When the result is ready, the
		 * callbacks will be called on the UI thread. If a previous load has been completed
		 * and is still valid, the result may be passed to the callbacks immediately.
		 *
		 * Must be called from the UI thread
		 */
		@Override
		protected void onStartLoading() {
			// A cached result is redelivered instead of rereading the archive.
			if (mItems != null) {
				deliverResult(mItems);
			} else {
				forceLoad();
			}
		}
		
		/**
		 * Must be called from the UI thread
		 */
		@Override
		protected void onStopLoading() {
			// Attempt to cancel the current load task if possible.
			cancelLoad();
		}
		
		@Override
		public void onCanceled(List<RefItemEntry> items) {
			super.onCanceled(items);
			
			// At this point we can release the resources associated with 'items'
			// if needed.
			releaseResources(items);
		}
		
		@Override
		protected void onReset() {
			super.onReset();
			
			// Ensure the loader is stopped
			onStopLoading();
			
			// At this point we can release the resources associated with 'items'
			// if needed.
			if (mItems != null) {
				releaseResources(mItems);
				mItems = null;
			}
		}
		
		protected void releaseResources(List<RefItemEntry> items) {
		}
	}
}
