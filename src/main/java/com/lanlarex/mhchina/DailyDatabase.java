package com.lanlarex.mhchina;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanlarex.mhchina.util.EnumGetValue;

/**
 * Holds the downloaded calendar: one observation row per day and calendar, one reading row per
 * day, session and calendar. Dates are "yyyy-mm-dd"; sdb is 1 for the sdb calendar, 0 for wcc.
 */
public class DailyDatabase extends SQLiteOpenHelper {
	/**
	 * Changing this name makes the helper open a new, empty file; any old one stays on disk
	 * unused.
	 */
	private static final String DATABASE_NAME = "daily.db";
	private static final int DATABASE_VERSION = 1;

	/**
	 * The sessions of a day; getValue() is the number stored in reading.session and sent by the
	 * feed server.
	 */
	public static enum Session implements EnumGetValue {
		/**
		 * These values are stored in reading.session and come from the feed. Renumbering one makes
		 * stored rows and downloaded readings map to a different session.
		 */
		ordo(0), saint(1), thought(2), mass(3), let(4), lod(5), med(6), ves(7), comp(8);

		private final int mValue;

		private Session(int value) {
			mValue = value;
		}

		@Override
		public int getValue() {
			return mValue;
		}
	}

	public DailyDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The key allows one row per day and calendar. A second insert with the same key fails, so
		// a download must delete that row first.
		db.execSQL("CREATE TABLE observation (date TEXT NOT NULL, summary TEXT, sdb INTEGER NOT NULL, " +
				   "PRIMARY KEY (date, sdb))");
		db.execSQL("CREATE TABLE reading (date TEXT NOT NULL, session INTEGER NOT NULL, sdb INTEGER NOT NULL, " +
				   "content TEXT, PRIMARY KEY (date, session, sdb))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The tables hold only downloaded rows, so an upgrade drops them; the next download fills
		// them again.
		db.execSQL("DROP TABLE IF EXISTS observation");
		db.execSQL("DROP TABLE IF EXISTS reading");
		onCreate(db);
	}
}
