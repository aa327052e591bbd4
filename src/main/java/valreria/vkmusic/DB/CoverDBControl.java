/*
 * Keeps a SQLite table of cover images, keyed by an mbid text with artist, name and file path. The
 * inner helper creates the table and drops and recreates it when the version changes. addAudio
 * inserts a cover only if getBymbid finds no row for its mbid, and the path it stores is derived
 * from the mbid. Each text value goes through SQLEcrane and into single quotes before it is
 * spliced into the SQL. Lookups return open cursors that the caller must close.
 */
package valreria.vkmusic.DB;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import valreria.vkmusic.common.Extension;
import valreria.vkmusic.lastfm.cover.Cover;

public class CoverDBControl {
	
	/**
	 * The mbid column is the table's TEXT PRIMARY KEY, so one row per mbid.
	 */
	public static final String FIELD_MBID = "mbid";
	public static final String FIELD_NAME = "name";
	public static final String FIELD_ARTIST = "artist";
	public static final String FIELD_PATH = "path";
	public static final String TABLE_NAME = "Covers";

	private static final String DB_NAME = "vkmuz.covers";
	/**
	 * A new value here triggers onUpgrade, which discards every stored cover row.
	 */
	private static final int VERSION = 3;
	private static final String LOG_TAG = "CoverDBControl";
	private CoverSQLHelper helper;
	private SQLiteDatabase db;

	public class CoverSQLHelper extends SQLiteOpenHelper {
		
		public CoverSQLHelper(Context context) {
			super(context, DB_NAME, null, VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.v(LOG_TAG, "Creating base");
			String sql = "CREATE TABLE " + TABLE_NAME + " (" + FIELD_MBID  + " TEXT PRIMARY KEY, " 
					+ FIELD_ARTIST + " TEXT, " + FIELD_NAME  + " TEXT, " + FIELD_PATH + " TEXT)";
			db.execSQL(sql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.v(LOG_TAG, "Upgrading base");
			String sql = "DROP TABLE if exists " + TABLE_NAME;
			db.execSQL(sql);
			onCreate(db);
		}

	}

	public CoverDBControl(Context context) {
		helper = new CoverSQLHelper(context);
		db = helper.getWritableDatabase();
	}

	/**
	 * The existence check by mbid runs before the insert, so calling this again for the same cover
	 * adds nothing.
	 */
	public void addAudio(Cover cover) {
		Cursor cursor = getBymbid(cover.getmbid());		
		int count = cursor.getCount();
		cursor.close();
		if(count <= 0)
    	{
			// The file name is the mbid plus ".png" in the covers folder: an mbid "abc" gives the
			// folder path followed by "abc.png".
			String path  = Extension.getCoversFolderPath() + cover.getmbid() + ".png"; 
    		String sql = "INSERT INTO " + TABLE_NAME + " (" + FIELD_MBID + ", "
                + FIELD_ARTIST + ", " + FIELD_NAME  + ", " + FIELD_PATH + ") VALUES ('" 
    			+ Extension.SQLEcrane(cover.getmbid()) + "', '" + Extension.SQLEcrane(cover.artist) + "', '" 
                + Extension.SQLEcrane(cover.name) + "', '" + Extension.SQLEcrane(path) + "')";
    		db.execSQL(sql); 
    	}
	}
	
	/**
	 * The mbid is escaped and quoted before being placed in the WHERE text; the returned cursor
	 * must be closed by the caller.
	 */
	public Cursor getBymbid(String mbid) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder(); 
		qb.setTables(TABLE_NAME);
		String where = FIELD_MBID + "='" +  Extension.SQLEcrane(mbid) + '\''; 
		return qb.query(db, null, where, null, null, null, null);
	}
	
	public Cursor getBymArtist(String artist) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder(); 
		qb.setTables(TABLE_NAME);
		String where = FIELD_ARTIST + "='" +  Extension.SQLEcrane(artist) + '\''; 
		return qb.query(db, null, where, null, null, null, null);
	}
	
	public Cursor getByName(String title) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder(); 
		qb.setTables(TABLE_NAME);
		String where = FIELD_NAME + "='" +  Extension.SQLEcrane(title) + '\''; 
		return qb.query(db, null, where, null, null, null, null);
	}
	
	
	public Cursor getAll() {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder(); 
		qb.setTables(TABLE_NAME);
		return qb.query(db, null, null, null, null, null, null);
	}
	
	public static String getPath(Cursor cursor) {
		return cursor.getString(cursor.getColumnIndex(FIELD_PATH));
	}
	
	/**
	 * Deletes every row whose stored path equals the given path exactly.
	 */
	public void removeByPath(String path) {
		String sql = "DELETE FROM " + TABLE_NAME + " WHERE " + FIELD_PATH + "='" + Extension.SQLEcrane(path) + '\'';
		db.execSQL(sql);
	}
	
	/**
	 * Joins three columns of the current row, e.g. artist "A", name "N" and path "p.png" give "A -
	 * N - p.png".
	 */
	public static String getString(Cursor cursor) {
		
		String res = "";
		
		res += cursor.getString(cursor.getColumnIndex(FIELD_ARTIST));
		res += " - ";
		res += cursor.getString(cursor.getColumnIndex(FIELD_NAME));
		res += " - ";
		res += cursor.getString(cursor.getColumnIndex(FIELD_PATH));
		
		return res;
		
	}
	
	/**
	 * The loop stops on the last row without logging it, so the last row is logged after the loop;
	 * with one row only that final call runs.
	 */
	public void printAll() {
		Cursor c  = this.getAll();
		if(c.getCount() > 0)
		{	
			c.moveToFirst();
			while (!c.isLast())
			{
				Log.v(LOG_TAG, "" + CoverDBControl.getString(c));
				c.moveToNext();
			}
			Log.v(LOG_TAG, "" + CoverDBControl.getString(c));
		}
		c.close();
	}

	
}
