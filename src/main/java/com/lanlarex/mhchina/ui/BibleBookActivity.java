/*
 * Hosts a BibleBookFragment full-screen under the tag that lookups use, with an Up button that
 * finishes the activity.
 */
package com.lanlarex.mhchina.ui;

import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;

/**
 * Shows one book through BibleBookFragment, which takes the intent's extras as its arguments and
 * puts the chapter list on the action bar.
 */
public class BibleBookActivity extends SherlockFragmentActivity {
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		// The progress feature must be requested before the window content exists, so before
		// super.onCreate; it is then hidden until a page asks for it.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setSupportProgressBarIndeterminateVisibility(false);

		BibleBookFragment fragment = new BibleBookFragment();
		fragment.setArguments(getIntent().getExtras());
		// This runs on every creation, so a recreated activity replaces any restored fragment with
		// a new one built from the same extras.
		getSupportFragmentManager().beginTransaction()
			.replace(android.R.id.content, fragment, BibleBookFragment.TAG)
			.commit();

		ActionBar ab = getSupportActionBar();
		ab.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
