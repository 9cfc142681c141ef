/*
 * Base for data access objects that share one SQLite helper. open() must run before any query,
 * because database stays null until then, and close() shuts the helper's connection.
 */
package cyneren.translator.history.dao;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public abstract class Dao {
	
	protected SQLiteDatabase database;
	protected DeviceDatabaseStructure sqliteOpenHelper;
	
	public Dao(Context context){
		sqliteOpenHelper = new DeviceDatabaseStructure(context);
	}
	
	public void open() throws SQLException{
		database = sqliteOpenHelper.getWritableDatabase();
	}
	
	public void close(){
		sqliteOpenHelper.close();
	}
	
	/**
	 * Record operations take and return Object, so subclasses cast to their own record type, as
	 * HistoryDao casts to History.
	 */
	public abstract long insertTranslations(Object object);
	public abstract long insertHistory(long id);
	public abstract Object retrieveAllHistory();
	public abstract Object retrieveTranslation(long id);
	public abstract long existTranslation(Object object);
	public abstract void updateHistory(long id);
	public abstract boolean updateTranslation(Object object);
	public abstract void cleanlHistory();
	
}
