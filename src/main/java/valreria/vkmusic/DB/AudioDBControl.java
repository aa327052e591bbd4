/*
 * Stores downloaded audio tracks in a SQLite table and reads them back as cursors. The inner
 * helper creates the single table and recreates it whenever the schema version changes. addAudio
 * checks getByUid to skip tracks already stored, works out the next row id, formats the duration
 * and builds a path from the title, then inserts the row. The static getters read one column from
 * whatever row a cursor returned by getByUid or getAll is on. The database is opened once in the
 * constructor and shared by every method.
 */
package valreria.vkmusic.DB;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import valreria.vkmusic.common.Extension;

import com.perm.kate.api.Audio;

public class AudioDBControl {

	/**
	 * Column names are public so that code reading cursors can look columns up by the same names
	 * used in the table definition.
	 */
	public static final String FIELD_ID = "_id";
	public static final String FIELD_ARTIST = "artist";
	public static final String FIELD_COVER_PATH = "coverpath";
	public static final String FIELD_TITLE = "title";
	public static final String FIELD_DURATION = "duration";
	public static final String FIELD_PATH = "path";
	public static final String FIELD_UID = "uid";
	public static final String TABLE_NAME = "Downloaded";

	private static final String DB_NAME = "vkmuz.audios";
	/**
	 * Raising this number makes onUpgrade drop and rebuild the table, so every stored row is lost.
	 */
	private static final int VERSION = 5;
	private static final String LOG_TAG = "AudioDBControl";
	private AudioSQLHelper helper;
	private final Context context;
	private SQLiteDatabase db;

	public class AudioSQLHelper extends SQLiteOpenHelper {
		private static final String LOG_TAG = "AudioDBControl.AudioSQLHelper";
		
		public AudioSQLHelper(Context context) {
			super(context, DB_NAME, null, VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.v(LOG_TAG, "Creating base");
			StringBuilder sql = new StringBuilder();
			sql.append("CREATE TABLE ");
			sql.append(TABLE_NAME);
			sql.append(" (");
			sql.append(FIELD_ID);
			sql.append(" INTEGER PRIMARY KEY, ");
			sql.append(FIELD_UID);
			sql.append(" INTEGER , ");
			sql.append(FIELD_ARTIST);
			sql.append(" TEXT, ");
			sql.append(FIELD_TITLE);
			sql.append(" TEXT, ");
			sql.append(FIELD_DURATION);
			sql.append(" TEXT, ");
			sql.append(FIELD_COVER_PATH);
			sql.append(" TEXT, ");
			sql.append(FIELD_PATH);
			sql.append(" TEXT");
			sql.append(")");		
			db.execSQL(sql.toString());
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.v(LOG_TAG, "Upgrading base");
			String sql = "DROP TABLE if exists " + TABLE_NAME;
			db.execSQL(sql);
			onCreate(db);
		}

	}

	public AudioDBControl(Context context) {
		this.context = context;
		helper = new AudioSQLHelper(context);
		// The writable database is opened once here and reused by every query and insert for the
		// life of this object.
		db = helper.getWritableDatabase();
	}

	public void addAudio(Audio audio) {
		// A uid that already has a row makes addAudio do nothing, so each uid is inserted at most
		// once through this method.
		Cursor cursor  = getByUid(audio.aid); 
		int count = cursor.getCount();
		cursor.close();
		if(count <= 0)
    	{
    		SQLiteQueryBuilder qb = new SQLiteQueryBuilder(); 
    		qb.setTables(TABLE_NAME);
    		// Sorting by _id descending puts the largest id on the first row, so reading that row
    		// gives the current maximum.
    		Cursor cur = qb.query(db, null, null, null, null, null, FIELD_ID + " DESC");
    		// An empty table gives id 0; otherwise the maximum plus one, e.g. stored ids 0 to 4
    		// give 5.
    		int id = 0;
    		if(cur.getCount() > 0)
    		{
    			cur.moveToFirst();
    			id = AudioDBControl.getID(cur); 
    			++id;
    		}
    		cur.close();

			long duration = audio.duration;
			// Builds minutes:seconds with the seconds padded to two digits: 185 gives "3:05", 62
			// gives "1:02", 600 gives "10:00".
			String durationstring = "" + duration / 60 + ":" + (duration%60 < 10 ? "0" : "") + duration%60;
			String path  = Extension.getAudioPath(audio.title); 
    		StringBuilder sqlBuilser = new StringBuilder();
    		sqlBuilser.append("INSERT INTO "); 
    		sqlBuilser.append(TABLE_NAME);
    		sqlBuilser.append(" ("); 
    		sqlBuilser.append(FIELD_ID);
    		sqlBuilser.append(", ");
    		sqlBuilser.append(FIELD_UID);
    		sqlBuilser.append(", ");
    		sqlBuilser.append(FIELD_ARTIST);
    		sqlBuilser.append(", ");
    		sqlBuilser.append(FIELD_TITLE);
    		sqlBuilser.append(", ");
    		sqlBuilser.append(FIELD_DURATION);
    		sqlBuilser.append(", ");
    		sqlBuilser.append(FIELD_COVER_PATH);
    		sqlBuilser.append(", ");
    		sqlBuilser.append(FIELD_PATH);

    		sqlBuilser.append(") VALUES (");
    		
    		// Text values go through SQLEcrane and into single quotes, while the id and uid are
    		// appended as bare numbers.
    		sqlBuilser.append(id); 
    		sqlBuilser.append(",  "); 
    		sqlBuilser.append(audio.aid); 
    		sqlBuilser.append(", "); 
    		sqlBuilser.append('\''); 
    		sqlBuilser.append(Extension.SQLEcrane(audio.artist)); 
    		sqlBuilser.append('\''); 
    		sqlBuilser.append(", "); 
    		sqlBuilser.append('\''); 
    		sqlBuilser.append(Extension.SQLEcrane(audio.title)); 
    		sqlBuilser.append('\''); 
    		sqlBuilser.append(", "); 
    		sqlBuilser.append('\''); 
    		sqlBuilser.append(Extension.SQLEcrane(durationstring)); 
    		sqlBuilser.append('\''); 
    		sqlBuilser.append(", "); 
    		sqlBuilser.append('\''); 
    		sqlBuilser.append(Extension.SQLEcrane("no cover")); 
    		sqlBuilser.append('\''); 
    		sqlBuilser.append(", "); 
    		sqlBuilser.append('\''); 
    		sqlBuilser.append(Extension.SQLEcrane(path)); 
    		sqlBuilser.append('\''); 
    		sqlBuilser.append(')');
    		
    		db.execSQL(sqlBuilser.toString()); 
    		Log.v(LOG_TAG, "addaded to base " + audio.aid);
    	}
	}
	
	/**
	 * Returns an open cursor placed before its first row; the caller must close it, as addAudio
	 * does right after reading the count.
	 */
	public Cursor getByUid(long uid) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder(); 
		qb.setTables(TABLE_NAME);
		String where = FIELD_UID + '=' + uid ; 
		Cursor cur = qb.query(db, null, where, null, null, null, null);
		Log.v(LOG_TAG, "count " + cur.getCount());
		return cur;	 
	}
	

	/**
	 * These static readers take the value from the row the cursor is on, so the caller must move
	 * the cursor onto a row first.
	 */
	public static String getPath(Cursor cursor) {
		return cursor.getString(cursor.getColumnIndex(FIELD_PATH));
	}

	public static int getID(Cursor cursor) {
		return cursor.getInt(cursor.getColumnIndex(FIELD_ID));
	}

	public static Long getUID(Cursor cursor) {
		return cursor.getLong(cursor.getColumnIndex(FIELD_UID));
	}

	public static String getTitle(Cursor cursor) {
		return cursor.getString(cursor.getColumnIndex(FIELD_TITLE));
	}
	
	public static String getArtist(Cursor cursor) {
		return cursor.getString(cursor.getColumnIndex(FIELD_ARTIST));
	}
	
	public static String getDuration(Cursor cursor) {
		return cursor.getString(cursor.getColumnIndex(FIELD_DURATION));
	}
	
	
	public Cursor getAll() {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder(); 
		qb.setTables(TABLE_NAME);
		Cursor cur = qb.query(db, null, null, null, null, null, null);
		Log.v(LOG_TAG, "count " + cur.getCount());
		return cur;
		 
	}
	
	/**
	 * The WHERE clause matches the uid column, not _id, so the argument must be the uid that
	 * addAudio stored.
	 */
	public void removeByID(Long id) {
		String sql = "DELETE FROM " + TABLE_NAME + " WHERE " + FIELD_UID + "=" + id;
		db.execSQL(sql);
	}
}
