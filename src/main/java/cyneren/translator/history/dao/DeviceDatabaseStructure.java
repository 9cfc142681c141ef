/*
 * Defines the on-device SQLite schema and creates it through SQLiteOpenHelper. The translations
 * table keeps each source phrase with its language codes, both translated texts and a date. The
 * history table keeps one row per history entry, pointing to a translation by trans_id and
 * carrying its own date.
 */
package cyneren.translator.history.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DeviceDatabaseStructure extends SQLiteOpenHelper{

	private static final String DATABASE_NAME = "byutranslate.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on an existing database file.
	 */
	private static final int DATABASE_VERSION = 1;
	public static final int HISTORY_LIST_LIMIT = 15;
	public static final String TABLE_TRANSLATIONS = "translations";
	public static final String COLUMN_TRANSLATIONS_ID = "id";
	public static final String COLUMN_SRCPHRASE = "src_phrase";
	public static final String COLUMN_FROM_LANG = "from_lang";
	public static final String COLUMN_TO_LANG = "to_lang";
	public static final String COLUMN_GOOGLE = "google_trans";
	public static final String COLUMN_BYUTRANSLATE = "byu_trans";
	public static final String COLUMN_TRANSLATIONS_DATE = "translation_date";
	public static final String TABLE_HISTORY = "history";
	public static final String COLUMN_HISTORY_ID = "id";
	public static final String COLUMN_TRANS_ID = "trans_id";
	public static final String COLUMN_HISTORY_DATE = "history_date";
	/**
	 * Column order matters: HistoryDao reads translation rows by position, from 0 for id through 6
	 * for the date.
	 */
	private static final String TRANSLATIONS_TBL_CREATE = 
						"create table " 
						+ TABLE_TRANSLATIONS 
						+ "("
						+ COLUMN_TRANSLATIONS_ID + " integer primary key autoincrement, "
						+ COLUMN_SRCPHRASE + " text not null, "
						+ COLUMN_FROM_LANG + " integer not null, "
						+ COLUMN_TO_LANG + " integer not null, "
						+ COLUMN_GOOGLE + " text null, "
						+ COLUMN_BYUTRANSLATE + " text null, "
						+ COLUMN_TRANSLATIONS_DATE + " text not null"
						+ ");";
	
	/**
	 * HistoryDao reads trans_id as position 1. history_date holds text in a sortable format, so
	 * ORDER BY gives time order.
	 */
	private static final String HISTORY_TBL_CREATE = 
							"create table "
							+ TABLE_HISTORY
							+ "("
							+ COLUMN_HISTORY_ID + " integer primary key autoincrement, "
							+ COLUMN_TRANS_ID + " integer not null, "
							+ COLUMN_HISTORY_DATE + " text not null"
							+ ");";
	
	public DeviceDatabaseStructure(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(TRANSLATIONS_TBL_CREATE);
		database.execSQL(HISTORY_TBL_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Deletes both tables along with all their rows.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_TRANSLATIONS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_HISTORY);
	}
		
}
