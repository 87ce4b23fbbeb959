/*
 * Stores and looks up album art records in the albumart table, one row per artist and album pair,
 * through the writable database of a shared MediaDatabaseHelper. getInstance builds the single
 * shared manager and opens it once, using double-checked locking on a volatile field. findAlbumArt
 * and addAlbumArt both use the database field, which only open sets, so a manager made through the
 * public constructor must be opened before use. The synchronized methods share one monitor, so
 * lookups and inserts from background loader tasks don't interleave on one manager.
 */
package com.selnenix.cartunes.albumart;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.adapters.MediaDatabaseHelper;

import java.util.Date;

public class AlbumArtDatabaseManager {

    private static volatile AlbumArtDatabaseManager instance;

    private SQLiteDatabase database;
    private MediaDatabaseHelper dbHelper;

    public static AlbumArtDatabaseManager getInstance(Context context) {
        if (instance == null) {
            synchronized (AlbumArtDatabaseManager.class) {
                if (instance == null) {
                    instance = new AlbumArtDatabaseManager(context);
                    instance.open();
                }
            }
        }
        return instance;
    }

    public AlbumArtDatabaseManager(Context context) {
        dbHelper = MediaDatabaseHelper.getInstance(context);
    }

    /**
     * Fetches a handle only when none is held or the held one was closed; otherwise the existing
     * handle is kept.
     */
    public synchronized void open() {
        if (database == null || !database.isOpen()) {
            database = dbHelper.getWritableDatabase();
        }
    }

    /**
     * Returns the first row matching both artist and album exactly. It returns null when either
     * argument is null or no row matches, and the cursor is closed even if building the record
     * throws.
     */
    public synchronized AlbumArtRecord findAlbumArt(String artist, String album) {
        AlbumArtRecord item = null;

        if (artist == null || album == null) {
            return null;
        }

        String[] args = {artist, album};
        Cursor c = database.rawQuery("select * from albumart where artist=? and album=?", args);
        try {
            while (c.moveToNext()) {
                item = new AlbumArtRecord(c);

                break;
            }
        } finally {
            c.close();
        }

        return item;
    }

    public void addAlbumArt(String artist, String album, Date lastFMDate, String lastFMURL) {
        AlbumArtRecord aa = new AlbumArtRecord();
        aa.setArtist(artist);
        aa.setAlbum(album);
        aa.setLastfmDate(lastFMDate);
        aa.setLastfmUrl(lastFMURL);
        addAlbumArt(aa);
    }


    /**
     * Records with a null or empty artist or album are dropped without notice. Each accepted call
     * inserts a new row and does not look for an existing row for the same pair.
     */
    public synchronized void addAlbumArt(AlbumArtRecord aa) {
        if (aa.getArtist() == null || aa.getArtist().length() == 0
                || aa.getAlbum() == null || aa.getAlbum().length() == 0) {
            return;
        }

        CarTunesApp.logFormatted(CarTunesApp.LogLevel.VERBOSE,
            "AlbumArtDatabaseManager.addRow(), artist=%s, album=%s, url=%s",
                aa.getArtist(), aa.getAlbum(), aa.getUrl());

        Cursor c = null;
        try {
            ContentValues values = new ContentValues();
            values.put("artist", aa.getArtist());
            values.put("album", aa.getAlbum());
            values.put("lastfm_date", aa.getLastfmDate());
            values.put("lastfm_url", aa.getUrl());
            database.insert("albumart", null, values);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
}
