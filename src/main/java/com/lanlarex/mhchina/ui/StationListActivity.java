/*
 * Lists stations read from an XML resource. Tapping an audio station starts or stops RadioService,
 * and tapping a video station stops the radio and opens VideoPlayerActivity. The fragment tracks
 * playback in mPlaying and mCurrentURL, which it sets on each tap and again from status reports
 * the service sends back through the receiver placed in every intent. The loader builds a
 * MatrixCursor whose column indices are the StationListLoader constants, and the
 * SimpleCursorAdapter shows the name column.
 */
package com.lanlarex.mhchina.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.MenuItem;
import com.lanlarex.mhchina.R;
import com.lanlarex.mhchina.service.RadioService;
import com.lanlarex.mhchina.util.DetachableResultReceiver;
import com.lanlarex.mhchina.util.SimpleCursorLoader;
import com.lanlarex.mhchina.util.tcsc.TCSCManager;

public class StationListActivity extends SherlockFragmentActivity {
	
	@Override
	protected final void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		
		// On recreation the framework restores the fragment, so it is added only on a fresh start.
		if (savedState == null) {
			getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, new StationListFragment())
				.commit();
		}
		
		// The mask limits the change to home-as-up; the resulting home tap finishes the activity.
		getSupportActionBar().setDisplayOptions(
				ActionBar.DISPLAY_HOME_AS_UP,
				ActionBar.DISPLAY_HOME_AS_UP);
		setTitle(TCSCManager.getInstance(this).toPreferred("\u7db2\u4e0a\u96fb\u53f0"));
	}
	
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			retVal = true;
			break;
		default:
			retVal = super.onOptionsItemSelected(item);
		}
		return retVal;
	}
	
	public static class StationListFragment extends SherlockListFragment
	implements LoaderManager.LoaderCallbacks<Cursor>, DetachableResultReceiver.Receiver  {
		
		private SimpleCursorAdapter mAdapter;
		
		private boolean mPlaying = false;
		private String mCurrentURL = null;
		
		private DetachableResultReceiver mReceiver;
		
        @Override
        public final void onActivityCreated(Bundle savedState) {
            super.onActivityCreated(savedState);

            // The Handler binds to the main thread's looper, since onActivityCreated runs there.
            mReceiver = new DetachableResultReceiver(new Handler());
            mReceiver.setReceiver(this);
            
            String[] cols = { "name", };
            int[] views = { android.R.id.text1, };
            
            mAdapter = new SimpleCursorAdapter(getActivity(), R.layout.ref_list_item,
            	null, cols, views, 0);
            setListAdapter(mAdapter);
            // The list stays hidden until the loader's first result arrives.
            setListShown(false);
            
            // initLoader reuses an existing loader with id 0 across recreation instead of
            // reparsing.
            getLoaderManager().initLoader(0, null, this);
            
            getListView().setCacheColorHint(0);
            
        }
        
        @Override
        public void onDestroyView() {
            // Reports that arrive after the list is gone are dropped.
            mReceiver.setReceiver(null);
            super.onDestroyView();
        }
        
        public final void onReceiveResult(int resultCode,
        		Bundle resultData) {
        	switch (resultCode) {
        	// Playing comes with the given URL; any other code marks playback stopped and keeps
        	// the old URL.
        	case RadioService.STATUS_PLAYING:
        		mPlaying = true;
        		mCurrentURL = resultData.getString(RadioService.EXTRA_URL);
        		break;
        	default:
        		mPlaying = false;
        	}
        	// Forces every visible row to rebind after a state change.
        	getListView().invalidateViews();
        }
        
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return new StationListLoader(getActivity());
        }

        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // swapCursor does not close the old cursor; the loader keeps ownership of its cursors.
            mAdapter.swapCursor(data);
            if (isResumed()) {
				setListShown(true);
			} else {
				setListShownNoAnimation(true);
			}
        }

        public void onLoaderReset(Loader<Cursor> loader) {
            mAdapter.swapCursor(null);
        }
        
        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
        	// The adapter returns its cursor moved to the tapped row.
        	Cursor c = (Cursor) getListAdapter().getItem(position);
        	
        	String name = c.getString(StationListLoader.COLUMN_NAME);
        	String url = c.getString(StationListLoader.COLUMN_URL);
        	StationListLoader.StationType type =
        			StationListLoader.StationType.valueOf(c.getString(StationListLoader.COLUMN_TYPE));
        	if (type == StationListLoader.StationType.AUDIO) {
        		// Tapping the station now playing stops it; any other tap starts the new URL,
        		// which the service receives as the intent's data.
        		if (mPlaying && mCurrentURL.equals(url)) {
        			Intent intent = new Intent(RadioService.ACTION_STOP);
        			intent.putExtra(RadioService.EXTRA_STATUS_RECEIVER, mReceiver);
        			getActivity().startService(intent);
        			mPlaying = false;
        			mCurrentURL = null;
        		} else {
        			Intent intent = new Intent(RadioService.ACTION_URL, Uri.parse(url));
        			intent.putExtra("com.lanlarex.mhchina.extra.NAME", name);
        			intent.putExtra(RadioService.EXTRA_STATUS_RECEIVER, mReceiver);
        			getActivity().startService(intent);
        			// State is updated at once rather than on the service's report, so a quick
        			// second tap stops the stream.
        			mPlaying = true;
        			mCurrentURL = url;
        		}
        	} else { // type == StationType.VIDEO
        		// The radio is stopped first, so audio and video never play together.
        		Intent intent = new Intent(RadioService.ACTION_STOP);
        		intent.putExtra(RadioService.EXTRA_STATUS_RECEIVER, mReceiver);
    			getActivity().startService(intent);
    			mPlaying = false;
    			mCurrentURL = null;
        		
    			intent = new Intent(getActivity(), VideoPlayerActivity.class);
    			intent.putExtra(VideoPlayerActivity.EXTRA_URL, url);
        		startActivity(intent);
        	}
        }
        
		private static class StationListLoader extends SimpleCursorLoader {
			
			public static enum StationType {AUDIO, VIDEO}
			
			/**
			 * Index 0 is the _id column that CursorAdapter requires; the order matches the columns
			 * built at 777.
			 */
			public static final int COLUMN_NAME = 1;
			public static final int COLUMN_TYPE = 2;
			public static final int COLUMN_URL = 3;
			
			private final TCSCManager tcsc;
			
			public StationListLoader(Context context) {
				super(context);
				tcsc = TCSCManager.getInstance(context);
			}
			
			@Override
			public Cursor loadInBackground() {
				MatrixCursor c = new MatrixCursor(
						new String[] { BaseColumns._ID, "name", "type", "url", }, 1);
				XmlResourceParser xml = getContext().getResources().getXml(R.xml.stations);
				try {
					for (int eventType = xml.next();
							eventType != XmlResourceParser.END_DOCUMENT;
							eventType = xml.next()) {
						// getName is only used when the event is a start tag.
						String tag = xml.getName();
						
						if (eventType == XmlResourceParser.START_TAG) {
							if (tag.equals("station")) {
								String name = xml.getAttributeValue(null, "name");
								String typename = xml.getAttributeValue(null, "type");
								String url = xml.getAttributeValue(null, "href");
								// Any type value other than "video" counts as audio.
								StationType type = typename.equals("video")
										? StationType.VIDEO : StationType.AUDIO;
								// Every row gets _id 0.
								c.addRow(new Object[] { 0, tcsc.toPreferred(name), type, url });
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					xml.close();
				}
				return c;
			}
		}
	}
}
