/*
 * Hosts a LocalFileFragment as the whole content view, passing the intent extras on as its
 * arguments. The window title is the EXTRA_TITLE extra converted through TCSCManager. The
 * indeterminate progress feature is requested before super.onCreate and shown straight away. The
 * home button closes the activity.
 */
package com.lanlarex.mhchina.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Window;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.lanlarex.mhchina.util.tcsc.TCSCManager;

public class LocalFileActivity extends SherlockFragmentActivity {
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set up, so this comes before
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		
		setSupportProgressBarIndeterminateVisibility(true);

		Bundle args = getIntent().getExtras();
		Fragment fragment = new LocalFileFragment();
		fragment.setArguments(args);
		getSupportFragmentManager()
			.beginTransaction()
			.replace(android.R.id.content, fragment)
			.commit();
		
		ActionBar ab = getSupportActionBar();
		ab.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
		
		setTitle(TCSCManager.getInstance(this).toPreferred(args.getString(LocalFileFragment.EXTRA_TITLE)));
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		
		switch(item.getItemId()) {
		// Home finishes this activity instead of navigating anywhere else.
		case android.R.id.home:
			finish();
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		
		return ret;
	}
}
