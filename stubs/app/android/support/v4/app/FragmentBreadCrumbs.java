/*
 * Stand-in for a support-library FragmentBreadCrumbs, which support-v4 r7 lacks. Written for this
 * app from its caller (ReferenceListActivity); it holds only what that uses.
 */
package android.support.v4.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlarex.mhchina.R;

/**
 * A row of crumbs: the parent title, then the breadcrumb titles of the last maxVisible entries of
 * the activity's back stack. Tapping an older crumb pops the back stack to it.
 */
public class FragmentBreadCrumbs extends LinearLayout implements FragmentManager.OnBackStackChangedListener {
	private FragmentActivity mActivity;
	private CharSequence mParentTitle;
	private View.OnClickListener mParentClickListener;
	private int mMaxVisible = Integer.MAX_VALUE;

	public FragmentBreadCrumbs(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
	}

	public void setActivity(FragmentActivity activity) {
		mActivity = activity;
		activity.getSupportFragmentManager().addOnBackStackChangedListener(this);
		updateCrumbs();
	}

	public void setParentTitle(CharSequence title, CharSequence shortTitle, View.OnClickListener listener) {
		mParentTitle = title;
		mParentClickListener = listener;
		updateCrumbs();
	}

	/**
	 * Unlike the framework's FragmentBreadCrumbs, which throws for values below one, this accepts
	 * any value; zero shows no back-stack crumbs.
	 */
	public void setMaxVisible(int visibleCrumbs) {
		mMaxVisible = visibleCrumbs;
		updateCrumbs();
	}

	@Override
	public void onBackStackChanged() {
		updateCrumbs();
	}

	private void addCrumb(CharSequence title, boolean current, View.OnClickListener listener) {
		View item = LayoutInflater.from(getContext()).inflate(R.layout.lanlarex__fragment_bread_crumb_item, this, false);
		((TextView) item.findViewById(android.R.id.title)).setText(title);
		item.setEnabled(!current);
		item.setSelected(current);
		if (!current) {
			item.setOnClickListener(listener);
		}
		addView(item);
	}

	private void updateCrumbs() {
		removeAllViews();
		if (mActivity == null) {
			return;
		}
		final FragmentManager fm = mActivity.getSupportFragmentManager();
		final int count = fm.getBackStackEntryCount();
		if (mParentTitle != null) {
			addCrumb(mParentTitle, count == 0, mParentClickListener);
		}
		for (int i = Math.max(0, count - mMaxVisible); i < count; i++) {
			final FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(i);
			addCrumb(entry.getBreadCrumbTitle(), i == count - 1, new View.OnClickListener() {
				public void onClick(View v) {
					fm.popBackStack(entry.getId(), 0);
				}
			});
		}
	}
}
