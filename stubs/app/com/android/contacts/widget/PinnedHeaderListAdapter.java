/*
 * Stand-in for the pinned-header list adapter of AOSP Contacts, which no package registry serves.
 * Written for this app from its callers (SinglePinnedHeaderListAdapter, BibleBookListAdapter); it
 * holds only what they use.
 */
package com.android.contacts.widget;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * A list adapter over partitions, each a cursor with an optional header row in front of it. The
 * PinnedHeaderListView asks it which partition header to pin at the top of the list.
 */
public abstract class PinnedHeaderListAdapter extends BaseAdapter {
	private static final int TYPE_HEADER = 0;
	private static final int TYPE_ITEM = 1;

	private static final class Partition {
		final boolean showIfEmpty;
		final boolean hasHeader;
		Cursor cursor;

		Partition(boolean showIfEmpty, boolean hasHeader) {
			this.showIfEmpty = showIfEmpty;
			this.hasHeader = hasHeader;
		}

		int getCount() {
			return cursor != null ? cursor.getCount() : 0;
		}

		boolean isHeaderShown() {
			return hasHeader && (showIfEmpty || getCount() > 0);
		}

		/** The partition's rows in the list: its header, if shown, and its cursor's rows. */
		int getSize() {
			return (isHeaderShown() ? 1 : 0) + getCount();
		}
	}

	private final Context mContext;
	private final ArrayList<Partition> mPartitions;
	private boolean mPinnedPartitionHeadersEnabled = false;
	private boolean mNotificationsEnabled = true;
	private boolean mNotificationNeeded = false;

	public PinnedHeaderListAdapter(Context context) {
		this(context, 10);
	}

	public PinnedHeaderListAdapter(Context context, int initialCapacity) {
		mContext = context;
		mPartitions = new ArrayList<Partition>(initialCapacity);
	}

	public final Context getContext() {
		return mContext;
	}

	public final void setPinnedPartitionHeadersEnabled(boolean enabled) {
		mPinnedPartitionHeadersEnabled = enabled;
	}

	public final void addPartition(boolean showIfEmpty, boolean hasHeader) {
		mPartitions.add(new Partition(showIfEmpty, hasHeader));
		notifyChanged();
	}

	/**
	 * Gives a partition its cursor; the cursor it had is closed.
	 */
	public final void changeCursor(int partition, Cursor cursor) {
		Partition p = mPartitions.get(partition);
		if (p.cursor != null && p.cursor != cursor && !p.cursor.isClosed()) {
			p.cursor.close();
		}
		p.cursor = cursor;
		notifyChanged();
	}

	/**
	 * Closes every partition's cursor and removes all partitions.
	 */
	public final void close() {
		for (Partition p : mPartitions) {
			if (p.cursor != null && !p.cursor.isClosed()) {
				p.cursor.close();
			}
		}
		mPartitions.clear();
		notifyChanged();
	}

	/**
	 * While disabled, changes are collected and reported once notifications are enabled again.
	 */
	public final void setNotificationsEnabled(boolean enabled) {
		mNotificationsEnabled = enabled;
		if (enabled && mNotificationNeeded) {
			notifyDataSetChanged();
		}
	}

	private void notifyChanged() {
		if (mNotificationsEnabled) {
			notifyDataSetChanged();
		} else {
			mNotificationNeeded = true;
		}
	}

	@Override
	public void notifyDataSetChanged() {
		mNotificationNeeded = false;
		super.notifyDataSetChanged();
	}

	public final int getPartitionCount() {
		return mPartitions.size();
	}

	public boolean isPinnedPartitionHeaderVisible(int partition) {
		return mPinnedPartitionHeadersEnabled && mPartitions.get(partition).isHeaderShown();
	}

	/**
	 * @return the partition that holds the list position, or -1 if none does
	 */
	public final int getPartitionForPosition(int position) {
		int start = 0;
		for (int i = 0, n = mPartitions.size(); i < n; i++) {
			int end = start + mPartitions.get(i).getSize();
			if (position >= start && position < end) {
				return i;
			}
			start = end;
		}
		return -1;
	}

	/**
	 * @return the list position of the partition's first row; for the partition count, the
	 * list's size
	 */
	public final int getPositionForPartition(int partition) {
		int position = 0;
		for (int i = 0; i < partition && i < mPartitions.size(); i++) {
			position += mPartitions.get(i).getSize();
		}
		return position;
	}

	/**
	 * @return the row's offset in its partition's cursor, or -1 for the partition's header
	 */
	private int getOffset(int position, int partition) {
		int offset = position - getPositionForPartition(partition);
		return mPartitions.get(partition).isHeaderShown() ? offset - 1 : offset;
	}

	protected abstract View newView(Context context, int partition, Cursor cursor, int position, ViewGroup parent);

	protected abstract void bindView(View v, int partition, Cursor cursor, int position);

	protected abstract View newHeaderView(Context context, int partition, Cursor cursor, ViewGroup parent);

	protected abstract void bindHeaderView(View v, int partition, Cursor cursor);

	/**
	 * The view drawn at the top of the list while the partition's header is pinned.
	 */
	public abstract View getPinnedHeaderView(int partition, View convertView, ViewGroup parent);

	/**
	 * Tells the list view which header to pin (setFadingHeader) and which to hide
	 * (setHeaderInvisible); called whenever the list is drawn.
	 */
	public abstract void configurePinnedHeaders(PinnedHeaderListView listView);

	@Override
	public int getCount() {
		return getPositionForPartition(mPartitions.size());
	}

	/**
	 * @return the partition's cursor moved to the row, or null for a header row
	 */
	@Override
	public Object getItem(int position) {
		int partition = getPartitionForPosition(position);
		int offset = getOffset(position, partition);
		if (offset < 0) {
			return null;
		}
		Cursor cursor = mPartitions.get(partition).cursor;
		cursor.moveToPosition(offset);
		return cursor;
	}

	@Override
	public long getItemId(int position) {
		Cursor cursor = (Cursor) getItem(position);
		int column = cursor != null ? cursor.getColumnIndex(BaseColumns._ID) : -1;
		return column >= 0 ? cursor.getLong(column) : 0;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return getOffset(position, getPartitionForPosition(position)) < 0 ? TYPE_HEADER : TYPE_ITEM;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	/** Header rows are not clickable. */
	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) == TYPE_ITEM;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int partition = getPartitionForPosition(position);
		int offset = getOffset(position, partition);
		Cursor cursor = mPartitions.get(partition).cursor;
		View v = convertView;
		if (offset < 0) {
			if (v == null) {
				v = newHeaderView(mContext, partition, cursor, parent);
			}
			bindHeaderView(v, partition, cursor);
		} else {
			cursor.moveToPosition(offset);
			if (v == null) {
				v = newView(mContext, partition, cursor, offset, parent);
			}
			bindView(v, partition, cursor, offset);
		}
		return v;
	}
}
