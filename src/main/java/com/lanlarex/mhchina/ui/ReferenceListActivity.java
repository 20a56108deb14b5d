/*
 * Hosts the reference browser: on a fresh start it adds a root list fragment for the base path
 * given in the intent, and registers itself as that fragment's open handler. List fragments call
 * back into the three open methods. Each open method replaces the content with a new fragment and
 * pushes a back-stack entry, whose breadcrumb title is passed through TCSCManager. The base path
 * lives in mBasePath and is saved and restored across recreation, because it gives the parent
 * breadcrumb its title.
 */
package com.lanlarex.mhchina.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentBreadCrumbs;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.lanlarex.mhchina.R;
import com.lanlarex.mhchina.util.tcsc.TCSCManager;

public class ReferenceListActivity extends SherlockFragmentActivity
implements ReferenceFragment.OpenHandler, View.OnClickListener {
	
	private static final String TAG = "ReferenceList";
	
	private String mBasePath;
	
	private TCSCManager tcsc;
	
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		// The feature must be requested before super.onCreate and setContentView, and the spinner
		// starts hidden.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reference);
		setSupportProgressBarIndeterminateVisibility(false);
		
		// After recreation the FragmentManager restores the fragments and the back stack itself,
		// so adding the root list again would stack a duplicate.
		if (savedInstanceState == null) {
			FragmentManager fm = getSupportFragmentManager();
			ReferenceListFragment f = new ReferenceListFragment();
			f.setOpenHandler(this);
			Bundle args = getIntent().getExtras();
			// Arguments are set only when a base path is present; otherwise the fragment gets none
			// and falls back to the empty root path.
			if (args != null && args.containsKey(ReferenceListFragment.EXTRA_BASEPATH)) {
				mBasePath = args.getString(ReferenceListFragment.EXTRA_BASEPATH);
				f.setArguments(getIntent().getExtras());
			}
			fm.beginTransaction().add(android.R.id.content,
					f, ReferenceListActivity.TAG).commit();
		} else {
			// Restores the path written in onSaveInstanceState so the parent crumb can be titled
			// again.
			mBasePath = savedInstanceState.getString(ReferenceListFragment.EXTRA_BASEPATH);
		}
		
		tcsc = TCSCManager.getInstance(this);
		// An item given with the base path opens at once, above that folder's list.
		if (savedInstanceState == null && getIntent().hasExtra(ReferenceItemFragment.EXTRA_ITEM)) {
			// The root list's add is committed before this replace, so the item's back-stack entry
			// sits above the list.
			openReferenceItem(mBasePath, getIntent().getStringExtra(ReferenceItemFragment.EXTRA_ITEM));
		}
		
		// The breadcrumbs follow the titles set with setBreadCrumbTitle on each back-stack entry;
		// clicks on the parent title go to onClick here.
		FragmentBreadCrumbs crumbs = new FragmentBreadCrumbs(this);
		crumbs.setActivity(this);
		crumbs.setParentTitle(tcsc.toPreferred(ReferenceListFragment.pathToTitle(mBasePath)),
				null, this);
		// The single-pane layout keeps at most two crumbs.
		if (!getResources().getBoolean(R.bool.dual_pane)) {
			crumbs.setMaxVisible(2);
		}
		
		ActionBar ab = getSupportActionBar();
		ab.setHomeButtonEnabled(true);
		ab.setDisplayShowCustomEnabled(true);
		ab.setDisplayShowTitleEnabled(false);
		// The crumbs take the place of the action bar title.
		ab.setCustomView(crumbs);
	}
	
	/**
	 * Directory names from the list end in "/", so a path such as "A/" plus "03 Prayers/" becomes
	 * "A/03 Prayers/", and pathToTitle drops the number and slash to give "Prayers".
	 */
	public final void openReferenceList(String basePath) {
		FragmentManager fm = getSupportFragmentManager();
		ReferenceListFragment f = new ReferenceListFragment();
		f.setOpenHandler(this);
		Bundle args = new Bundle(1);
		args.putString(ReferenceListFragment.EXTRA_BASEPATH, basePath);
		f.setArguments(args);
		fm.beginTransaction()
			.setBreadCrumbTitle(tcsc.toPreferred(ReferenceListFragment.pathToTitle(basePath)))
			.replace(android.R.id.content, f)
			.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
			.addToBackStack(null)
			.commit();
	}
	
	/**
	 * Unlike the list, this fragment gets no open handler, and its title comes from the full path
	 * of base plus item.
	 */
	public final void openReferenceItem(String basePath, String item) {
		FragmentManager fm = getSupportFragmentManager();
		ReferenceItemFragment f = new ReferenceItemFragment();
		Bundle args = new Bundle(2);
		args.putString(ReferenceListFragment.EXTRA_BASEPATH, basePath);
		args.putString(ReferenceItemFragment.EXTRA_ITEM, item);
		f.setArguments(args);
		fm.beginTransaction()
			.setBreadCrumbTitle(tcsc.toPreferred(ReferenceItemFragment.pathToTitle(basePath + item)))
			.replace(android.R.id.content, f)
			.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
			.addToBackStack(null)
			.commit();
	}
	
	/**
	 * The given title is used directly as the crumb; only the file name reaches the fragment.
	 */
	public final void openLocalFile(String title, String filename) {
		FragmentManager fm = getSupportFragmentManager();
		LocalFileFragment f = new LocalFileFragment();
		Bundle args = new Bundle(2);
		args.putString(LocalFileFragment.EXTRA_TITLE, title);
		args.putString(LocalFileFragment.EXTRA_FILENAME, filename);
		f.setArguments(args);
		fm.beginTransaction()
			.setBreadCrumbTitle(tcsc.toPreferred(title))
			.replace(android.R.id.content, f)
			.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
			.addToBackStack(null)
			.commit();
	}
	
	/**
	 * Tapping the parent breadcrumb pops the back stack back to the root list.
	 */
	public final void onClick(View view) {
		FragmentManager fm = getSupportFragmentManager();
		// With an empty back stack there is no entry 0 to look up; an inclusive pop of the first
		// entry removes every pushed fragment.
		if (fm.getBackStackEntryCount() > 0) {
			fm.popBackStack(fm.getBackStackEntryAt(0).getId(),
					FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}
	
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Home leaves the activity rather than stepping back through the stack.
			finish();
			retVal = true;
			break;
		default:
			retVal = super.onOptionsItemSelected(item);
		}
		return retVal;
	}
	
	@Override
	protected final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(ReferenceListFragment.EXTRA_BASEPATH, mBasePath);
	}
}
