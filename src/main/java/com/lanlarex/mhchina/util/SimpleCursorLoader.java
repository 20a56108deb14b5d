/*
 * Adapts SimpleLoader to Cursor data, closing released cursors and offering two optional hooks
 * that subclasses can override.
 */
package com.lanlarex.mhchina.util;

import android.content.Context;
import android.database.Cursor;

public abstract class SimpleCursorLoader extends SimpleLoader<Cursor> {

	public SimpleCursorLoader(Context context) {
		super(context);
	}

	protected void onCursorReset() {}

	protected void onCursorClosed(Cursor data) {}

	@Override
	protected final void onDataReset() {
		onCursorReset();
	}

	/**
	 * Closes the cursor only if it is still open, so onCursorClosed runs only when this method
	 * actually closed it.
	 */
	@Override
	protected final void releaseResources(Cursor data) {
		if (!data.isClosed()) {
			data.close();
			onCursorClosed(data);
		}
	}
}
