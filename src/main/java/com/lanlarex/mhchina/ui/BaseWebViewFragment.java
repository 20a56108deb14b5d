package com.lanlarex.mhchina.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * A fragment whose view is a vertical LinearLayout, android.R.id.list, holding one WebView.
 * Subclasses decide which links the WebView follows itself.
 */
public abstract class BaseWebViewFragment extends SherlockFragment {
	/** Pages link local.css, which lives in the assets. */
	private static final String BASE_URL = "file:///android_asset/";

	/**
	 * Null before onCreateView and after onDestroyView.
	 */
	private WebView mWebView;

	/** The scroll offset to apply once the next page has loaded; -1 for none. */
	private int mPendingScrollY = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setId(android.R.id.list);
		layout.setOrientation(LinearLayout.VERTICAL);

		mWebView = new WebView(getActivity());
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true keeps the WebView from loading the URL itself.
				return BaseWebViewFragment.this.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// The pending offset is used once, then cleared, so later page loads keep their
				// own scroll position.
				if (mPendingScrollY >= 0) {
					view.scrollTo(0, mPendingScrollY);
					mPendingScrollY = -1;
				}
				SherlockFragmentActivity activity = getSherlockActivity();
				// The fragment may already be detached when a page finishes.
				if (activity != null) {
					activity.setSupportProgressBarIndeterminateVisibility(false);
				}
			}
		});
		// Height 0 with weight 1 makes the WebView fill the layout's remaining height.
		layout.addView(mWebView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		return layout;
	}

	@Override
	public void onDestroyView() {
		// Called only after onCreateView has set the WebView; getWebView returns null from here
		// on.
		mWebView.destroy();
		mWebView = null;
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		// Runs before super.onPause, so subclasses still see the WebView.
		onWebViewPause();
		super.onPause();
	}

	/**
	 * Called when the fragment pauses, while the WebView is still there.
	 */
	public void onWebViewPause() {}

	protected abstract boolean shouldOverrideUrlLoading(WebView view, String url);

	/**
	 * @return the WebView, or null once the fragment's view is gone
	 */
	public final WebView getWebView() {
		return mWebView;
	}

	public final void loadHTML(String html) {
		// Needs the view to exist: before onCreateView or after onDestroyView mWebView is null.
		// The asset base URL makes relative links such as local.css resolve.
		mWebView.loadDataWithBaseURL(BASE_URL, html, "text/html", "utf-8", null);
	}

	/**
	 * Scrolls to y now, and again when the page being loaded has finished.
	 */
	public final void setScrollY(int y) {
		// Works before the view exists too; the offset is then applied by onPageFinished.
		mPendingScrollY = y;
		if (mWebView != null) {
			mWebView.scrollTo(0, y);
		}
	}

	public static void openURLInBrowser(Context context, String url) {
		// Throws ActivityNotFoundException when nothing can show the URL.
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
