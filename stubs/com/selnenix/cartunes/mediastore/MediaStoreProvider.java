// Stand-in for Android's MediaStore media provider (authority "media"), which Robolectric lacks.
// One SQLite store serves every volume; albums, artists and genres are derived from the audio rows.
package com.selnenix.cartunes.mediastore;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {
    private static final String[] PATHS = {"media", "media/#", "media/#/albumart", "albums", "artists",
            "artists/#/albums", "genres", "genres/#/members", "playlists", "playlists/#",
            "playlists/#/members", "playlists/#/members/#", "albumart", "albumart/#"};
    private static final String[] TABLES = {"audio", "audio", null, "albums", "artists", "albums", "genres",
            "genre_members", "playlists", "playlists", "playlist_members", "playlist_members", "album_art", "album_art"};
    private static final String[] WHERES = {null, "_id=?", null, null, null,
            "_id IN (SELECT album_id FROM audio WHERE artist_id=?)", null, "genre_id=?", null, "_id=?",
            "playlist_id=?", "playlist_id=? AND _id=?", null, "album_id=?"};
    private static final String[] SCHEMA = {
            "CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT, _size INTEGER,"
                    + " title TEXT, title_key TEXT, artist TEXT, artist_key TEXT, artist_id INTEGER, album TEXT,"
                    + " album_key TEXT, album_id INTEGER, genre TEXT, genre_id INTEGER, track INTEGER, year INTEGER,"
                    + " duration INTEGER, mime_type TEXT, is_music INTEGER DEFAULT 1, is_podcast INTEGER DEFAULT 0,"
                    + " is_ringtone INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0,"
                    + " bookmark INTEGER, date_added INTEGER, date_modified INTEGER)",
            "CREATE TABLE album_art (album_id INTEGER PRIMARY KEY, _data TEXT)",
            "CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, _data TEXT,"
                    + " date_added INTEGER, date_modified INTEGER)",
            "CREATE TABLE playlist_map (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER,"
                    + " audio_id INTEGER, play_order INTEGER)",
            "CREATE VIEW albums AS SELECT album_id AS _id, album, album_key, artist, artist_id, count(*) AS numsongs,"
                    + " min(year) AS minyear, max(year) AS maxyear, a._data AS album_art"
                    + " FROM audio LEFT JOIN album_art a USING (album_id) GROUP BY album_id",
            "CREATE VIEW artists AS SELECT artist_id AS _id, artist, artist_key, count(DISTINCT album_id)"
                    + " AS number_of_albums, count(*) AS number_of_tracks FROM audio GROUP BY artist_id",
            "CREATE VIEW genres AS SELECT genre_id AS _id, genre AS name FROM audio WHERE genre_id NOT NULL GROUP BY genre_id",
            "CREATE VIEW genre_members AS SELECT *, _id AS audio_id FROM audio",
            "CREATE VIEW playlist_members AS SELECT m._id AS _id, playlist_id, audio_id, play_order, a.*"
                    + " FROM playlist_map m JOIN audio a ON a._id=m.audio_id"};
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        for (int i = 0; i < PATHS.length; i++) {
            // Only audio URIs are matched, so image, video and files URIs, which Android's
            // provider serves, throw IllegalArgumentException from match.
            MATCHER.addURI("media", "*/audio/" + PATHS[i], i);
        }
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "mediastore.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String sql : SCHEMA) {
                    db.execSQL(sql);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** Adds a track as the media scanner would; album, artist and other fields are filled in by insert. */
    public static Uri addTrack(ContentResolver resolver, File file, String title, String artist, String album,
                               int track, int durationMs) {
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        values.put("title", title);
        values.put("artist", artist);
        values.put("album", album);
        values.put("track", track);
        values.put("duration", durationMs);
        return resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    private static int match(Uri uri) {
        int code = MATCHER.match(uri);
        if (code < 0) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return code;
    }

    private static String table(int code, boolean write) {
        String table = TABLES[code];
        if (table == null) {
            throw new IllegalArgumentException("Unsupported URI code " + code);
        }
        return write && (code == 10 || code == 11) ? "playlist_map" : table;
    }

    private static String where(int code, String selection) {
        return DatabaseUtils.concatenateWhere(WHERES[code], selection);
    }

    private static String[] whereArgs(Uri uri, int code, String[] selectionArgs) {
        List<String> seg = uri.getPathSegments();
        String[] ids = WHERES[code] == null ? null : code == 11 ? new String[] {seg.get(3), seg.get(5)}
                : new String[] {seg.get(3)};
        return selectionArgs == null ? ids : DatabaseUtils.appendSelectionArgs(ids, selectionArgs);
    }

    private void notifyChange(Uri uri) {
        List<String> seg = uri.getPathSegments();
        getContext().getContentResolver().notifyChange(
                Uri.parse("content://media/" + seg.get(0) + "/audio/" + seg.get(2)), null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int code = match(uri);
        Cursor cursor = helper.getReadableDatabase().query(table(code, false), projection, where(code, selection),
                whereArgs(uri, code, selectionArgs), null, null, sortOrder, uri.getQueryParameter("limit"));
        cursor.setNotificationUri(getContext().getContentResolver(),
                Uri.parse("content://media/" + uri.getPathSegments().get(0) + "/audio"));
        return cursor;
    }

    /** Fills keys and album/artist/genre ids from the names, and on insert what a scanner reads from the file. */
    private static void fill(SQLiteDatabase db, ContentValues values, boolean insert) {
        String path = values.getAsString("_data");
        if (insert && path != null) {
            File file = new File(path);
            String name = file.getName();
            putIfAbsent(values, "_display_name", name);
            putIfAbsent(values, "_size", file.length());
            putIfAbsent(values, "title", name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name);
            putIfAbsent(values, "mime_type", URLConnection.guessContentTypeFromName(name));
            putIfAbsent(values, "date_modified", file.exists() ? file.lastModified() / 1000 : System.currentTimeMillis() / 1000);
        }
        if (insert) {
            putIfAbsent(values, "date_added", System.currentTimeMillis() / 1000);
        }
        for (String column : new String[] {"title", "artist", "album"}) {
            if (values.containsKey(column)) {
                values.put(column + "_key", MediaStore.Audio.keyFor(values.getAsString(column)));
            }
        }
        for (String column : new String[] {"artist", "album", "genre"}) {
            String name = values.getAsString(column);
            if ((insert || values.containsKey(column)) && !values.containsKey(column + "_id")
                    && (name != null || !column.equals("genre"))) {
                values.put(column + "_id", DatabaseUtils.longForQuery(db, "SELECT ifnull((SELECT " + column
                        + "_id FROM audio WHERE ifnull(" + column + ",'')=? LIMIT 1), (SELECT ifnull(max("
                        + column + "_id),0)+1 FROM audio))", new String[] {name == null ? "" : name}));
            }
        }
    }

    private static void putIfAbsent(ContentValues values, String key, Object value) {
        if (!values.containsKey(key) && value != null) {
            values.put(key, value.toString());
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        int code = match(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues(initialValues);
        if (code == 0) {
            fill(db, values, true);
        } else if (code == 8) {
            putIfAbsent(values, "date_added", System.currentTimeMillis() / 1000);
            putIfAbsent(values, "date_modified", System.currentTimeMillis() / 1000);
        } else if (code == 10) {
            String playlistId = uri.getPathSegments().get(3);
            values.put("playlist_id", playlistId);
            putIfAbsent(values, "play_order", DatabaseUtils.longForQuery(db,
                    "SELECT count(*) FROM playlist_map WHERE playlist_id=?", new String[] {playlistId}));
        } else if (code != 12) {
            // Only media, playlists, playlist members and album art accept inserts. Android's
            // provider also accepts genres and genre members, which here exist only as the genre
            // column of audio rows.
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        long id = db.insertWithOnConflict(table(code, true), null, values, SQLiteDatabase.CONFLICT_REPLACE);
        if (id < 0) {
            return null;
        }
        notifyChange(uri);
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int code = match(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        // Deleting audio rows leaves their files on disk, whereas Android's provider also deletes
        // the media files.
        int count = db.delete(table(code, true), where(code, selection), whereArgs(uri, code, selectionArgs));
        db.delete("playlist_map", "audio_id NOT IN (SELECT _id FROM audio)"
                + " OR playlist_id NOT IN (SELECT _id FROM playlists)", null);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues initialValues, String selection, String[] selectionArgs) {
        int code = match(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues(initialValues);
        if (code <= 1) {
            fill(db, values, false);
        }
        int count = db.update(table(code, true), values, where(code, selection), whereArgs(uri, code, selectionArgs));
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    private String first(String sql, Uri uri) {
        Cursor cursor = helper.getReadableDatabase().rawQuery(sql, new String[] {uri.getPathSegments().get(3)});
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /** The file of a track (media/#), or the art file of an album (albumart/#) or of a track's album (media/#/albumart). */
    private String filePath(Uri uri) {
        int code = match(uri);
        return code == 1 ? first("SELECT _data FROM audio WHERE _id=?", uri)
                : code == 2 ? first("SELECT a._data FROM album_art a JOIN audio USING (album_id) WHERE audio._id=?", uri)
                : code == 13 ? first("SELECT _data FROM album_art WHERE album_id=?", uri) : null;
    }

    @Override
    public String getType(Uri uri) {
        int code = match(uri);
        if (code == 0) {
            return "vnd.android.cursor.dir/audio";
        }
        if (code == 1) {
            return first("SELECT mime_type FROM audio WHERE _id=?", uri);
        }
        String path = filePath(uri);
        return path == null ? null : URLConnection.guessContentTypeFromName(path);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Album art is served only from album_art rows. Android's provider can also extract art
        // embedded in the audio file when none is cached.
        String path = filePath(uri);
        if (path == null) {
            throw new FileNotFoundException("No file for " + uri);
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }
}
