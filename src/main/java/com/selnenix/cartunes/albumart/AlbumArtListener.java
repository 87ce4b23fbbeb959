/*
 * Serves as the base callback through which AlbumArtLoader and AlbumArtCache reach a view.
 * Subclasses supply the context and the target ImageView, and may override showMultipleAlbums and
 * displayAlbums for grid layouts. It also extends the image loader's listener, so the same object
 * receives image loading events. It keeps the default image resource, the display options built
 * from it and the latest background task, so that a new request can cancel the old one.
 */
package com.selnenix.cartunes.albumart;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.selnenix.cartunes.albumart.AlbumArtUtils.AlbumArtRequest;

public abstract class AlbumArtListener extends com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener {

    private int defaultResId;
    private com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions;
    private AsyncTask loadTask;

    public abstract Context getContext();
    public abstract ImageView getImageView();
    public void showMultipleAlbums(boolean multiple) {}
    public void displayAlbums(AlbumArtRequest[] albums) {}
    public com.nostra13.universalimageloader.core.imageaware.ImageAware getFallbackImage() {
        return null;
    }

    /**
     * Show the default fallback image.
     */
    public void showDefaultArt() {
        if (getImageView() != null) {
            showMultipleAlbums(false);
            // A positive id set through setDefaultResId takes precedence. At 0, the value before
            // any call, the cache's own default art is used instead.
            if (this.defaultResId > 0) {
                AlbumArtCache.getInstance(getContext()).setDefaultImage(getImageView(),
                        this.defaultResId);
            } else {
                AlbumArtCache.getInstance(getContext()).showDefaultArt(getImageView());
            }
        }
    }

    public void setDefaultResId(int resId) {
        this.defaultResId = resId;
        com.nostra13.universalimageloader.core.DisplayImageOptions.Builder builder = AlbumArtCache.newDisplayOptions();
        builder.showImageOnLoading(resId);
        // Until this runs, displayOptions is null and is passed to displayAlbumArt as null.
        displayOptions = builder.build();
    }

    /**
     * Setup the view to display the given album art information.
     * @param album Album art info for a single album.
     */
    public void displayAlbum(AlbumArtRequest album) {
        if (album != null && album.isResolved()) {
            showMultipleAlbums(false);
            if (getImageView() != null) {
                AlbumArtCache.getInstance(getContext()).displayAlbumArt(getImageView(), album,
                        this.displayOptions, this);
            } else {
                // With no ImageView the request goes to getFallbackImage, which returns null
                // unless a subclass overrides it.
                AlbumArtCache.getInstance(getContext()).displayAlbumArt(getFallbackImage(), album,
                        this.displayOptions, this);
            }
        } else {
            showDefaultArt();
        }
    }

    /**
     * Load album art onto the view, searching by artist name and album title.
     */
    public void loadAlbumByName(String artist, String album) {
        AlbumArtCache.getInstance(getContext()).loadByName(this, artist, album);
        showDefaultArt();
    }

    public void setLoadTask(AsyncTask loadTask) {
        this.loadTask = loadTask;
    }

    public void cancelLoad() {
        if (this.loadTask != null) {
            // cancel(false) does not interrupt a running query. Once a task is cancelled,
            // AsyncTask calls onCancelled instead of onPostExecute, so the loader's task delivers
            // nothing to this listener.
            this.loadTask.cancel(false);
        }
    }
}
