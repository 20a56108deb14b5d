package com.lanlarex.mhchina.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.android.contacts.widget.PinnedHeaderListAdapter;
import com.android.contacts.widget.PinnedHeaderListView;

/**
 * A {@link PinnedHeaderListAdapter} that may have either one or none active pinned
 * partition headers.
 */
public abstract class SinglePinnedHeaderListAdapter extends PinnedHeaderListAdapter {

	private boolean[] mHeaderVisibility;

	public SinglePinnedHeaderListAdapter(Context context) {
		super(context);
	}

	public SinglePinnedHeaderListAdapter(Context context, int initialCapacity) {
		super(context, initialCapacity);
	}

	/**
	 * Records the visibility of each partition header and pins at most one
	 * of them, the header of the partition at the top of the list; all other
	 * headers are hidden.
	 */
	@Override
	public final void configurePinnedHeaders(PinnedHeaderListView listView) {
		int size = getPartitionCount();
		// The visibility array is reallocated only when the partition count changes.
		if (mHeaderVisibility == null || mHeaderVisibility.length != size) {
			mHeaderVisibility = new boolean[size];
		}

		for (int i = 0; i < size; i++) {
			boolean visible = isPinnedPartitionHeaderVisible(i);
			mHeaderVisibility[i] = visible;
			if (!visible) {
				listView.setHeaderInvisible(i, false);
			}
		}

		int pinnedPartition = -1;
		int position = listView.getPositionAt(0);
		// When the top position is 0, position 2 is sampled instead to find the partition under
		// the header.
		if (position == 0) {
			position = listView.getPositionAt(2);
		}
		int partition = getPartitionForPosition(position);
		if (partition >= 0 && partition < size) {
			if (mHeaderVisibility[partition]) {
				pinnedPartition = partition;
			}
		}

		if (pinnedPartition >= 0) {
			int nextPartitionStartPosition =
				getPositionForPartition(pinnedPartition + 1);
			listView.setFadingHeader(pinnedPartition, position,
				position == nextPartitionStartPosition - 1);
		}

		for (int i = 0; i < size; i++) {
			if (mHeaderVisibility[i] && i != pinnedPartition) {
				listView.setHeaderInvisible(i, false);
			}
		}
	}
	
	@Override
	public View getPinnedHeaderView(int partition, View convertView, ViewGroup parent) {
		// The convertView is ignored; a fresh header view is built each call.
		View v = newHeaderView(getContext(), partition, null, parent);
		if (v != null) {
			v.setFocusable(false);
			v.setEnabled(false); // Force the view to draw in its "disabled" state
			bindHeaderView(v, partition, null);
		}
		return v;
	}
}
