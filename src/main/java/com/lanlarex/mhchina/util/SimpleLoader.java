package com.lanlarex.mhchina.util;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * An AsyncTaskLoader that keeps its last result, redelivers it on start and reloads when its
 * content changed; results that are replaced, cancelled or reset go to releaseResources.
 */
public abstract class SimpleLoader<T> extends AsyncTaskLoader<T> {
	private T mData;

	public SimpleLoader(Context context) {
		super(context);
	}

	/**
	 * Frees what a result holds, once it is no longer in use.
	 */
	protected abstract void releaseResources(T data);

	/**
	 * Called when the loader resets, after its result has been released.
	 */
	protected void onDataReset() {}

	@Override
	public void deliverResult(T data) {
		if (isReset()) {
			// A load finished after the loader was reset; nobody wants its result.
			if (data != null) {
				releaseResources(data);
			}
			return;
		}
		T oldData = mData;
		mData = data;

		// A stopped loader keeps the result in mData, and onStartLoading hands it out later.
		if (isStarted()) {
			super.deliverResult(data);
		}

		// The old result is released only after the new one is delivered, and never when it is the
		// same object.
		if (oldData != null && oldData != data) {
			releaseResources(oldData);
		}
	}

	@Override
	protected void onStartLoading() {
		if (mData != null) {
			// A result kept from before is shown at once, even if a reload follows.
			deliverResult(mData);
		}
		// A ForceLoadContentObserver marks the content changed while the loader is stopped.
		if (takeContentChanged() || mData == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		// A running load is cancelled; its result then goes to onCanceled and is released.
		cancelLoad();
	}

	@Override
	public void onCanceled(T data) {
		super.onCanceled(data);
		if (data != null) {
			releaseResources(data);
		}
	}

	@Override
	protected void onReset() {
		super.onReset();
		// Stops any load before releasing, so no result arrives after mData is cleared.
		onStopLoading();

		if (mData != null) {
			releaseResources(mData);
			mData = null;
		}
		onDataReset();
	}
}
