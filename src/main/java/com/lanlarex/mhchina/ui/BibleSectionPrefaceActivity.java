/*
 * Full-screen host for a section preface. It puts BibleSectionPrefaceFragment in the content area
 * with the intent's extras as arguments and titles the action bar with the converted name.
 */
package com.lanlarex.mhchina.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.lanlarex.mhchina.util.tcsc.TCSCManager;

public class BibleSectionPrefaceActivity extends SherlockFragmentActivity {
	private BibleSectionPrefaceFragment mFragment;

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before super.onCreate; the progress indicator then
		// starts hidden.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		super.onCreate(savedInstanceState);
		this.setSupportProgressBarIndeterminateVisibility(false);

		final FragmentManager fm = this.getSupportFragmentManager();
		mFragment = new BibleSectionPrefaceFragment();

		final Bundle args = this.getIntent().getExtras();
		mFragment.setArguments(args);

		fm.beginTransaction()
			.replace(android.R.id.content, mFragment,
					BibleSectionPrefaceFragment.TAG)
			.commit();

		final ActionBar ab = getSupportActionBar();
		ab.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
		// Assumes the launching intent carries extras with a name.
		ab.setTitle(TCSCManager.getInstance(this).toPreferred(args.getString(BibleSectionPrefaceFragment.EXTRA_NAME)));
	}

	/** {@inheritDoc} */
	@Override
	public final boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Hierarchical Parent
				finish();
				break;

			default:
				return super.onOptionsItemSelected(item);
		}

		return true;
	}

}
