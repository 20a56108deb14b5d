/*
 * Shows an HTML fragment stored in the app's private files in a web view. The arguments are passed
 * to loader 0. onCreateLoader turns on the activity's progress spinner and reads EXTRA_FILENAME.
 * The loader then reads the whole file in the background, converts it through
 * TCSCManager.toPreferred and wraps it in an HTML page. onLoadFinished hands the page to loadHTML,
 * and every link tap is sent to openURLInBrowser rather than loaded in the web view.
 */
package com.lanlarex.mhchina.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.lanlarex.mhchina.util.tcsc.TCSCManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class LocalFileFragment extends BaseWebViewFragment
		implements LoaderManager.LoaderCallbacks<String> {
	private static final class LocalFileLoader extends AsyncTaskLoader<String> {
		private final String mFilename;
		
		public LocalFileLoader(final Context ctx, final String filename) {
			super(ctx);
			mFilename = filename;
		}

		@Override
		public String loadInBackground() {
			// This stays null when the file is missing or can't be read.
			String data = null;
			
			try {
				Context ctx = getContext();
				
				// openFileInput resolves the name inside the app's private files directory, so the
				// name must not contain path separators.
				InputStream is = new BufferedInputStream(ctx.openFileInput(mFilename),
						BUFSIZ);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				
				byte[] buffer = new byte[BUFSIZ];
				
				int count;
				while((count = is.read(buffer)) != -1)
					baos.write(buffer, 0, count);
				is.close();
				
				// The page head has the same viewport, UTF-8 charset and local.css stylesheet used
				// for the Bible preface pages.
				data = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"/>" +
			    	   "<meta charset=\"utf-8\" /><link rel=\"stylesheet\" type=\"text/css\" href=\"local.css\" />" +
			    	   "</head><body>" + TCSCManager.getInstance(ctx).toPreferred(baos.toByteArray()) + "</body></html>";
			} catch(FileNotFoundException e) {
				// The file doesn't exist.
				e.printStackTrace();
			} catch(IOException e) {
				e.printStackTrace();
			}
			
			return data;
		}
		
		@Override
		protected void onStartLoading() {
			// Loading is forced on every start, since no result is kept to deliver instead.
			forceLoad();
		}

		@Override
		protected void onStopLoading() {
			cancelLoad();
		}

		@Override
		protected void onReset() {
			super.onReset();
			onStopLoading();
		}
	}
	
	public static final String EXTRA_FILENAME = "com.lanlarex.mhchina.extra.FILENAME";
	public static final String EXTRA_TITLE = "com.lanlarex.mhchina.extra.TITLE";
	
	/**
	 * Being a static member of the enclosing class, this is also the read size the nested loader
	 * uses.
	 */
	private static final int BUFSIZ = 2*1024;
	
	@Override
	public final void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		LoaderManager lm = getLoaderManager();
		// The arguments are passed through so onCreateLoader can read EXTRA_FILENAME from them.
		lm.initLoader(0, getArguments(), this);
	}
	
	@Override
	protected final boolean shouldOverrideUrlLoading(WebView view, String url) {
		BaseWebViewFragment.openURLInBrowser(getActivity(), url);
		// Returning true stops the web view from loading the URL itself after it has been handed
		// to the browser.
		return true;
	}

	@Override
	public final Loader<String> onCreateLoader(int id, Bundle args) {
		SherlockFragmentActivity sherlockActivity = getSherlockActivity();
		// The spinner goes on each time a loader is created.
		sherlockActivity.setSupportProgressBarIndeterminateVisibility(true);
		String filename = args.getString(EXTRA_FILENAME);
		return new LocalFileLoader(getActivity(), filename);
	}

	@Override
	public final void onLoadFinished(Loader<String> loader, String data) {
		WebView wv = getWebView();
		if(wv != null)
			loadHTML(data);
	}

	@Override
    public void onLoaderReset(Loader<String> loader) {
    }
}
