/*
 * An ImageView that shows art for one media item or album and skips reloading when the same
 * request has already finished. Each showAlbumArt call that differs from the last completed
 * request drops the pending load, records the new request in the pending fields and starts
 * AlbumArtLoader with loadListener. When the image loader reports completion, the pending values
 * become the last values that later calls are compared against. Default art is shown while
 * loading, on reset and in place of a recycled bitmap. It comes from defaultArtResId, which
 * setDefaultAlbumArt keeps in step with the listener.
 */
package com.selnenix.cartunes.albumart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.activities.MediaLibraryActivity;
import com.selnenix.cartunes.albumart.AlbumArtUtils.AlbumArtRequest;
import com.selnenix.cartunes.colorfilter.ThemeManager;
import com.selnenix.cartunes.free.R;

public class AlbumArtLazyView extends ImageView implements AlbumArtDisplay {

	private Context context;
    /**
     * The pending fields hold the request in flight. They are copied into the last fields when
     * loadListener.onLoadingComplete runs.
     */
    private long pendingId;
	private MediaLibraryActivity.TrackListType pendingType;
	private MediaLibraryActivity.TrackListType lastType;
	private long lastId;
	private AlbumArtRequest pendingAlbum;
	private AlbumArtRequest lastAlbum;
	String name;
	private int defaultArtResId;

    public AlbumArtLazyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public AlbumArtLazyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AlbumArtLazyView(Context context) {
        super(context);
        init();
    }

    private void init() {
        this.context = getContext().getApplicationContext();
        this.defaultArtResId = R.drawable.default_album_art_small;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Only bitmap drawables are checked, and other drawables are drawn unchanged. The default
        // is set before super.onDraw so that this same pass draws it instead of the recycled
        // bitmap.
        if (getDrawable() instanceof BitmapDrawable) {
            BitmapDrawable drawable = (BitmapDrawable) getDrawable();
            if (drawable != null && drawable.getBitmap() != null && drawable.getBitmap().isRecycled()) {
                // A recycled bitmap can't be drawn, fall back to the default art.
                setImageResource(defaultArtResId);

            }
        }

        super.onDraw(canvas);
    }

    public void setName(String s) {
        this.name = s;
    }

    public String getName() {
        return name;
    }

    @Override
	public void showAlbumArt(MediaLibraryActivity.TrackListType mediaType, long albumId, AlbumArtRequest fallback) {
		// ignore same request if cached value is already processed and loaded
        if (fallback == null) {
            reset();
        } else {
            // lastAlbum is set only when a load completes, so repeating a request that is still
            // loading cancels it and starts it again. The album's equals method decides what
            // counts as the same request.
            if (lastAlbum == null || !lastAlbum.equals(fallback)) {
                clearPending();
                pendingType = mediaType;
                pendingAlbum = fallback;
                // pendingId stays at -1 from clearPending here, so on completion lastId becomes -1
                // and the next id-based showAlbumArt is never skipped.
                AlbumArtLoader.getInstance(getContext()).loadAlbum(mediaType, albumId,
                        fallback, loadListener);
            }
        }
	}

    @Override
	public void showAlbumArt(MediaLibraryActivity.TrackListType mediaType, long albumId) {
        // Skips the load only when the last completed request had the same type and a non-negative
        // id equal to albumId. For example, once a load for type Album with id 7 has completed,
        // another Album call with id 7 does nothing.
        if (lastType == null || lastId < 0 || !lastType.equals(mediaType) || lastId != albumId) {
            clearPending();
            pendingType = mediaType;
            pendingId = albumId;
            AlbumArtLoader.getInstance(getContext()).loadAlbumArt(mediaType, albumId, loadListener);
        }
	}

	/**
	 * Forgets the last request and drops the pending one, so the next showAlbumArt call always
	 * reloads.
	 */
	public void reset() {
        clearPending();
        lastAlbum = null;
		lastType = null;
		lastId = -1;
        loadListener.showDefaultArt();
	}

    public void clearPending() {
		pendingType = null;
		pendingAlbum = null;
        pendingId = -1;
        // Cancels both the image loader's display task bound to this view and the listener's
        // background query, so an older result does not land on the view after a newer request.
        ImageLoader.getInstance().cancelDisplayTask(this);
        loadListener.cancelLoad();
	}

    public void applyThemeDefaultArt() {
        ThemeManager tm = ThemeManager.getInstance();
        if (tm != null) {
            Integer res = tm.resolveAttrResourceId(R.attr.themeAccentImage);
            if (res != null) {
                setDefaultAlbumArt(res);
            }
        }
    }

    public void setDefaultAlbumArt(int resId) {
        this.defaultArtResId = resId;
        loadListener.setDefaultResId(resId);
    }

    AlbumArtListener loadListener = new AlbumArtListener() {

        @Override
        public Context getContext() {
            return context;
        }

        @Override
        public ImageView getImageView() {
            return AlbumArtLazyView.this;
        }

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            super.onLoadingComplete(imageUri, view, loadedImage);
            CarTunesApp.logFormatted(CarTunesApp.LogLevel.DEBUG,
                "AlbumArtListener.onLoadingComplete(%s, album=%s, uri=%s)",
				AlbumArtLazyView.this.name,
                ((pendingAlbum == null) ? lastId : pendingAlbum.album), imageUri);
			// Promotes the pending request to the completed one. These are the values the two
			// showAlbumArt checks compare against.
			lastAlbum = pendingAlbum;
			lastType = pendingType;
			lastId = pendingId;
		}
	};
}
