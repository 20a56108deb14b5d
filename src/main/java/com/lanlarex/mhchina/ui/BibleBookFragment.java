package com.lanlarex.mhchina.ui;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.lanlarex.mhchina.R;
import com.lanlarex.mhchina.util.tcsc.TCSCManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipInputStream;

public class BibleBookFragment extends BaseWebViewFragment
	implements LoaderManager.LoaderCallbacks<List<String>>, AdapterView.OnItemSelectedListener,
		ActionBar.OnNavigationListener {

	/** Argument key for the book ID. */
	public static final String EXTRA_BOOK_ID = "com.lanlarex.mhchina.extra.BOOK_ID"; //$NON-NLS-1$

	/** Argument key for the chapter ID to show first. */
	public static final String EXTRA_CHAPTER_ID = "com.lanlarex.mhchina.extra.CHAPTER_ID"; //$NON-NLS-1$

	/** Argument key for whether the book has a preface. */
	public static final String EXTRA_PREFACE = "com.lanlarex.mhchina.extra.PREFACE"; //$NON-NLS-1$

	/** Argument key for the number of chapters in the book. */
	public static final String EXTRA_CHAPTERS = "com.lanlarex.mhchina.extra.CHAPTERS"; //$NON-NLS-1$

	/** Argument key for the book name. */
	public static final String EXTRA_NAME = "com.lanlarex.mhchina.extra.NAME"; //$NON-NLS-1$

	public static final String TAG = "BiblePreface"; //$NON-NLS-1$

	/**
	 * Book ID whose chapters get a different counter word in chapterName and bookChapterName.
	 */
	private static final int PSALMS_ID = 22;

	/**
	 * Chapter ID reserved for a book's preface; formatted as two-digit hex it names the ff.zip
	 * asset, and in onLoadFinished it selects the non-verse layout.
	 */
	public static final int PREFACE_ID = 0xff;

	/**
	 * Label for the previous/next links. Chapter IDs are zero-based and labels one-based, so
	 * chapterId 0 shows as 1 and chapterId 9 as 10.
	 */
	public static final String chapterName(final int bookId, final int chapterId) {
		if (chapterId == PREFACE_ID)
			return "引言";
		else if (bookId == PSALMS_ID)
			return String.format("第 %d 篇", chapterId + 1);
		else
			return String.format("第 %d 章", chapterId + 1);
	}

	/**
	 * Same labels as chapterName, but prefixed with bookName and used for the picker entries.
	 */
	public static final String bookChapterName(final int bookId, final String bookName, final int chapterId) {
		String chapName;
		if (chapterId == PREFACE_ID)
			chapName = " 引言";
		else if (bookId == PSALMS_ID)
			chapName = String.format(" 第 %d 篇", chapterId + 1);
		else
			chapName = String.format(" 第 %d 章", chapterId + 1);
		return bookName + chapName;
	}

	/**
	 * Stays -1 when no book ID argument is given, and onCreateLoader then creates no loader.
	 */
	private int mBookId = -1;

	/**
	 * Zero-based chapter or PREFACE_ID; it is set from the arguments, the picker or a followed
	 * link.
	 */
	private int mChapterId = -1;

	private boolean mHasPreface = false;

	/**
	 * Number of real chapters, not counting the preface; it sizes the picker and bounds the
	 * next-chapter link.
	 */
	private int mChapterCount = 0;

	private String mName;

	/**
	 * Created only in dual-pane layouts; it is null otherwise and after onDestroy.
	 */
	private Spinner mSpinner;

	/**
	 * Reads one chapter asset into a list of converted strings, one per zip entry. Nothing is
	 * cached, so every start loads the asset again.
	 */
	private static class BibleBookLoader extends AsyncTaskLoader<List<String>> {

		private static final int BUFSIZ = 2048;

		private final int mBookId;

		private final int mChapterId;

		private final AssetManager mAm;

		/**
		 * Loader constructor, expecting valid parameters.
		 */
		public BibleBookLoader(Context context, int bookId, int chapterId) {
			super(context);
			mBookId = bookId;
			mChapterId = chapterId;
			mAm = getContext().getAssets();
		}

		/** {@inheritDoc} */
		@Override
		public List<String> loadInBackground() {

			final TCSCManager tcsc = TCSCManager.getInstance(getContext());

			// Create list of results
			ArrayList<String> result = new ArrayList<String>();
			// One read buffer is reused for every entry, while each entry gets its own output
			// stream below.
			byte[] buffer = new byte[BUFSIZ];

			// Open the zipped chapter asset; each zip entry is one item
			try {
				// IDs are written as two-digit lowercase hex: book 22, chapter 0 gives
				// bible/16/00.zip, and a preface gives bible/16/ff.zip.
				final String fullpath = String.format(Locale.US, "bible/%02x/%02x.zip", mBookId, mChapterId); //$NON-NLS-1$
				final InputStream is = mAm.open(fullpath);

				try {
					final ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is, BUFSIZ));
					// Each entry is read to its end and appended in zip order, so entry order
					// decides verse order on the page.
					while (zis.getNextEntry() != null) {
						int count;
						ByteArrayOutputStream os = new ByteArrayOutputStream();

						/* read the content of zip entry and store it in outputstream */
						while ((count = zis.read(buffer)) != -1)
							os.write(buffer, 0, count);

						// The raw entry bytes become a String through TCSCManager.toPreferred.
						result.add(tcsc.toPreferred(os.toByteArray()));
					}
					zis.close();
				} catch (IOException e) {
					// A read error keeps the entries already added, so a partial chapter can still
					// be returned.
					e.printStackTrace();

				} finally {
					is.close();
				}
			} catch (IOException e) {
				// If the asset cannot be opened, the list stays empty rather than null.
				e.printStackTrace();
			}

			return result;
		}

		/** {@inheritDoc} */
		@Override
		protected void onStartLoading() {
			// Always starts a fresh background load instead of delivering an earlier result.
			forceLoad();
		}

		/** {@inheritDoc} */
		@Override
		protected void onStopLoading() {
			// Attempt to cancel the current load task if possible.
			cancelLoad();
		}

		/** {@inheritDoc} */
		@Override
		protected void onReset() {
			// Cancels any running load when the loader is reset.
			super.onReset();

			// Ensure the loader is stopped
			onStopLoading();
		}

	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle args = this.getArguments();
		// A missing argument leaves that field at its default, and without a bundle every default
		// stays.
		if (args != null) {
			if (args.containsKey(EXTRA_BOOK_ID))
				mBookId = args.getInt(EXTRA_BOOK_ID);

			if (args.containsKey(EXTRA_PREFACE))
				mHasPreface = args.getBoolean(EXTRA_PREFACE);

			if (args.containsKey(EXTRA_CHAPTERS))
				mChapterCount = args.getInt(EXTRA_CHAPTERS);

			// Without a chapter id, a book starts at its preface, or else at chapter 0.
			mChapterId = args.getInt(EXTRA_CHAPTER_ID, mHasPreface ? PREFACE_ID : 0);

			if (args.containsKey(EXTRA_NAME))
				mName = args.getString(EXTRA_NAME);
		}
	}

	@Override
	public final void onDestroy() {
		mSpinner = null;

		super.onDestroy();
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final TCSCManager tcsc = TCSCManager.getInstance(getActivity());
		// Converted once here, before the adapters that display it are built.
		if (mName != null)
			mName = tcsc.toPreferred(mName);

		final boolean dualPane = getResources().getBoolean(R.bool.dual_pane);

		// Dual-pane layouts put the picker inside the fragment's view. Otherwise the action bar's
		// list navigation becomes the picker and replaces the title.
		if (dualPane) {
			createChapterSpinner();
		} else {
			final SherlockFragmentActivity activity = this.getSherlockActivity();
			final ActionBar ab = activity.getSupportActionBar();

			ChapterListAdapter abadapter =
				new ChapterListAdapter(R.layout.sherlock_spinner_item,
						R.layout.sherlock_spinner_dropdown_item);

			ab.setListNavigationCallbacks(abadapter, this);
			ab.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			ab.setSelectedNavigationItem(this.getSelectedSpinnerPosition());
			ab.setDisplayShowTitleEnabled(false);
		}

		// Started after the picker exists, because onCreateLoader moves the picker's selection.
		getLoaderManager().initLoader(0, null, this);
	}

	/**
	 * Maps mChapterId to a picker position. With a preface, the preface is position 0 and chapter
	 * n is n + 1, so chapter 2 is position 3; without one they are equal.
	 */
	private int getSelectedSpinnerPosition() {
		int selected = mChapterId;
		if (mHasPreface) {
			if (selected == PREFACE_ID)
				selected = 0;
			else
				selected += 1;
		}
		return selected;
	}

	private void createChapterSpinner() {
		final Spinner sp = new Spinner(getActivity());

		ChapterListAdapter adapter =
				new ChapterListAdapter(android.R.layout.simple_spinner_item,
						android.R.layout.simple_spinner_dropdown_item);

		sp.setAdapter(adapter);
		sp.setSelection(this.getSelectedSpinnerPosition());
		sp.setOnItemSelectedListener(this);

		// Expects the inherited layout to hold a LinearLayout with id android.R.id.list; the
		// spinner goes in at index 0, above the other children.
		final LinearLayout ll = (LinearLayout) getView().findViewById(android.R.id.list);
		ll.addView(sp, 0);
		mSpinner = sp;
	}

	/**
	 * Lists the preface, if any, and every chapter for both picker kinds, reading counts and names
	 * from the fragment's fields at call time.
	 */
	private class ChapterListAdapter extends BaseAdapter {

		private final int mViewRes;
		private final int mDropDownViewRes;

		public ChapterListAdapter(final int viewRes, final int dropDownViewRes) {
			mViewRes = viewRes;
			mDropDownViewRes = dropDownViewRes;
		}

		/** {@inheritDoc} */
		@Override
		public int getCount() {
			// For example, 50 chapters plus a preface gives 51 entries.
			return mChapterCount + (mHasPreface ? 1 : 0);
		}

		/** {@inheritDoc} */
		@Override
		public Object getItem(final int position) {
			return null;
		}

		/** {@inheritDoc} */
		@Override
		public long getItemId(final int position) {
			// Inverse of getSelectedSpinnerPosition, so the ID handed to onNavigationItemSelected
			// is the chapter ID. With a preface, position 0 gives PREFACE_ID and position 3 gives
			// chapter 2.
			return mHasPreface ? (position == 0 ? PREFACE_ID : position - 1) : position;
		}

		protected String getText(final int position) {
			// Same position-to-chapter mapping as getItemId.
			int chapterId = position;

			if (mHasPreface) {
				if (position == 0)
					chapterId = PREFACE_ID;
				else
					chapterId = position - 1;
			}

			return BibleBookFragment.bookChapterName(mBookId, mName, chapterId);
		}

		protected View getView(final int position, final View convertView,
				final ViewGroup parent, final int layout) {
			// A new view is inflated on every call, and convertView is not reused.
			final View v = getActivity().getLayoutInflater().inflate(layout, null);

			final TextView text = (TextView) v.findViewById(android.R.id.text1);
			text.setText(getText(position));

			return v;
		}

		/** {@inheritDoc} */
		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			return getView(position, convertView, parent, mViewRes);
		}

		/** {@inheritDoc} */
		@Override
		public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
			return getView(position, convertView, parent, mDropDownViewRes);
		}

	}

	/** {@inheritDoc} */
	@Override
	public final void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
		// Spinner selections take the action-bar path, so both picker kinds behave alike.
		this.onNavigationItemSelected(position, id);
	}

	/** {@inheritDoc} */
	@Override
	public void onNothingSelected(final AdapterView<?> parent) {
	}

	/** {@inheritDoc} */
	@Override
	public final boolean onNavigationItemSelected(final int itemPosition, final long itemId) {
		boolean changed = false;

		// Only a different chapter triggers a reload. Re-selecting the current entry, as happens
		// when onCreateLoader moves the picker, does nothing and returns false.
		if (mChapterId != (int)itemId) {
			mChapterId = (int)itemId;

			getLoaderManager().restartLoader(0, null, this);
			// Resets the scroll so the new chapter opens at its top.
			this.setScrollY(0);

			changed = true;
		}

		return changed;
	}

	/** {@inheritDoc} */
	@Override
	public final Loader<List<String>> onCreateLoader(int id, Bundle args) {
		// Shows the activity's indeterminate progress indicator for the new load.
		this.getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);

		final boolean dualPane = getResources().getBoolean(R.bool.dual_pane);
		// Keeps the picker in step with mChapterId, which a followed link may have changed without
		// touching the picker.
		if (dualPane && mSpinner != null) {
			mSpinner.setSelection(this.getSelectedSpinnerPosition());
		} else {
			final ActionBar ab = getSherlockActivity().getSupportActionBar();
			ab.setSelectedNavigationItem(this.getSelectedSpinnerPosition());
		}

		if (mBookId != -1)
			return new BibleBookLoader(getActivity(), mBookId, mChapterId);
		else
			return null;
	}

	/** {@inheritDoc} */
	@Override
	public final void onLoadFinished(Loader<List<String>> loader, List<String> data) {
		final WebView webview = getWebView();

		// Nothing is rendered if the web view is gone or the loader delivered null.
		if (webview == null || data == null)
			return;

		final StringBuilder sb =
			new StringBuilder("<!DOCTYPE html>" +
					"<html><head>" +
					"<meta name=\"viewport\" content=\"width=device-width\"/>" +
					"<meta charset=\"utf-8\" />" +
					"<link rel=\"stylesheet\" type=\"text/css\" href=\"local.css\" />" +
					"</head><body>"
				);

		// Chapters render each entry as a numbered list item, so the first entry is shown as verse
		// 1.
		if (mChapterId != PREFACE_ID) {
			sb.append("<ol>");
			for (String verse : data)
				sb.append("<li>").append(verse).append("</li>");
			sb.append("</ol>");

			sb.append("<table width=\"100%\"><tr>");
			// A previous link appears only after the first chapter and a next link only before the
			// last; with 5 chapters, chapter 4 gets no next link.
			if(mChapterId > 0)
				sb.append(String.format("<td>&lt; <a href=\"bible:///%d/%d\">%s</a></td>",
						mBookId, mChapterId - 1, chapterName(mBookId, mChapterId - 1)));
			if(mChapterId < mChapterCount - 1)
				sb.append(String.format("<td style=\"text-align:right;\"><a href=\"bible:///%d/%d\">%s</a> &gt;</td>",
						mBookId, mChapterId + 1, chapterName(mBookId, mChapterId + 1)));
			sb.append("</tr></table>");

		} else {
			// The preface shows only its first entry, as-is, followed by a link to chapter 0.
			sb.append(data.get(0));
			sb.append("<table width=\"100%\"><tr>");
			sb.append(String.format("<td style=\"text-align:right;\"><a href=\"bible:///%d/%d\">%s</a> &gt;</td>",
					mBookId, 0, chapterName(mBookId, 0)));
			sb.append("</tr></table>");
		}

		sb.append("</body></html>");

		loadHTML(sb.toString());
	}

	/** {@inheritDoc} */
	@Override
	public void onLoaderReset(Loader<List<String>> loader) {
	}

	@Override
	protected final boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url.startsWith("bible:///")) {
			final Uri uri = Uri.parse(url);
			List<String> pathseg = uri.getPathSegments();

			mBookId = Integer.parseInt(pathseg.get(0));
			mChapterId = Integer.parseInt(pathseg.get(1));

			// Reloads the page; onCreateLoader then moves the picker to the new chapter.
			getLoaderManager().restartLoader(0, null, this);
		} else {
			// Any other URL is left to the WebView.
			return false;
		}

		return true;
	}
}
