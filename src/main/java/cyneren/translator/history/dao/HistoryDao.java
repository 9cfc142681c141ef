/*
 * Stores translations and a newest-first history of them in SQLite, using the tables
 * DeviceDatabaseStructure defines. existTranslation finds a phrase's translation id, and
 * insertTranslations and updateTranslation write translation rows. insertHistory records a
 * translation id as the newest history entry unless it already is; updateHistory instead reuses
 * the oldest history row. retrieveAllHistory loads each history row's translation with a separate
 * query. Dao.open() must be called first.
 */
package cyneren.translator.history.dao;

import static cyneren.translator.history.dao.DeviceDatabaseStructure.COLUMN_BYUTRANSLATE;
import static cyneren.translator.history.dao.DeviceDatabaseStructure.COLUMN_FROM_LANG;
import static cyneren.translator.history.dao.DeviceDatabaseStructure.COLUMN_GOOGLE;
import static cyneren.translator.history.dao.DeviceDatabaseStructure.COLUMN_HISTORY_DATE;
import static cyneren.translator.history.dao.DeviceDatabaseStructure.COLUMN_SRCPHRASE;
import static cyneren.translator.history.dao.DeviceDatabaseStructure.COLUMN_TO_LANG;
import static cyneren.translator.history.dao.DeviceDatabaseStructure.COLUMN_TRANSLATIONS_DATE;
import static cyneren.translator.history.dao.DeviceDatabaseStructure.COLUMN_TRANSLATIONS_ID;
import static cyneren.translator.history.dao.DeviceDatabaseStructure.COLUMN_TRANS_ID;
import static cyneren.translator.history.dao.DeviceDatabaseStructure.TABLE_HISTORY;
import static cyneren.translator.history.dao.DeviceDatabaseStructure.TABLE_TRANSLATIONS;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import cyneren.translator.history.History;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HistoryDao extends Dao{
	/**
	 * Date text that sorts in time order whatever the device's language; history ordering relies on it.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
	
	private String[] columns = { COLUMN_TRANSLATIONS_ID,
								 COLUMN_SRCPHRASE,
								 COLUMN_FROM_LANG,
								 COLUMN_TO_LANG,
								 COLUMN_GOOGLE,
								 COLUMN_BYUTRANSLATE,
								 COLUMN_TRANSLATIONS_DATE
	};
	/**
	 * Preferences hold historyCounter, which reads as 1 when unset.
	 */
	SharedPreferences sharedPreferences;
	SharedPreferences.Editor editorShared;
	
	public HistoryDao(Context context) {
		super(context);
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		editorShared = sharedPreferences.edit();
	}

	public long insertTranslations(Object object){
		History history = (History) object;
		String currentDateTimeString = new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date());
		ContentValues values = new ContentValues();	
		values.put(COLUMN_SRCPHRASE, history.getSrcPhrase());
		values.put(COLUMN_FROM_LANG, history.getFrom());
		values.put(COLUMN_TO_LANG, history.getTo());
		values.put(COLUMN_GOOGLE, history.getGoogleTranslation());
		values.put(COLUMN_BYUTRANSLATE , history.getByuTranslation());
		values.put(COLUMN_TRANSLATIONS_DATE, currentDateTimeString);
		// Returns the new row id, or -1 when the insert fails.
		long newId = database.insert(TABLE_TRANSLATIONS, null, values);
		return newId;
	}
	
	public long insertHistory(long translationId){
		long newId = 0;
		String currentDateTimeString = new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date());
		// Read on every call, but written back as counter+1 only when a new row is added; for
		// example, 1 becomes 2 on the first insert after a clean.
		int historyCounter = sharedPreferences.getInt("historyCounter", 1);
		if(!isTheSameTranslation(translationId)){				
			ContentValues values = new ContentValues();
			values.put(COLUMN_TRANS_ID, translationId);
			values.put(COLUMN_HISTORY_DATE, currentDateTimeString);
			newId = database.insert(TABLE_HISTORY, null, values);
			editorShared.putInt("historyCounter", historyCounter+1);
			editorShared.commit();
		}else{
			// Reached only when the newest entry already has this id. updateHistory repeats the
			// same check, so nothing changes and 0 is returned. Example: with newest trans_id 7,
			// insertHistory(7) returns 0, while insertHistory(3) adds a row and returns its id.
			updateHistory(translationId);
		}
		return newId;
	}
	
	public Object retrieveAllHistory(){
		List<History> historyList = new ArrayList<History>();
		History history = new History();
		// Newest first, relying on the sortable date text.
		String select = "SELECT * FROM " + TABLE_HISTORY + " ORDER BY " + COLUMN_HISTORY_DATE + " DESC;";
		Cursor cursor = database.rawQuery(select, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
		  long translationId = cursor.getLong(1);
		  // Costs one extra query per history row. A trans_id with no translation row yields a
		  // History with default fields, and a translation listed in several history rows appears
		  // that many times.
		  history = (History) retrieveTranslation(translationId);
		  historyList.add(history);
		  cursor.moveToNext();
		}
		cursor.close();
		return historyList;
	}

	public Object retrieveTranslation(long id){
		History history =  new History();
		String select = "SELECT * FROM " + TABLE_TRANSLATIONS + " WHERE " 
						+ COLUMN_TRANSLATIONS_ID + " = " + id +";";
		Cursor cursor = database.rawQuery(select, null);
		cursor.moveToFirst();
		// The WHERE on the primary key gives at most one row. With none, the loop is skipped and a
		// History with default fields is returned.
		while (!cursor.isAfterLast()) {
			history.setHistoryId(cursor.getLong(0));
			history.setSrcPhrase(cursor.getString(1));
			history.setFrom(cursor.getInt(2));
			history.setTo(cursor.getInt(3));
			history.setGoogleTranslation(cursor.getString(4));
			history.setByuTranslation(cursor.getString(5));
			history.setDate(cursor.getString(6));
			cursor.moveToNext();
		}
		cursor.close();
		return history;
	}
	
	public long existTranslation(Object object){
		long existingId = 0;
		History history = (History) object;
		String checkSelect = "SELECT " + COLUMN_TRANSLATIONS_ID + 
							" FROM " + TABLE_TRANSLATIONS + 
							" WHERE " + COLUMN_SRCPHRASE + " = ?" +  
							" AND " + COLUMN_TO_LANG + " = '" + history.getTo() + "';";
		
		Cursor cursor = database.rawQuery(checkSelect, new String[]{cleanApostrophe(history.getSrcPhrase())});
		cursor.moveToFirst();
		// 0 means not found; autoincrement ids start at 1, so it never clashes with a real row.
		// With several matches, the first row's id is returned.
		if(cursor.getCount() == 0){
		  existingId = 0;
		}else{
		  existingId = cursor.getLong(0);
		}
		cursor.close();
		return existingId;
	}
	
	public long existTranslation(String phrase, int lang){
		History hist = new History();
		hist.setSrcPhrase(phrase);
		hist.setTo(lang);
		return existTranslation(hist);
	}
	
	public void updateHistory(long translationId){
		String currentDateTimeString = new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date());
		String getNewestRegister = "SELECT * FROM " + TABLE_HISTORY + " ORDER BY " 
				+ COLUMN_HISTORY_DATE + " DESC LIMIT 1;";
		Cursor cursor = database.rawQuery(getNewestRegister, null);
		cursor.moveToFirst();
		cursor.close();
		// Rewrites every history row whose date equals the oldest date, giving it this translation
		// id and the current time, so the number of rows stays the same. This is skipped when the
		// newest entry already has this id.
		if(!isTheSameTranslation(translationId)){			
			// Replaces the oldest history entry with the given translation
			String getOldestRegister = "(SELECT " + COLUMN_HISTORY_DATE + 
					" FROM " + TABLE_HISTORY + " ORDER BY " + COLUMN_HISTORY_DATE + " ASC LIMIT 1)";
			String update = "UPDATE " + TABLE_HISTORY +
							" SET " + COLUMN_TRANS_ID + " = '" + translationId + "',"
									+ COLUMN_HISTORY_DATE + " = '" + currentDateTimeString + "'" +
									" WHERE " + COLUMN_HISTORY_DATE + " = "+ getOldestRegister + ";";
			database.execSQL(update);
		}
	}

	public boolean updateTranslation(Object object){
		History history = (History) object; 
		ContentValues values = new ContentValues();
		values.put(COLUMN_SRCPHRASE, history.getSrcPhrase());
		values.put(COLUMN_FROM_LANG, history.getFrom());
		values.put(COLUMN_TO_LANG, history.getTo());
		values.put(COLUMN_GOOGLE, history.getGoogleTranslation());
		values.put(COLUMN_BYUTRANSLATE , history.getByuTranslation());
		// Writes the row whose id equals historyId, which must hold the translation id as
		// retrieveTranslation sets it. The date column is left unchanged, and true is returned
		// whatever the update affected.
		database.update(TABLE_TRANSLATIONS, values, COLUMN_TRANSLATIONS_ID + " = " + history.getHistoryId(), null);
		return true;
	}
	
	public void cleanlHistory(){
		// Translation rows are kept, so existTranslation still finds them after a clean.
		database.execSQL("DELETE from " + TABLE_HISTORY);
		editorShared.putInt("historyCounter", 1);
		editorShared.commit();
	}
	
	private String cleanApostrophe(String phrase){
		String change = phrase.replace("'", "'");
		return change;
	}
	
	// True when the newest history entry already points to the given translation
	public boolean isTheSameTranslation(long translationId){
		long newestTransIdInsideHistoryTbl;
		boolean same = true;
		String getNewestRegister = "SELECT * FROM " + TABLE_HISTORY + " ORDER BY " 
				+ COLUMN_HISTORY_DATE + " DESC LIMIT 1;";
		Cursor cursor = database.rawQuery(getNewestRegister, null);
		// An empty history counts as not the same, so the first entry is always inserted.
		if(cursor.getCount() != 0){
			cursor.moveToFirst();
			newestTransIdInsideHistoryTbl = cursor.getLong(1);
			if(newestTransIdInsideHistoryTbl != translationId)
				same = false;
		}else{
			same = false;
		}
		cursor.close();
		return same;
	}
	
}
