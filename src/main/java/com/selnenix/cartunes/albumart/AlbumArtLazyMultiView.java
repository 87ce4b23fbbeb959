/*
 * Lays out album art for a media list inside a frame inflated from album_art_multiple, either as
 * one image or as four image slots. Both showAlbumArt forms hand the shared listener to
 * AlbumArtLoader, which calls back through displayAlbum, displayAlbums or showDefaultArt. A single
 * album goes to singleArtView through the listener's getImageView, while several albums are drawn
 * straight into slots A to D through AlbumArtCache. loadedCount records how many slots got their
 * own album, and the A and B load listeners read it to decide whether to copy their bitmap into D
 * and C.
 */
package com.selnenix.cartunes.albumart;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.selnenix.cartunes.activities.MediaLibraryActivity.TrackListType;
import com.selnenix.cartunes.albumart.AlbumArtUtils.AlbumArtRequest;
import com.selnenix.cartunes.free.R;

/**
 * Shows either one image or a four-slot grid (A to D) for multi-album lists. The listener's
 * showMultipleAlbums switches between the two.
 */
public class AlbumArtLazyMultiView extends FrameLayout implements AlbumArtDisplay {

	private Context context;
	private ImageView singleArtView;
	private ViewGroup multipleAlbumsView;
	private ImageView albumArtA;
	private ImageView albumArtB;
	private ImageView albumArtC;
	private ImageView albumArtD;
    private int loadedCount;

	public AlbumArtLazyMultiView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public AlbumArtLazyMultiView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AlbumArtLazyMultiView(Context context) {
		super(context);
		init();
	}

	private void init() {
		// The listener hands out the application context rather than the view's own context for
		// its AlbumArtCache and loader calls.
		this.context = getContext().getApplicationContext();

		// Inflating into this frame must come before the findViewById calls below, which look up
		// children of the inflated layout.
		inflate(getContext(), R.layout.album_art_multiple, this);

		singleArtView = findViewById(R.id.single_art);
		multipleAlbumsView = findViewById(R.id.multiple_albums);

		albumArtA = findViewById(R.id.albumartA);
		albumArtB = findViewById(R.id.albumartB);
		albumArtC = findViewById(R.id.albumartC);
		albumArtD = findViewById(R.id.albumartD);
	}

	@Override
	public void showAlbumArt(TrackListType mediaType, long albumId, final AlbumArtRequest fallback) {
        // A null fallback makes the call do nothing, and whatever art is already shown stays.
        if (fallback != null) {
            AlbumArtLoader.getInstance(getContext()).loadAlbum(mediaType, albumId,
                    fallback, listener);
        }
	}

	@Override
	public void showAlbumArt(TrackListType mediaType, long albumId) {
        // Without a fallback the loader resolves art from its caches or a background query keyed
        // on the media type and id.
        AlbumArtLoader.getInstance(getContext()).loadAlbumArt(mediaType, albumId, listener);
	}

    // Repeats the first album's art in slot D while no fourth album is loaded.
    com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener albumDListener = new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedCount < 4) {
                albumArtD.setImageBitmap(loadedImage);
            }
        }
    };

    // Repeats the second album's art in slot C while no third album is loaded.
    com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener albumCListener = new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedCount < 3) {
                albumArtC.setImageBitmap(loadedImage);
            }
        }
    };

    /**
     * One listener serves both showAlbumArt forms. showMultipleAlbums(true) shows the grid and
     * showMultipleAlbums(false) shows the single image.
     */
    AlbumArtListener listener = new AlbumArtListener() {

        @Override
        public Context getContext() {
            return context;
        }

        @Override
        public ImageView getImageView() {
            return singleArtView;
        }

        @Override
        public void showMultipleAlbums(boolean multiple) {
            if (multiple) {
                singleArtView.setVisibility(View.GONE);
                multipleAlbumsView.setVisibility(View.VISIBLE);
            } else {
                singleArtView.setVisibility(View.VISIBLE);
                multipleAlbumsView.setVisibility(View.GONE);
            }
        }

        @Override
        public void displayAlbums(AlbumArtRequest[] albums) {
            // Null or empty results show the default art, which also switches back to the single
            // image through showMultipleAlbums(false).
            if (albums == null || albums.length == 0) {
                showDefaultArt();
                return;
            }

            if (albums.length == 1) {
                displayAlbum(albums[0]);
            } else {
                showMultipleAlbums(true);

                // Starts at 2 because slots A and B are filled first, and slots C and D raise it
                // only when they get their own album. With three albums it ends at 3, so A's
                // finished bitmap is copied into D (3 < 4) but B's is not copied into C (3 < 3
                // fails). With two albums it stays at 2 and both copies happen.
                loadedCount = 2;

                // A null entry leaves its slot untouched, so that slot can keep an image from an
                // earlier call.
                if (albums.length >= 1 && albums[0] != null) {
                    AlbumArtCache.getInstance(getContext()).displayAlbumArt(albumArtA, albums[0],
                            albumDListener);
                }
                if (albums.length >= 2 && albums[1] != null) {
                    AlbumArtCache.getInstance(getContext()).displayAlbumArt(albumArtB, albums[1],
                            albumCListener);
                }
                if (albums.length >= 3 && albums[2] != null) {
                    // C and D get no listener because nothing is mirrored from them.
                    AlbumArtCache.getInstance(getContext()).displayAlbumArt(albumArtC, albums[2], null);
                    loadedCount = 3;
                }
                if (albums.length >= 4 && albums[3] != null) {
                    AlbumArtCache.getInstance(getContext()).displayAlbumArt(albumArtD, albums[3], null);
                    loadedCount = 4;
                }
            }
        }
    };
}
