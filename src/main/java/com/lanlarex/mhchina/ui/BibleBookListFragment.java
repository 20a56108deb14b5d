/*
 * Builds the grouped list of Bible books from the R.xml.bible resource and hands clicks to the
 * hosting activity. BibleBookListLoader walks the XML once in the background and produces a list
 * of BibleSection objects for each testament. Each section holds a MatrixCursor of its books, with
 * a section-preface row first when the section has one. BibleBookListAdapter turns this into
 * partitions with pinned headers: whole-Bible preface, old-testament header, its sections, a
 * new-testament partition starting with its preface, then its sections. onListItemClick tells
 * preface rows from books by ID range and calls OpenHandler, which the activity is cast to.
 */
package com.lanlarex.mhchina.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.lanlarex.mhchina.R;
import com.lanlarex.mhchina.util.SimpleLoader;
import com.lanlarex.mhchina.util.tcsc.TCSCManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BibleBookListFragment extends SherlockListFragment
	implements LoaderManager.LoaderCallbacks<List<BibleBookListFragment.BibleSection>[]> {

	public static final String TAG = "BibleBookList"; //$NON-NLS-1$

	private BibleBookListAdapter mAdapter;

	/**
	 * Lies above SECTION_MASK, so a click sends it through openBibleSectionPreface with 0x10000 -
	 * 0xff00 = 0x100 as the section ID.
	 */
	private static final int BIBLE_PREFACE_ID = 0x10000;

	/**
	 * Passed on as section ID 0x10002 - 0xff00 = 0x102.
	 */
	private static final int NEW_TESTAMENT_PREFACE_ID = 0x10002;

	/**
	 * OR-ed with a section's id to mark its preface row: section id 3 gives 0xff03, which
	 * onListItemClick turns back into 3. Book IDs must stay below it to be treated as books.
	 */
	private static final int SECTION_MASK = 0xff00;

	private static class BibleBookListLoader extends SimpleLoader<List<BibleSection>[]> {

		/**
		 * Column order of the book cursors built in processSection.
		 */
		private static final int COLUMN_ID = 0;
		private static final int COLUMN_NAME = 1;
		private static final int COLUMN_PREFACE = 2;
		private static final int COLUMN_CHAPTERS = 3;

		public BibleBookListLoader(Context context) {
			super(context);
		}

		@SuppressWarnings("unchecked")
		@Override
		public List<BibleSection>[] loadInBackground() {
			// Index 0 holds the old testament and index 1 the new; a slot stays null if its
			// element is absent.
			final List<BibleSection>[] bible = new List[2];
			final Resources res = getContext().getResources();

			XmlResourceParser parser = res.getXml(R.xml.bible);
			try {
				int eventType = parser.next();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					if (eventType == XmlPullParser.START_TAG) {
						final String name = parser.getName();

						// processTestament consumes events through the testament's end tag, so the
						// outer loop resumes after it.
						if (name.equals("old-testament")) { //$NON-NLS-1$
							bible[0] = processTestament(parser, name);

						} else if (name.equals("new-testament")) { //$NON-NLS-1$
							bible[1] = processTestament(parser, name);
						}
					}

					eventType = parser.next();
				}
			} catch (Exception e) {
				// A parse error is logged, and whatever was filled so far is returned.
				e.printStackTrace();
			} finally {
				parser.close();
			}

			return bible;
		}

		private List<BibleSection> processTestament(XmlResourceParser parser, final String testament)
				throws XmlPullParserException, IOException {
			final List<BibleSection> sections = new ArrayList<BibleSection>(1);

			int eventType = parser.next();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				final String tag = parser.getName();

				// The event type is tested first, because getName gives no tag name for text
				// events.
				if (eventType == XmlPullParser.END_TAG && tag.equals(testament))
					break;
				else if (eventType == XmlPullParser.START_TAG) {
					if (tag.equals("section")) { //$NON-NLS-1$
						// Section attributes are read now, while the parser is still on the
						// section's start tag.
						final String name = parser.getAttributeValue(null, "name_zh");
						final boolean hasPreface = parser.getAttributeBooleanValue(null, "has-preface", false);

						final BibleSection section = new BibleSection(name, hasPreface);
						// processSection advances the parser to the section's end tag before
						// control returns here.
						section.setBookCursor(processSection(parser, section));

						sections.add(section);
					}
				}

				eventType = parser.next();
			}

			return sections;
		}

		private Cursor processSection(XmlResourceParser parser, final BibleSection section)
				throws XmlPullParserException, IOException {
			final MatrixCursor c = new MatrixCursor(new String[]{BaseColumns._ID, "name", "preface", "chapters"}, 1);

			// The section id is read before parser.next() moves off the section's start tag.
			if (section.hasPreface()) {
				final int sectionId = parser.getAttributeIntValue(null, "id", -1);
				// Preface row. Its preface and chapter columns are null, because clicks on IDs at
				// or above SECTION_MASK never read them.
				c.addRow(new Object[] {
					SECTION_MASK | sectionId,
					section.getName() + " 序言",
					null,
					null
				});
			}

			int eventType = parser.next();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				final String tag = parser.getName();

				if (eventType == XmlPullParser.END_TAG && tag.equals("section"))
					break;
				else if (eventType == XmlPullParser.START_TAG) {
					if (tag.equals("book")) { //$NON-NLS-1$
						final int bookId = parser.getAttributeIntValue(null, "id", -1);
						final String bookNameZh = parser.getAttributeValue(null, "name_zh");
						final boolean bookHasPreface = parser.getAttributeBooleanValue(null, "has-preface", false);
						final int chapters = parser.getAttributeIntValue(null, "chapters", -1);

						// The preface flag is stored as 1 or 0 and read back by comparing with 1;
						// a missing chapters attribute yields -1.
						c.addRow(new Object[] {
							bookId,
							bookNameZh,
							bookHasPreface ? 1 : 0,
							chapters
						});
					}
				}

				eventType = parser.next();
			}
			
			return c;
		}

		/** {@inheritDoc} */
		@Override
		protected void releaseResources(List<BibleSection>[] data) {
			// Nothing to do here.
		}
	}

	/**
	 * One group of books and whether the group has a preface; the cursor is attached after the
	 * group is parsed.
	 */
	public static class BibleSection {
		private final String mName;

		private final boolean mHasPreface;

		private Cursor mBookCursor;

		public BibleSection(String name, boolean hasPreface) {
			mName = name;
			mHasPreface = hasPreface;
		}

		/**
		 * @return the mBookCursor
		 */
		public final Cursor getBookCursor() {
			return mBookCursor;
		}

		/**
		 * @param bookCursor the mBookCursor to set
		 */
		public final void setBookCursor(Cursor bookCursor) {
			this.mBookCursor = bookCursor;
		}

		/**
		 * @return the name
		 */
		public final String getName() {
			return mName;
		}

		/**
		 * @return the hasPreface
		 */
		public final boolean hasPreface() {
			return mHasPreface;
		}
	}

	/** {@inheritDoc} */
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.bible_book_list_fragment, container, false);
	}

	/** {@inheritDoc} */
	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The adapter exists before the loader starts, because onLoadFinished fills it.
		mAdapter = new BibleBookListAdapter(getActivity());
		setListAdapter(mAdapter);

		getLoaderManager().initLoader(0, null, this);

		final boolean dualPane = getResources().getBoolean(R.bool.dual_pane);

		// In dual pane the clicked book stays checked while the other pane shows it.
		if (dualPane)
			getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}

	@Override
	public final void onListItemClick(ListView l, View v, int position, long id) {
		final Cursor c = (Cursor) getListAdapter().getItem(position);
		final int itemid = c.getInt(BibleBookListLoader.COLUMN_ID);
		final String name = c.getString(BibleBookListLoader.COLUMN_NAME);

		// Section, whole-Bible and new-testament preface rows all have IDs at or above
		// SECTION_MASK, so their two-column cursors are never asked for the preface or chapter
		// columns.
		if (itemid >= SECTION_MASK)
			((OpenHandler)getActivity()).openBibleSectionPreface(itemid - SECTION_MASK, name);
		else {
			final boolean hasPreface = c.getInt(BibleBookListLoader.COLUMN_PREFACE) == 1;
			final int chapterCount = c.getInt(BibleBookListLoader.COLUMN_CHAPTERS);
			((OpenHandler)getActivity()).openBibleBook(itemid, name, hasPreface, chapterCount);
		}
	}

	public static interface OpenHandler {
		public void openBibleBook(int bookId, String name, boolean hasPreface, int chapterCount);

		public void openBibleSectionPreface(int sectionId, String name);
	}

	/** {@inheritDoc} */
	@Override
	public final Loader<List<BibleSection>[]> onCreateLoader(int id, Bundle args) {
		return new BibleBookListLoader(getActivity());
	}

	/** {@inheritDoc} */
	@Override
	public final void onLoaderReset(Loader<List<BibleSection>[]> loader) {
		mAdapter.close();
	}

	/** {@inheritDoc} */
	@Override
	public final void onLoadFinished(Loader<List<BibleSection>[]> loader, List<BibleSection>[] data) {
		// close() is called on the adapter before each new set of data is installed, as it is on
		// reset.
		mAdapter.close();
		if (data != null)
			mAdapter.setBibleData(data);
	}

	/**
	 *
	 * @see SinglePinnedHeaderListAdapter
	 */
	public static final class BibleBookListAdapter extends SinglePinnedHeaderListAdapter {

		private List<BibleSection>[] mBible;

		/**
		 * Number of old-testament sections; it fixes where the new-testament partitions begin.
		 */
		private int mOldTSectionCount;

		public BibleBookListAdapter(Context context) {
			super(context);
			this.setPinnedPartitionHeadersEnabled(true);
			tcsc = TCSCManager.getInstance(context);
		}

		private final TCSCManager tcsc;

		/** {@inheritDoc} */
		@Override
		protected View newView(final Context context,
				final int partition, final Cursor cursor, final int position,
				final ViewGroup parent) {
			return LayoutInflater.from(context).inflate(R.layout.ref_list_item, parent, false);
		}

		/** {@inheritDoc} */
		@Override
		protected void bindView(final View v,
				final int partition, final Cursor cursor, final int position) {
			final TextView text = (TextView) v.findViewById(android.R.id.text1);
			// Names are converted when bound, not when parsed.
			text.setText(tcsc.toPreferred(cursor.getString(BibleBookListLoader.COLUMN_NAME)));
		}

		/** {@inheritDoc} */
		@Override
		protected View newHeaderView(final Context context,
				final int partition, final Cursor cursor, final ViewGroup parent) {
			// The first partition (whole-bible preface) has no header.
			return partition != 0 ? LayoutInflater.from(context).inflate(R.layout.bible_book_list_header, null) : null;
		}

		/** {@inheritDoc} */
		@Override
		protected void bindHeaderView(final View v,
				final int partition, final Cursor cursor) {
			final TextView text = (TextView) v.findViewById(android.R.id.title);
			// With N = mOldTSectionCount, partition 1 is the old testament, 2 to N+1 its sections,
			// N+2 the new testament, and higher partitions its sections. With N = 3, partition 4
			// is mBible[0].get(2) and partition 6 is mBible[1].get(0).
			if (partition == 1) {
				text.setText(tcsc.toPreferred("舊約"));
			} else if (partition < mOldTSectionCount + 2) {
				text.setText(tcsc.toPreferred(mBible[0].get(partition - 2).getName()));
			} else if (partition == mOldTSectionCount + 2) {
				text.setText(tcsc.toPreferred("新約"));
			} else if (partition > mOldTSectionCount + 2) {
				text.setText(tcsc.toPreferred(mBible[1].get(partition - mOldTSectionCount - 2 - 1).getName()));
			}
		}

		/** {@inheritDoc} */
		@Override
		public View getPinnedHeaderView(final int partition, final View convertView, final ViewGroup parent) {
			// A fresh, non-interactive header view is built for every call.
			final View v = newHeaderView(getContext(), partition, null, parent);

			// Partition 0 has no header, so null is returned for it.
			if (v != null) {
				v.setFocusable(false);
				v.setEnabled(false);
				bindHeaderView(v, partition, null);
			}
			return v;
		}

		/**
		 * Partitions must be added in exactly the order bindHeaderView assumes, and notifications
		 * stay off until all are in place.
		 */
		public void setBibleData(List<BibleSection>[] bible) {
			mBible = bible;
			mOldTSectionCount = mBible[0].size();

			int partition = 0;
			setNotificationsEnabled(false);

			// Whole-bible preface first
			addPartition(true, false);
			final MatrixCursor topc = new MatrixCursor(new String[]{BaseColumns._ID, "name"}, 1);
			topc.addRow(new Object[] { BIBLE_PREFACE_ID, "新舊約全書 引言" });
			changeCursor(partition++, topc);

			// Old testament
			addPartition(true, true);
			// The old-testament partition gets no cursor, so only its header shows.
			partition++;
			for (final BibleSection section : bible[0]) {
				addPartition(true, true);
				changeCursor(partition++, section.getBookCursor());
			}

			// New testament
			addPartition(true, true);
			final MatrixCursor newTc = new MatrixCursor(new String[]{BaseColumns._ID, "name"}, 1);
			newTc.addRow(new Object[] { NEW_TESTAMENT_PREFACE_ID, "新約引言" });
			changeCursor(partition++, newTc);

			for (final BibleSection section : bible[1]) {
				addPartition(true, true);
				changeCursor(partition++, section.getBookCursor());
			}
			setNotificationsEnabled(true);
		}

	}
}
