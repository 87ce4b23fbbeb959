/*
 * Keeps one instance bound to the application context and makes sure Universal Image Loader is
 * initialised once, with default options, before any display call. Album art is shown by turning
 * an AlbumArtRequest into a single URI, chosen in priority order, and handing it to the loader,
 * which caches in memory and on disk. loadByName runs a Last.fm lookup on a background thread,
 * records the result in the art database and the loader, then calls the listener back on the main
 * thread.
 */
package com.selnenix.cartunes.albumart;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.albumart.AlbumArtUtils.AlbumArtRequest;
import com.selnenix.cartunes.catalog.BillingManager;
import com.selnenix.cartunes.catalog.ThemeCatalog;
import com.selnenix.cartunes.free.R;
import com.selnenix.cartunes.plugins.LastFmUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Date;

/**
 * Shows album art through Universal Image Loader, and looks art up online by artist and album.
 */
public class AlbumArtCache {


    private static AlbumArtCache instance;
    private final Context context;

    private AlbumArtCache(Context context) {
        // Holds the application context, as passed in by init, so the singleton keeps no activity
        // alive.
        this.context = context;
    }

    public static synchronized AlbumArtCache getInstance(Context context) {
        init(context);
        return instance;
    }

    /**
     * Safe to call repeatedly: the instance and the loader are each set up only the first time.
     */
    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new AlbumArtCache(context.getApplicationContext());
        }
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(instance.context)
                    .defaultDisplayImageOptions(newDisplayOptions().build()).build());
        }
    }

    /** Drops the bitmaps in memory, so art and defaults load again (after a theme change). */
    public static void refresh(Context context) {
        getInstance(context).clear();
    }

    public static DisplayImageOptions.Builder newDisplayOptions() {
        // Any image with no URI, or whose load fails, falls back to the small default album art.
        return new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
                .showImageForEmptyUri(R.drawable.default_album_art_small)
                .showImageOnFail(R.drawable.default_album_art_small);
    }

    public static void display(ImageView view, int drawableRes, DisplayImageOptions options) {
        init(view.getContext());
        // Drawable resources go through the loader's drawable scheme, keyed by the resource id, so
        // they share its caching.
        ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.DRAWABLE.wrap("" + drawableRes), view, options);
    }

    /** The art file, else the online URL, else the album's MediaStore art, else the track's. */
    static String uriFor(AlbumArtRequest request) {
        // Example: a request with no path, no URL and album id 42 resolves to that album's
        // MediaStore art URI. With both the album id and the track id negative the result is null,
        // and the empty-URI image is shown.
        if (!TextUtils.isEmpty(request.albumArtPath)) {
            return ImageDownloader.Scheme.FILE.wrap(request.albumArtPath);
        }
        if (!TextUtils.isEmpty(request.artUrl)) {
            return request.artUrl;
        }
        if (request.albumId >= 0) {
            return AlbumArtUtils.getAlbumArtUri(request.albumId).toString();
        }
        return request.trackId >= 0 ? AlbumArtUtils.getFallbackArtUri(request.trackId).toString() : null;
    }

    public void setDefaultImage(ImageView view, int resId) {
        // Cancels any load still running for this view so it cannot replace the default image when
        // it finishes.
        ImageLoader.getInstance().cancelDisplayTask(view);
        view.setImageResource(resId);
    }

    public void showDefaultArt(ImageView view) {
        setDefaultImage(view, R.drawable.default_album_art_small);
    }

    public void displayAlbumArt(ImageView view, AlbumArtRequest request, ImageLoadingListener listener) {
        // Null options make the loader use the defaults set in init.
        displayAlbumArt(view, request, null, listener);
    }

    public void displayAlbumArt(ImageView view, AlbumArtRequest request, DisplayImageOptions options,
            ImageLoadingListener listener) {
        displayAlbumArt(new ImageViewAware(view), request, options, listener);
    }

    public void displayAlbumArt(ImageAware view, AlbumArtRequest request, DisplayImageOptions options,
            ImageLoadingListener listener) {
        ImageLoader.getInstance().displayImage(uriFor(request), view, options, listener);
    }

    public void clear() {
        // Only the memory cache is cleared; images on disk stay and load again from there.
        ImageLoader.getInstance().clearMemoryCache();
    }

    /** Nothing is pending: the disk cache is written as each image arrives. */
    public void flush() {
    }

    /**
     * With the album art plugin entitled, asks Last.fm for the album's art. What is found (or an
     * empty URL when the album is unknown) is stored in the albumart table, and the art is shown.
     */
    public void loadByName(final AlbumArtListener listener, final String artist, final String album) {
        // Does nothing without both names or without the album art download entitlement, and the
        // listener then gets no task.
        if (artist == null || album == null
                || !BillingManager.checkEntitlement(context, ThemeCatalog.PluginItem.Album_Art_Download)) {
            return;
        }
        AsyncTask<Void, Void, AlbumArtRequest> task = new AsyncTask<Void, Void, AlbumArtRequest>() {
            @Override
            protected AlbumArtRequest doInBackground(Void... params) {
                String url = lookup(context, artist, album);
                // A null URL means the lookup failed, so nothing is stored; an empty URL is still
                // stored.
                if (url == null) {
                    return null;
                }
                AlbumArtDatabaseManager.getInstance(context).addAlbumArt(artist, album, new Date(), url);
                AlbumArtRequest request = new AlbumArtRequest(artist, album);
                request.artUrl = url;
                // Hands the new URL to AlbumArtLoader under this artist and album.
                AlbumArtLoader.getInstance(context).cacheAlbums(artist, album, new AlbumArtRequest[]{request});
                return request;
            }

            @Override
            protected void onPostExecute(AlbumArtRequest request) {
                // Runs on the main thread; only a request that reports itself resolved reaches the
                // listener.
                if (request != null && request.isResolved()) {
                    listener.displayAlbum(request);
                }
            }
        };
        listener.setLoadTask(task);
        // The thread pool executor lets several lookups run at once instead of queuing on
        // AsyncTask's default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** The largest image URL, "" when Last.fm knows no such album or has no image, null on errors. */
    static String lookup(Context context, String artist, String album) {
        JSONObject json = LastFmUtils.call(context, "method", "album.getinfo", "artist", artist, "album", album);
        if (json == null || json.has("error")) {
            // Error code 6 maps to "", so that miss is stored; any other error, or no response,
            // gives null.
            return json != null && json.optInt("error") == 6 ? "" : null;
        }
        try {
            JSONArray images = json.getJSONObject("album").optJSONArray("image");
            String url = "";
            // Keeps the last non-empty "#text" in the array, so a later entry replaces an earlier
            // one, and entries with empty text are skipped.
            for (int i = 0; images != null && i < images.length(); i++) {
                String u = images.getJSONObject(i).optString("#text");
                url = u.isEmpty() ? url : u;
            }
            return url;
        } catch (Exception e) {
            CarTunesApp.logException(e);
            return null;
        }
    }
}
