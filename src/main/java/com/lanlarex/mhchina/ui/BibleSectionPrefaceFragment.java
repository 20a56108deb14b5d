/*
 * Shows a Bible section preface in a web view. onCreate reads the section id from the arguments,
 * and onActivityCreated then starts loader 0. The loader reads the matching HTML asset on a
 * background thread and converts it with TCSCManager.toPreferred. onLoadFinished wraps that text
 * in a full HTML page and hands it to loadHTML. mId has to be set before onCreateLoader runs,
 * because without an id no loader is created.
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

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class BibleSectionPrefaceFragment extends BaseWebViewFragment 
		implements LoaderManager.LoaderCallbacks<String> {
	/**
	 * Reads one preface asset into a string. It keeps no delivered result, so every start reads
	 * the asset again.
	 */
	private static class BiblePrefaceLoader extends AsyncTaskLoader<String> {
		/**
		 * The same 2048-byte size is used for the stream buffer and for each read chunk.
		 */
		private static final int BUFSIZ = 2*1024;
		private final int mId;
		private final AssetManager assets;
		private final TCSCManager tcsc; 
		
		public BiblePrefaceLoader(Context ctx, int id) {
			super(ctx);
			mId = id;
			assets = getContext().getAssets();
			tcsc = TCSCManager.getInstance(ctx);
		}

		@Override
		public String loadInBackground() {
			// The id is formatted as at least three lowercase hex digits, so id 26 gives
			// bible/preface/01a.html and id 4096 gives bible/preface/1000.html.
			String fullpath = String.format(Locale.US, "bible/preface/%03x.html", mId);
			// This stays empty when the asset can't be opened or read, so the page body then comes
			// out empty.
			String content = "";
			InputStream is = null;
			
			try {
				is = assets.open(fullpath);
				BufferedInputStream bis = new BufferedInputStream(is, BUFSIZ);
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				byte[] buffer = new byte[BUFSIZ];
				int count;
				
				// The whole asset is copied into memory first, because toPreferred takes the
				// complete byte array.
				while((count = bis.read(buffer)) != -1)
					os.write(buffer, 0, count);
				
				content = tcsc.toPreferred(os.toByteArray());
			} catch(IOException e) {
				e.printStackTrace();
			} finally {
				// Closing happens only if assets.open succeeded, and it runs whether or not
				// reading failed.
				try {
					if(is != null)
						is.close();
				} catch(IOException e) {
					e.printStackTrace();
				}
			}
			
			return content;
		}
		
		@Override
		protected void onStartLoading() {
			// Loading is forced on every start, since nothing is cached to deliver instead.
			forceLoad();
		}

		@Override
		protected void onStopLoading() {
			cancelLoad();
		}

		@Override
		protected void onReset() {
			super.onReset();
			// Any load still in flight is cancelled once the loader is reset.
			onStopLoading();
		}
	}
	
	public static final String TAG = "BiblePreface";
	public static final String EXTRA_ID = "com.lanlarex.mhchina.extra.ID";
	public static final String EXTRA_NAME = "com.lanlarex.mhchina.extra.NAME";
	
	/**
	 * -1 means no id was passed in the arguments, and in that case onCreateLoader returns null.
	 */
	private int mId = -1;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = this.getArguments();
		if(args != null) {
			if(args.containsKey(EXTRA_ID))
				mId = args.getInt(EXTRA_ID);
		}
	}
	
	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		LoaderManager lm = getLoaderManager();
		// 0 is the fragment's only loader id. No bundle is passed because the loader takes its id
		// from mId.
		lm.initLoader(0, null, this);
	}
	
	@Override
	public final Loader<String> onCreateLoader(int id, Bundle args) {
		if(mId != -1)
			return new BiblePrefaceLoader(getActivity(), mId);
		return null;
	}

	@Override
	public final void onLoadFinished(Loader<String> loader, String data) {
		WebView wv = getWebView();
		if(wv != null) {
			StringBuilder sb = new StringBuilder();
			// The page head sets the viewport, a UTF-8 charset and the relative stylesheet
			// local.css around the loaded body text.
			sb.append("<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"/>");
			sb.append("<meta charset=\"utf-8\" /><link rel=\"stylesheet\" type=\"text/css\" href=\"local.css\" />");
			sb.append("</head><body>");
			sb.append(data);
			sb.append("</body></html>");
			
			loadHTML(sb.toString());
		}
	}

	@Override
	public void onLoaderReset(Loader<String> loader) { 
	}

	@Override
	protected final boolean shouldOverrideUrlLoading(WebView view, String url) {
		// False is returned for every URL.
		return false;
	}
}
