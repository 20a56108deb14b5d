/*
 * Shows a single full-screen web page in an embedded WebFragment. Any link tapped in that page
 * opens in the external browser instead of inside the web view. The action bar's Up button
 * finishes the activity.
 */
package com.lanlarex.mhchina.ui;

import android.os.Bundle;
import android.webkit.WebView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.lanlarex.mhchina.util.tcsc.TCSCManager;

public class MiscUpdatesActivity extends SherlockFragmentActivity {
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before super.onCreate, and the spinner is then hidden
		// until a page load shows it.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);

		setSupportProgressBarIndeterminateVisibility(false);

		this.getSupportFragmentManager()
			.beginTransaction()
			.replace(android.R.id.content, new WebFragment())
			.commit();

		ActionBar ab = this.getSupportActionBar();
		// The second argument is the mask, so only the home-as-up flag changes and other display
		// options stay as they were.
		ab.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);

		this.setTitle(
			TCSCManager.getInstance(this).toPreferred("敬請留意")
		);
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up simply finishes, returning to whichever activity opened this one.
				this.finish();
				break;
			default:
				ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	public static class WebFragment extends BaseWebViewFragment {
		@Override
		public void onActivityCreated(Bundle savedState) {
			super.onActivityCreated(savedState);

			WebView web = this.getWebView();
			// getWebView can return null, so the load is skipped when no web view exists.
			if (web != null) {
				web.loadUrl("http://www.hymnal-portal.example/support/index.html");
			}
		}

		@Override
		protected boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true stops the web view from navigating itself; there is no URL check, so
			// every link goes to the browser.
			BaseWebViewFragment.openURLInBrowser(this.getActivity(), url);
			return true;
		}
	}
}
