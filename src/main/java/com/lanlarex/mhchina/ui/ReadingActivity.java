/*
 * Hosts a ReadingFragment across the whole window. The intent's extras (date and session) become
 * the fragment's arguments. On resume the action bar title is taken from the fragment. Up finishes
 * the activity.
 */
package com.lanlarex.mhchina.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;

public class ReadingActivity extends SherlockFragmentActivity {
	private ReadingFragment mFragment;

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setSupportProgressBarIndeterminateVisibility(false);

		FragmentManager fm = getSupportFragmentManager();
		// A new fragment is built on every onCreate, and replace removes whatever fragment the
		// restored state had put in the content view.
		mFragment = new ReadingFragment();
		mFragment.setArguments(getIntent().getExtras());
		fm.beginTransaction()
			.replace(android.R.id.content, mFragment, ReadingFragment.TAG)
			.commit();

		ActionBar ab = getSupportActionBar();
		ab.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
	}

	@Override
	protected final void onResume() {
		super.onResume();
		if (mFragment != null) {
			// getTitle depends on the tcsc field that the fragment sets in its onActivityCreated,
			// which has run by the time the activity resumes.
			getSupportActionBar().setTitle(mFragment.getTitle());
		}
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
