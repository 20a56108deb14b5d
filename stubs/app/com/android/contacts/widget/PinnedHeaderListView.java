/*
 * Stand-in for the pinned-header list view of AOSP Contacts, which no package registry serves.
 * Written for this app from its callers (SinglePinnedHeaderListAdapter, the layout
 * bible_book_list_fragment); it holds only what they use.
 */
package com.android.contacts.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView that draws one partition header of its PinnedHeaderListAdapter pinned at its top,
 * pushed up by the next partition's header as that arrives.
 */
public class PinnedHeaderListView extends ListView {
	private PinnedHeaderListAdapter mAdapter;
	private int mPinnedPartition = -1;
	private View mHeaderView;
	private int mHeaderPartition = -1;
	private int mHeaderTop;

	public PinnedHeaderListView(Context context) {
		super(context);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		mAdapter = adapter instanceof PinnedHeaderListAdapter ? (PinnedHeaderListAdapter) adapter : null;
		mPinnedPartition = -1;
		mHeaderView = null;
		mHeaderPartition = -1;
		super.setAdapter(adapter);
	}

	/**
	 * @return the list position of the row at y, or the first visible one if no row is there
	 */
	public int getPositionAt(int y) {
		int position = pointToPosition(getPaddingLeft() + 1, y);
		return position != INVALID_POSITION ? position : getFirstVisiblePosition();
	}

	public void setHeaderInvisible(int partition, boolean animate) {
		if (partition == mPinnedPartition) {
			mPinnedPartition = -1;
		}
	}

	/**
	 * Pins the partition's header. With fade, position is the partition's last row, and the
	 * header moves up with that row's bottom.
	 */
	public void setFadingHeader(int partition, int position, boolean fade) {
		if (partition != mHeaderPartition) {
			mHeaderView = mAdapter.getPinnedHeaderView(partition, null, this);
			mHeaderPartition = partition;
			if (mHeaderView != null) {
				int width = getWidth() - getPaddingLeft() - getPaddingRight();
				mHeaderView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				mHeaderView.layout(0, 0, width, mHeaderView.getMeasuredHeight());
			}
		}
		mPinnedPartition = partition;
		mHeaderTop = getPaddingTop();
		View row = getChildAt(position - getFirstVisiblePosition());
		if (fade && row != null && mHeaderView != null) {
			mHeaderTop = Math.min(mHeaderTop, row.getBottom() - mHeaderView.getHeight());
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mAdapter == null || getChildCount() == 0) {
			return;
		}
		mAdapter.configurePinnedHeaders(this);
		if (mPinnedPartition >= 0 && mHeaderView != null) {
			canvas.save();
			canvas.translate(getPaddingLeft(), mHeaderTop);
			mHeaderView.draw(canvas);
			canvas.restore();
		}
	}
}
