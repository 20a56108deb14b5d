/*
 * Shows an about page. A loader reads about.html from the app's assets on a background thread,
 * passes the bytes through TCSCManager.toPreferred, and hands the text to a WebView fragment,
 * which renders it and sends clicked links to the browser. The activity hosts that fragment, sets
 * the title, and finishes when the home button is pressed.
 */
package com.lanlarex.mhchina.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.webkit.WebView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.lanlarex.mhchina.util.tcsc.TCSCManager;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class MiscAboutActivity extends SherlockFragmentActivity {
	public static class WebFragment extends BaseWebViewFragment implements LoaderManager.LoaderCallbacks<String> {
		/** The buffer size for reading files */
		private static final int BUFSIZ = 2048;

		/**
		 * A file loader that yields a String of the content of particular file in assets.
		 */
		private static final class AboutFileLoader extends AsyncTaskLoader<String> {
			public AboutFileLoader(Context context) {
				super(context);
			}


			@Override
			public String loadInBackground() {
				// Stays null if the asset cannot be opened or read; in that case the exception is
				// only printed.
				String dest = null;

				try {
					Context context = getContext();
					InputStream is = context.getAssets().open("about.html");

					ByteArrayOutputStream os = new ByteArrayOutputStream();
					// Copies the asset in BUFSIZ chunks until read returns -1; a 5000-byte file
					// takes reads of 2048, 2048 and 904 bytes.
					byte[] buf = new byte[BUFSIZ];
					int count;
					while((count = is.read(buf)) != -1) {
						os.write(buf, 0, count);
					}
					is.close();

					dest = TCSCManager.getInstance(context).toPreferred(os.toByteArray());
				} catch(FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				return dest;
			}

			@Override
			protected void onStartLoading() {
				// No result is cached, so every start reads the file again.
				forceLoad();
			}

			@Override
			protected void onStopLoading() {
				cancelLoad();
			}

			@Override
			protected void onReset() {
				super.onReset();

				// Ensure the loader is stopped
				onStopLoading();
			}
		}

		@Override
		public final void onActivityCreated(Bundle savedState) {
			// Loader id 0 ties this fragment to one loader, which initLoader reuses if it already
			// exists.
			super.onActivityCreated(savedState);

			// Prepare the loader.  Either re-connect with an existing one,
			// or start a new one.
			getLoaderManager().initLoader(0, null, this);
		}

		@Override
		protected final boolean shouldOverrideUrlLoading(WebView view, String url) {
			openURLInBrowser(getActivity(), url);
			// Returning true stops the WebView from loading the link itself.
			return true;
		}

		@Override
		public final Loader<String> onCreateLoader(int id, Bundle args) {
			return new AboutFileLoader(getActivity());
		}

		@Override
		public final void onLoadFinished(Loader<String> loader, String data) {
			WebView webview = getWebView();
			// The view may already be gone when the load finishes, so the HTML is applied only
			// while it exists.
			if (webview != null) {
				loadHTML(data);
			}
		}

		@Override
		public void onLoaderReset(Loader<String> loader) {}

	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);

		setSupportProgressBarIndeterminateVisibility(true);

		getSupportFragmentManager().beginTransaction()
			.replace(android.R.id.content, new WebFragment())
			.commit();

		ActionBar ab = getSupportActionBar();
		// Shows the home icon as up; onOptionsItemSelected finishes the activity when it is
		// pressed.
		ab.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);

		// The fixed title goes through toPreferred in the same way as the page body.
		setTitle(TCSCManager.getInstance(this).toPreferred("我的《我靈讚頌主》"));
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				handled = true;
				break;

			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}

		return handled;
	}
}
