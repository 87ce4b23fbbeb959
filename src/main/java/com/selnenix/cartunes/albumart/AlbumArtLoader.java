/*
 * Decides which album art to show for a library item, such as a track, album, artist, playlist,
 * genre, podcast list or recently added list, and hands it to an AlbumArtListener. Results sit in
 * a 500-entry LRU cache under two kinds of key: one built from media type and id, the other from
 * artist and album text. A cache hit is delivered at once. A miss shows default art and starts
 * AlbumArtLoadTask on the thread pool, which queries MediaStore for albums with stored art and,
 * with the Album_Art_Download entitlement, the albumart table through AlbumArtDatabaseManager. The
 * task then delivers its result on the main thread, as an array of at most four albums for
 * extended types and as a single album otherwise.
 */
package com.selnenix.cartunes.albumart;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.LruCache;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.AlbumArtUrls;
import com.selnenix.cartunes.activities.MediaLibraryActivity.TrackListType;
import com.selnenix.cartunes.albumart.AlbumArtUtils.AlbumArtRequest;
import com.selnenix.cartunes.catalog.BillingManager;
import com.selnenix.cartunes.catalog.ThemeCatalog;
import com.selnenix.cartunes.engine.PlaybackEngine;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;

public class AlbumArtLoader {

    private static volatile AlbumArtLoader instance;

    /**
     * Column indexes in the albums projection. They stay at -1 until the first task with a
     * non-empty cursor reads them, and every task shares them.
     */
    private int idColumn = -1;
    private int albumColumn = -1;
    private int artistColumn = -1;
    private int albumArtColumn = -1;

    private LruCache<String, AlbumArtRequest[]> memoryCache;

    private Context context;

    public AlbumArtLoader(Context context) {
        // A plain LruCache with no sizeOf override counts entries, so this holds up to 500 arrays.
        memoryCache = new LruCache<String, AlbumArtRequest[]>(500);
        this.context = context;
    }

    public static AlbumArtLoader getInstance(Context context) {
        if (instance == null) {
            synchronized (AlbumArtLoader.class) {
                if (instance == null) {
                    // The context passed on the first call is kept for the life of the singleton,
                    // and contexts from later callers are ignored.
                    instance = new AlbumArtLoader(context);
                }
            }
        }
        return instance;
    }

    public AlbumArtRequest[] getCachedAlbums(String artist, String album) {
        if (artist == null && album == null) {
            return null;
        }
        // A null part is concatenated as text, so artist X with a null album gives the key
        // artist=X&album=null. The lookup is refused only when both parts are null.
        return memoryCache.get("artist=" + artist + "&album=" + album);
    }

    public AlbumArtRequest[] getCachedAlbums(TrackListType mediaType, long albumId) {
        if (albumId < 0) {
            return null;
        }

        // The key is the type's toString followed by the id, so the same id is cached separately
        // for each type.
        AlbumArtRequest[] item = memoryCache.get(mediaType.toString() + albumId);

        return item;
    }

    public void cacheAlbums(String artist, String album, AlbumArtRequest[] albums) {
        if (artist == null && album == null) {
            return;
        }
        memoryCache.put("artist=" + artist + "&album=" + album, albums);
    }

    public void cacheAlbums(TrackListType mediaType, long albumId, AlbumArtRequest[] albums) {
        // Only positive ids are stored.
        if (albumId <= 0) {
            return;
        }

        memoryCache.put(mediaType.toString() + albumId, albums);
    }

    public void loadAlbum(TrackListType mediaType, long albumId, AlbumArtRequest info,
            AlbumArtListener listener) {
        // Any earlier task of this listener is cancelled first, even when info is null and nothing
        // new is loaded.
        listener.cancelLoad();

        if (info == null) {
            return;
        }

        // A request that is already resolved skips the query. It is cached under both kinds of key
        // as a one-element array and shown directly.
        if (info.isResolved()) {
            AlbumArtRequest[] albums = {info};
            cacheAlbums(mediaType, albumId, albums);
            cacheAlbums(info.artist, info.album, albums);
            listener.displayAlbum(info);
        } else {
            loadAlbumArt(mediaType, albumId, info.artist, info.album, listener);
        }
    }

    public void loadAlbumArt(TrackListType mediaType, long albumId, AlbumArtListener listener) {
        loadAlbumArt(mediaType, albumId, null, null, listener);
    }

    public void loadAlbumArt(TrackListType mediaType, long albumId, String artist, String album,
            AlbumArtListener listener) {
        listener.cancelLoad();

        AlbumArtRequest[] cachedArt = getCachedAlbums(mediaType, albumId);
        // The id key is tried before the artist and album key, and the second key can only match
        // when at least one of artist and album is non-null.
        if (cachedArt == null) {
            cachedArt = getCachedAlbums(artist, album);
        }

        if (cachedArt != null) {
            if (!mediaType.isExtended()) {
                // An empty cached array leaves cached as null, and displayAlbum then falls back to
                // default art.
                AlbumArtRequest cached = null;
                if (cachedArt.length > 0) {
                    cached = cachedArt[0];
                }

                listener.displayAlbum(cached);
            } else {
                listener.displayAlbums(cachedArt);
            }
        } else {
            // Set the default art immediately so it displays quickly, the task will load actual
            // art later.
            listener.showDefaultArt();

            AlbumArtLoadTask task = new AlbumArtLoadTask(listener, mediaType, albumId,
                    artist, album);
            // The listener keeps only its latest task, so the next loadAlbum or loadAlbumArt call
            // on it cancels this one.
            listener.setLoadTask(task);

            try {
                // THREAD_POOL_EXECUTOR lets several views load at once instead of queuing on the
                // default serial executor. If the pool refuses the task, a warning is logged and
                // the default art stays.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (RejectedExecutionException e) {
                CarTunesApp.logWithThrowable(CarTunesApp.LogLevel.WARN,"", e);
            }
        }
    }

    private class AlbumArtLoadTask extends AsyncTask<Void, Void, Void> {

        /**
         * Held weakly so a queued or running task does not keep the listener, and through it the
         * view that owns it, reachable.
         */
        private Reference<AlbumArtListener> callbackRef;
        private TrackListType mediaType;
        private long albumId = -1;
        private List<AlbumArtRequest> results;
        private String artist;

        private String album;
        private boolean useDefaultArt;

        public AlbumArtLoadTask(AlbumArtListener listener,
                                TrackListType mediaType, long albumId, String artist, String album) {
            results = new ArrayList<>();
            callbackRef = new WeakReference<>(listener);
            this.mediaType = mediaType;
            this.albumId = albumId;
            this.artist = artist;
            this.album = album;
            this.useDefaultArt = false;
        }

        /**
         * Runs on a background thread through doInBackground. It fills results and may fill the
         * artist and album fields, which deliverResult later reads on the main thread.
         */
        protected Void queryArt(Void... params) {
            if (this.isCancelled()) {
                return null;
            }

            if (mediaType != null) {
                Cursor cursor = null;

                // Limit number of albums displayed on screen.
                int maxImages = 4;

                // Artist, Album and Track stop at one image, and the other types allow up to four.
                // Track id lists are capped at 35, or 30 for podcasts, and the album query at 20
                // rows.
                if (mediaType == TrackListType.Artist) {
                    maxImages = 1;
                    cursor = AlbumArtLoader.this.queryAlbumsByArtist(albumId);
                } else if (mediaType == TrackListType.Album) {
                    maxImages = 1;
                    cursor = AlbumArtLoader.this.queryAlbums(mediaType, null, albumId, maxImages);
                } else {
                    long[] trackIds;

                    if (mediaType == TrackListType.Track) {
                        maxImages = 1;
                        trackIds = new long[]{albumId};
                    } else if (mediaType == TrackListType.Playlist) {
                        trackIds = AlbumArtUrls.getPlaylistTrackIds(AlbumArtLoader.this.context,
                                albumId, 35);
                    } else if (mediaType == TrackListType.RecentlyAdded) {
                        trackIds = AlbumArtUrls.getRecentlyAddedTrackIds(AlbumArtLoader.this.context,
                                35);
                    } else if (mediaType == TrackListType.Podcasts) {
                        trackIds = AlbumArtUrls.getPodcastTrackIds(AlbumArtLoader.this.context,
                                30);
                    } else {
                        trackIds = AlbumArtUrls.getTracksForGenre(AlbumArtLoader.this.context,
                                albumId, 35);
                    }

                    // queryAlbums turns these track ids into their distinct album ids, and the -1
                    // keeps it out of the single-album branch.
                    cursor = AlbumArtLoader.this.queryAlbums(mediaType, trackIds, -1,
                            20);
                }

                // First check album art stored already.
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    // Column indexes are read once and reused by every later task, so every cursor
                    // read here must share this projection.
                    // Tasks run in parallel, so one reads the indexes while the others wait.
                    synchronized (AlbumArtLoader.this) {
                        if (idColumn < 0) {
                            // Save column indexes for quicker access through the loops below.
                            AlbumArtLoader.this.readColumnIndexes(cursor);
                        }
                    }

                    // Load which albums have art stored already.
                    while (!cursor.isAfterLast() && results.size() < maxImages) {
                        String albumArtPath = cursor.getString(albumArtColumn);
                        if (albumArtPath != null && !albumArtPath.trim().isEmpty()) {
                            // These locals shadow the task's albumId, artist and album fields only
                            // inside this block. The cache call below still uses the task's own
                            // artist and album through this.
                            long albumId = cursor.getLong(idColumn);
                            String album = cursor.getString(albumColumn);
                            String artist = cursor.getString(artistColumn);
                            AlbumArtRequest info = new AlbumArtRequest(albumId, -1, artist,
                                    album);
                            info.albumArtPath = albumArtPath;
                            AlbumArtRequest[] albums = {info};

                            AlbumArtLoader.this.cacheAlbums(TrackListType.Album,
                                    albumId, albums);
                            AlbumArtLoader.this.cacheAlbums(this.artist, this.album, albums);

                            results.add(info);
                        } else {
                            // Here artist and album are the task's fields. For non-extended types,
                            // a row without stored art fills them while they are unset, and the
                            // albumart lookup further down and loadAlbumByName then use those
                            // values.
                            if (artist == null || album == null) {
                                // When querying for single track IDs reuse artist and album
                                // when searching album_art table.
                                if (!mediaType.isExtended()) {
                                    artist = cursor.getString(artistColumn);
                                    album = cursor.getString(albumColumn);
                                }
                            }
                        }
                        cursor.moveToNext();
                    }

                    // Next check album art URLs stored in local db.
                    if (BillingManager.checkEntitlement(AlbumArtLoader.this.context,
                            ThemeCatalog.PluginItem.Album_Art_Download)) {
                        // The cursor is rewound only when there is room left. The loop below then
                        // skips rows that already gave a result in the first pass.
                        if (results.size() < maxImages) {
                            // Run through entire result set to gather all album art stored locally
                            // on the device.
                            cursor.moveToFirst();
                        }
                        while (!cursor.isAfterLast() && results.size() < maxImages) {
                            String albumArtPath = cursor.getString(albumArtColumn);
                            if (albumArtPath != null && !albumArtPath.trim().isEmpty()) {
                                // Skip albums whose art is already stored.
                                cursor.moveToNext();
                                continue;
                            }

                            String album = cursor.getString(albumColumn);
                            String artist = cursor.getString(artistColumn);
                            if (artist != null && album != null) {
                                // A row whose albumart record has a non-blank URL is added to
                                // results, and a row without a URL adds nothing.
                                loadStoredRecord(artist, album, results);
                            }

                            cursor.moveToNext();
                        }
                    }
                }

                if (cursor != null) {
                    cursor.close();
                }
            }

            // This is the last resort when nothing was found: it looks up the task's artist and
            // album directly, which also covers types that produced no cursor. useDefaultArt is
            // taken from the record even when the record has no URL.
            if (results.isEmpty() && artist != null && album != null) {
                AlbumArtRecord record = loadStoredRecord(artist, album, results);
                if (record != null) {
                    // Save default art info so it can be marked as cached.
                    useDefaultArt = record.isDefaultArt();
                }
            }

            return null;
        }

        protected void deliverResult(Void result) {
            // At most four entries are delivered or cached. An empty result list gives an empty
            // array, which the multi-album view turns into default art.
            AlbumArtRequest[] albums = limitToArray(results, 4);

            AlbumArtRequest info = null;
            if (!mediaType.isExtended() && results.size() > 0) {
                info = results.get(0);
            }

            // Extended results are cached even when empty. A single result is cached only when it
            // is resolved or marked as default art, so an unresolved lookup is retried on the next
            // request instead of being served from the cache.
            if (mediaType.isExtended() || (info != null && info.isResolved()) || useDefaultArt) {
                cacheAlbums(mediaType, albumId, albums);
                cacheAlbums(artist, album, albums);
            }

            // Runs on the main thread through onPostExecute, and the callback is skipped when the
            // listener has already been collected.
            AlbumArtListener callback = callbackRef.get();
            if (!this.isCancelled() && callback != null) {
                if (mediaType.isExtended()) {
                    callback.displayAlbums(albums);
                } else if (info != null && info.isResolved()) {
                    callback.displayAlbum(info);
                } else if (useDefaultArt) {
                    callback.showDefaultArt();
                }  else {
                    // Neither stored art nor a default marker was found, so the listener falls
                    // back to a lookup by name.
                    callback.loadAlbumByName(artist, album);
                }
            }
        }

        @Override
        protected Void doInBackground(Void[] params) {
            return queryArt(params);
        }

        @Override
        protected void onPostExecute(Void obj) {
            deliverResult(obj);
        }
    }

    private void readColumnIndexes(Cursor cursor) {
        if (cursor != null) {
            idColumn = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
            albumColumn = cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM);
            artistColumn = cursor.getColumnIndex(MediaStore.Audio.Albums.ARTIST);
            albumArtColumn = cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART);
        }
    }

    private AlbumArtRecord loadStoredRecord(String artist, String album,
                                            List<AlbumArtRequest> results) {
        AlbumArtDatabaseManager db = AlbumArtDatabaseManager.getInstance(this.context);
        AlbumArtRecord record = db.findAlbumArt(artist, album);
        if (record != null) {
            String albumArtURL = record.getUrl();
            if (albumArtURL != null && !albumArtURL.trim().isEmpty()) {
                AlbumArtRequest info = new AlbumArtRequest(artist, album);
                info.artUrl = albumArtURL;
                cacheAlbums(artist, album, new AlbumArtRequest[]{info});

                results.add(info);
            }
        }
        return record;
    }

    private AlbumArtRequest[] limitToArray(List<AlbumArtRequest> list, int max) {
        AlbumArtRequest[] array = null;

        if (list != null) {
            // A negative max keeps the whole list. With max 4, a list of six gives four entries
            // and a list of two gives two, and a null list returns null.
            int size = max < 0 ? list.size() : Math.min(max, list.size());
            array = new AlbumArtRequest[size];
            for (int i = 0; i < array.length; i++) {
                if (i < list.size()) {
                    array[i] = list.get(i);
                }
            }
        }

        return array;
    }

    public Cursor queryAlbumsByArtist(long artistId) {
        String[] projection = new String[]{
                MediaStore.Audio.Albums._ID,
                MediaStore.Audio.Albums.ALBUM,
                MediaStore.Audio.Albums.ARTIST,
                MediaStore.Audio.Albums.ALBUM_ART
        };

        // Reads the albums of the given artist ordered by art path descending, so rows with a
        // non-empty path come before empty or null ones. With maxImages at 1, only the first row
        // with art is used.
        final Uri uri = MediaStore.Audio.Artists.Albums.getContentUri("external", artistId);
        Cursor cursor = AlbumArtUrls.query(this.context, uri, projection, null, null,
                MediaStore.Audio.Albums.ALBUM_ART + " DESC", 1);
        return cursor;
    }

    public Cursor queryAlbums(TrackListType mediaType, long[] trackIds, long albumId, int limit) {
        Set<Long> albumIds = new HashSet<>();

        // Track ids are mapped to their album ids through the media table. The set drops
        // duplicates, so 35 tracks from three albums give three album ids.
        if (trackIds != null && trackIds.length > 0) {
            Long[] trackIdLongs = new Long[trackIds.length];
            for (int i = 0; i < trackIds.length; i++) {
                trackIdLongs[i] = trackIds[i];
            }

            final String[] projection = new String[]{
                    MediaStore.Audio.Media.ALBUM_ID
            };

            String selection = MediaStore.Audio.Media._ID + " in (" + TextUtils.join(
                    ",", trackIdLongs) + ")";

            Cursor cursor = AlbumArtUrls.query(this.context, PlaybackEngine.mediaUri,
                    projection, selection, null, null);
            if (cursor == null) {
                return null;
            }

            int numItems = cursor.getCount();
            for (int i = 0; i < numItems; i++) {
                cursor.moveToNext();
                albumIds.add(cursor.getLong(0));
            }
            cursor.close();
        } else if (albumId >= 0) {
            albumIds.add(albumId);
        } else {
            // With neither track ids nor a non-negative album id there is nothing to query, and
            // null is returned.
            return null;
        }

        final String[] projection = new String[]{
                MediaStore.Audio.Albums._ID,
                MediaStore.Audio.Albums.ALBUM,
                MediaStore.Audio.Albums.ARTIST,
                MediaStore.Audio.Albums.ALBUM_ART
        };

        String selection = MediaStore.Audio.Albums._ID + " in (" + TextUtils.join(
                ",", albumIds) + ")";

        // For a single album without stored art this filter leaves the cursor empty. Only the
        // artist and album passed into the task then reach the albumart lookup.
        if (!mediaType.isExtended()) {
            // When querying for 1 album only return ones with stored album art.
            // Otherwise return any found.
            selection += "AND " + MediaStore.Audio.Albums.ALBUM_ART
                    + " is not null and " + MediaStore.Audio.Albums.ALBUM_ART + "!=''";
        }

        Cursor cursor = AlbumArtUrls.query(this.context, MediaStore.Audio.Albums
                        .EXTERNAL_CONTENT_URI, projection, selection,
                null, null, limit);

        return cursor;
    }
}
