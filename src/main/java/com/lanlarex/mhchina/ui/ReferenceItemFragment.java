/*
 * Shows one HTML entry read from the bundled reference.zip asset. The fragment arguments give a
 * base path and an item name, and their concatenation is both the zip entry name and the source of
 * the title. RefItemLoader scans the archive in the background and converts the matching entry's
 * bytes with toPreferred. onLoadFinished then passes the resulting HTML to loadHTML.
 */
package com.lanlarex.mhchina.ui;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.webkit.WebView;

import com.lanlarex.mhchina.util.tcsc.TCSCManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ReferenceItemFragment extends BaseWebViewFragment
	implements ReferenceFragment, LoaderManager.LoaderCallbacks<String>
{
	public static final String EXTRA_BASEPATH = "com.lanlarex.mhchina.extra.BASEPATH";
	public static final String EXTRA_ITEM     = "com.lanlarex.mhchina.extra.ITEM";

	public static final String TAG = "ReferenceItem";

	private String  mBasePath;
	private String  mItem;

	private TCSCManager tcsc;

	/**
	 * Skips leading directory parts, an optional number followed by spaces, and a trailing ".html"
	 * or "/". For example, "songs/012 Title.html" gives "Title", and "a/b/" gives "b".
	 */
	private static final Pattern PATH_TO_TITLE_PATTERN
		= Pattern.compile("^(?:[^/]+/)*?(?:\\d+ +)?([^/]+?)(?:\\.html|/)?$");

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = this.getArguments();
		if (args != null) {
			if (args.containsKey(EXTRA_BASEPATH)) {
				mBasePath = args.getString(EXTRA_BASEPATH);
			}
			if (args.containsKey(EXTRA_ITEM)) {
				mItem = args.getString(EXTRA_ITEM);
			}
		}
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The loader fetches its own TCSCManager, so it does not depend on the tcsc field assigned
		// next.
		this.getLoaderManager().initLoader(0, null, this);
		tcsc = TCSCManager.getInstance(this.getActivity());
	}

	public static String pathToTitle(String path) {
		Matcher m = PATH_TO_TITLE_PATTERN.matcher(path);
		// A path that cannot match, such as an empty string, yields "<unknown>".
		return m.matches() ? m.group(1) : "<unknown>";
	}

	public final String getTitle() {
		return tcsc.toPreferred(
				pathToTitle(mBasePath + mItem));
	}

	private static class RefItemLoader
		extends AsyncTaskLoader<String>
	{
		private static final int BUFSIZ = 2048;

		private final String mBasePath;
		private final String mItem;
		private final AssetManager mAm;
		private final TCSCManager tcsc;

		public RefItemLoader(Context context, String basePath, String item) {
			super(context);
			mBasePath = basePath;
			mItem = item;
			mAm = getContext().getAssets();
			tcsc = TCSCManager.getInstance(context);
		}

		@Override
		public String loadInBackground() {
			String fullPath = mBasePath + mItem;
			// If no entry matches or an IOException occurs, content stays empty and an empty page
			// is loaded.
			String content = "";
			try {
				InputStream is = mAm.open("reference.zip");
				try {
					ZipInputStream zis = new ZipInputStream(is);
					ZipEntry ze;
					while ((ze = zis.getNextEntry()) != null) {
						// Entries are compared by full name in archive order until the first
						// non-directory match.
						if (!ze.isDirectory() && fullPath.equals(ze.getName())) {
							ByteArrayOutputStream os = new ByteArrayOutputStream();
							byte[] buffer = new byte[BUFSIZ];
							int count;
							// read returns -1 at the end of the current entry, so only this
							// entry's bytes are collected.
							while ((count = zis.read(buffer)) != -1) {
								os.write(buffer, 0, count);
							}
							content = tcsc.toPreferred(os.toByteArray());
							break;
						}
					}
					zis.close();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// The asset stream is closed even when zip reading throws; a failure in open
					// itself reaches the outer catch.
					is.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return content;
		}

		@Override
		protected void onStartLoading() {
			// No result is cached, so every start rereads the archive.
			this.forceLoad();
		}

		@Override
		protected void onStopLoading() {
			this.cancelLoad();
		}

		@Override
		protected void onReset() {
			super.onReset();
			this.onStopLoading();
		}
	}

	public final Loader<String> onCreateLoader(int id, Bundle args) {
		// Returns null when either argument was missing from the fragment arguments.
		return mBasePath != null && mItem != null ?
			new RefItemLoader(this.getActivity(), mBasePath, mItem) : null;
	}



	public final void onLoadFinished(Loader<String> loader, String data) {
		WebView webview = this.getWebView();
		if (webview != null) {
			loadHTML(data);
		}
	}

	public void onLoaderReset(Loader<String> loader) {
	}

	@Override
	protected final boolean shouldOverrideUrlLoading(WebView view, final String url) {
		// Returning false keeps link navigation inside this web view.
		return false;
	}
}
