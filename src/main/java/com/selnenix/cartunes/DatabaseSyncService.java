/*
 * Copies artist, album and track names from recently added or changed music in the media store
 * into a table of normalized names. startSync queues the work only when storage may be read. The
 * IntentService base then runs syncLibrary on its worker thread. syncLibrary queries rows changed
 * since the stored sync time, inserts each name whose normalized form is not yet present, and
 * finally saves the time the run began.
 */
package com.selnenix.cartunes;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.preference.PreferenceManager;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.MediaStore.MediaColumns;

import com.selnenix.cartunes.engine.PlaybackEngine;
import com.selnenix.cartunes.adapters.NormalizedNameDao;
import com.selnenix.cartunes.util.StringUtils;
import com.selnenix.cartunes.search.SearchItem;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class DatabaseSyncService extends IntentService {
    public DatabaseSyncService() {
        super("DatabaseSyncService");
    }

    public static void startSync(Context context) {
        // Without read permission the service is not started, and the stored sync time stays as it
        // was.
        if (CarTunesApp.hasStoragePermission(context)) {
            context.startService(new Intent(context, DatabaseSyncService.class));
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        syncLibrary();
    }

    private void syncLibrary() {
        NormalizedNameDao dao = new NormalizedNameDao(this);
        try {
            // If the table cannot be opened, the run ends without touching lastDatabaseUpdateTime,
            // so the next run retries the same range.
            dao.open();
        } catch (SQLiteException ex) {
            CarTunesApp.logException(ex);
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A default of 0 makes the first run match every music row.
        long lastUpdateTime = prefs.getLong("lastDatabaseUpdateTime", 0);
        // This is captured before the query, so rows changed while the scan is running are picked
        // up again on the next run rather than missed.
        Date now = new Date();

        int artistCount = 0;
        int albumCount = 0;
        int trackCount = 0;
        int modifiedCount = 0;
        Cursor cursor = null;
        try {
            String[] cols = {AudioColumns._ID, AudioColumns.ARTIST, AudioColumns.ALBUM, MediaColumns.TITLE};
            // The stored time is in milliseconds, while the media store dates are in seconds. For
            // example, 90,500 ms becomes 90 by integer division.
            String where = "(" + MediaColumns.DATE_ADDED + ">" + (lastUpdateTime / 1000);
            where += " or " + MediaColumns.DATE_MODIFIED + ">" + (lastUpdateTime / 1000);
            where += ") and " + AudioColumns.IS_MUSIC + "==1 ";
            cursor = AlbumArtUrls.query(this,
                    PlaybackEngine.mediaUri,
                    cols,
                    where,
                    null,
                    null);

            Set<String> checkedArtists = new HashSet<>();
            Set<String> checkedAlbums = new HashSet<>();
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    // Very rough queue implementation. Just clear the cache when it gets too large.
                    modifiedCount++;
                    // Once the two caches hold more than 150 names together, both are emptied.
                    // Later rows may then repeat a database lookup, but addIfMissing still
                    // prevents duplicate inserts.
                    if (checkedArtists.size() + checkedAlbums.size() > 150) {
                        checkedArtists.clear();
                        checkedAlbums.clear();
                    }

                    String artist = cursor.getString(1);
                    String album = cursor.getString(2);
                    String title = cursor.getString(3);

                    if (!checkedArtists.contains(artist)) {
                        if (addIfMissing(dao, SearchItem.MediaType.ARTIST, artist)) {
                            artistCount++;
                        }

                        checkedArtists.add(artist);
                    }

                    if (!checkedAlbums.contains(album)) {
                        if (addIfMissing(dao, SearchItem.MediaType.ALBUM, album)) {
                            albumCount++;
                        }

                        checkedAlbums.add(album);
                    }

                    // Titles are not cached, so every row costs one lookup for its title.
                    if (addIfMissing(dao, SearchItem.MediaType.TITLE, title)) {
                        trackCount++;
                    }

                    // Pause briefly every 100 items to reduce strain while syncing.
                    if (modifiedCount % 100 == 0) {
                        try {
                            // An interrupt is swallowed here, and the sync simply continues.
                            TimeUnit.MILLISECONDS.sleep(250);
                        } catch (InterruptedException ex) {
                            // Ignore
                        }
                    }
                }
            }
        } finally {
            // The cursor and dao are closed even when the loop throws. In that case the timestamp
            // below is not saved.
            if (cursor != null) {
                cursor.close();
            }

            dao.close2();
        }

        CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE,
                String.format("Added %d artists, %d albums, %d tracks out of %d recently modified items.", artistCount, albumCount, trackCount, modifiedCount));
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("lastDatabaseUpdateTime", now.getTime());
        editor.commit();
    }

    private boolean addIfMissing(NormalizedNameDao dao, SearchItem.MediaType type, String name) {
        String normalizedValue = StringUtils.normalizeTitle(name);
        // A match on normalized name and type counts as present, so two names that normalize the
        // same way are stored once, under the first original seen.
        if (dao.findNormalized(normalizedValue, type) == null) {
            CarTunesApp.logFormatted(CarTunesApp.LogLevel.VERBOSE,
                    "********* New Addition to Database: Type=%s, Original=%s, ShortName=%s", type.name(), name, normalizedValue);
            SearchItem item = new SearchItem();
            item.setName(name);
            item.setNormalizedName(normalizedValue);
            item.setType(type);

            dao.insertNormalized(item);
            return true;
        } else {
            CarTunesApp.logFormatted(CarTunesApp.LogLevel.VERBOSE,
                    "Already in Database: Type=%s, Original=%s, ShortName=%s", type.name(), name, normalizedValue);
        }

        return false;
    }
}
