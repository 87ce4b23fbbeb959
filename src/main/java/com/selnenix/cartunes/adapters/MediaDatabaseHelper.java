/*
 * Owns the media.db SQLite database, version 10. Its normalized table holds names with their
 * normalized and voice-search forms, tagged by a type code, and its albumart table holds artist
 * and album lookups. One shared helper is created lazily on first request. Any version upgrade
 * wipes both tables and sets two stored refresh timestamps to zero.
 */
package com.selnenix.cartunes.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;

import com.selnenix.cartunes.CarTunesApp;

public class MediaDatabaseHelper extends SQLiteOpenHelper
{
	/**
	 * Volatile so the double-checked creation in getInstance hands other threads a fully built
	 * helper.
	 */
	private static volatile MediaDatabaseHelper instance;
	Context context;

	public static MediaDatabaseHelper getInstance(Context c)
	{
		if(instance == null)
		{
			synchronized (MediaDatabaseHelper.class)
			{
				if(instance == null)
				{
					// Keeps the application context, so the singleton does not hold on to an
					// activity.
					instance = new MediaDatabaseHelper(c.getApplicationContext());
				}
			}
		}
		return instance;
	}
	private MediaDatabaseHelper(Context c)
	{
		super(c, "media.db", null, 10);//update database version if you add new column or change something
		context = c;
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		createTables(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, String.format(
				"CustomMediaDatabase->onUpgrade(): from %d to %d ", oldVersion,
				newVersion));
		//update columns here
		if (oldVersion == 9 && newVersion == 10) {
			db.execSQL("CREATE TABLE albumart (" + BaseColumns._ID
					+ " INTEGER PRIMARY KEY, " + "lastfm_url" + " TEXT);");
		}

		// Every upgrade drops and rebuilds both tables, so stored rows are discarded whatever the
		// old version was.
		dropTables(db);
		onCreate(db);

		// Both timestamps are set to 0, and commit writes them synchronously before returning.
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(context).edit();
		editor.putLong("lastModuloRefreshTime", 0);
		editor.putLong("lastDatabaseUpdateTime", 0);
		editor.commit();
	}

	public static void dropTables(SQLiteDatabase db)
	{
		// IF EXISTS lets this run even when a table was never created.
		db.execSQL("DROP TABLE IF EXISTS normalized");
		db.execSQL("DROP TABLE IF EXISTS albumart");
	}

	public static void createTables(SQLiteDatabase db)
	{
		//first column after _id is the full name of the text
		//second column is the normalized text
		db.execSQL("CREATE TABLE normalized (" + BaseColumns._ID + " INTEGER PRIMARY KEY, " + "full_name" + " TEXT," + "normalized_name" + " TEXT," + "cached_voice_search" + " TEXT," + "type" + " INTEGER);");

		db.execSQL("CREATE TABLE albumart (" + BaseColumns._ID + " INTEGER PRIMARY KEY, "
				+ "artist"+ " TEXT,"
				+ "album"+ " TEXT,"
				+ "lastfm_date"+" TEXT,"
				+ "lastfm_url"+" TEXT);");

	}
}
