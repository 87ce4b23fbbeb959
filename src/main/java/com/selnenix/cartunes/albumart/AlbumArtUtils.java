/*
 * Builds media-store content URIs for album art, decodes the bundled default and placeholder art,
 * and loads or transforms art bitmaps. getAlbumArt ties these together. It asks AlbumArtCache for
 * a URI and, when there is none and the Album_Art_Download item is owned, falls back to the URL
 * stored in the albumart table. It then loads the image synchronously through ImageLoader at the
 * square size from getArtSize. blurBitmap and createReflection are separate effects that return
 * new bitmaps, or for a blur radius under 1 the input itself.
 */
package com.selnenix.cartunes.albumart;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.selnenix.cartunes.catalog.BillingManager;
import com.selnenix.cartunes.catalog.ThemeCatalog;
import com.selnenix.cartunes.free.R;

import java.util.Arrays;

/**
 * Album art URIs, the default art and bitmap effects.
 */
public class AlbumArtUtils {

    /** What to show for an album: its ids and names, and the art path or URL once known. */
    public static class AlbumArtRequest {
        /**
         * -1 marks an album or track id that is not known; the two-argument constructor leaves
         * both at -1.
         */
        public long albumId = -1;
        public long trackId = -1;
        public String artist;
        public String album;
        public String albumArtPath;
        public String artUrl;

        public AlbumArtRequest(long albumId, long trackId, String artist, String album) {
            this(artist, album);
            this.albumId = albumId;
            this.trackId = trackId;
        }

        public AlbumArtRequest(String artist, String album) {
            this.artist = artist;
            this.album = album;
        }

        /**
         * A request counts as resolved once either a local art path or an online URL is filled in;
         * null and empty strings both count as absent.
         */
        public boolean isResolved() {
            return !TextUtils.isEmpty(albumArtPath) || !TextUtils.isEmpty(artUrl);
        }

        /**
         * Equality and hash both use all six fields, so requests match only when ids, names and
         * any resolved path or URL agree. Filling in albumArtPath or artUrl changes the hash,
         * which matters while a request sits in a hash-based collection.
         */
        @Override
        public boolean equals(Object o) {
            return o instanceof AlbumArtRequest && Arrays.equals(fields(), ((AlbumArtRequest) o).fields());
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(fields());
        }

        private Object[] fields() {
            return new Object[]{albumId, trackId, artist, album, albumArtPath, artUrl};
        }
    }

    public static Uri getAlbumArtUri(long albumId) {
        return ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
    }

    public static Uri getFallbackArtUri(long trackId) {
        return Uri.parse("content://media/external/audio/media/" + trackId + "/albumart");
    }

    public static Bitmap getDefaultArt(Context context) {
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.default_album_art_large);
    }

    public static Bitmap getPlaceholderArt(Context context) {
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.default_album_art_crop);
    }

    /** Art size in pixels for widgets and the notification: half the shorter screen side. */
    public static int getArtSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // E.g. a 1080 x 1920 screen gives 540 pixels; integer division rounds down.
        return Math.min(dm.widthPixels, dm.heightPixels) / 2;
    }

    /** Loads the art at once (off the main thread); null when there is none. */
    public static Bitmap getAlbumArt(Context context, AlbumArtRequest request) {
        AlbumArtCache.init(context);
        String uri = AlbumArtCache.uriFor(request);
        // The database is read only when the cache gave no URI and the item is owned. A missing
        // record, or one marking default art (null or blank URL), leaves uri null, and the method
        // then returns null without loading anything.
        if (uri == null && BillingManager.checkEntitlement(context, ThemeCatalog.PluginItem.Album_Art_Download)) {
            AlbumArtRecord record = AlbumArtDatabaseManager.getInstance(context).findAlbumArt(request.artist, request.album);
            uri = record == null || record.isDefaultArt() ? null : record.getUrl();
        }
        int size = getArtSize(context);
        // loadImageSync blocks the calling thread until the image is loaded at about the square
        // size from getArtSize.
        return uri == null ? null : ImageLoader.getInstance().loadImageSync(uri, new ImageSize(size, size));
    }

    /** A cheap blur: scaled down by the radius and back up with filtering. */
    public static Bitmap blurBitmap(Context context, Bitmap bitmap, float radius) {
        // A radius below 1 would scale the image up rather than down, so the input bitmap itself
        // is returned, not a copy.
        if (radius < 1) {
            return bitmap;
        }
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        // Each side is divided by the radius and clamped to at least 1 pixel, e.g. 300 x 200 with
        // radius 8 becomes 37 x 25 and is then scaled back to 300 x 200. The filtering in both
        // scalings produces the blur.
        Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (w / radius)), Math.max(1, (int) (h / radius)), true);
        return Bitmap.createScaledBitmap(small, w, h, true);
    }

    /** The lower half of the bitmap mirrored and faded out, drawn after a gap of the given pixels. */
    public static Bitmap createReflection(Context context, Bitmap bitmap, float gap) {
        // h is half the source height rounded down, and the result has the source width and this
        // height, e.g. 300 x 301 gives 300 x 150.
        int w = bitmap.getWidth(), h = bitmap.getHeight() / 2;
        Matrix flip = new Matrix();
        flip.preScale(1, -1);
        // The (1, -1) scale flips the bottom h rows vertically, so the row at the album's bottom
        // edge ends up at the top of the reflection.
        Bitmap mirrored = Bitmap.createBitmap(bitmap, 0, bitmap.getHeight() - h, w, h, flip, false);
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        // Drawing at y = gap shifts the mirror down inside a bitmap of fixed height h, so the top
        // gap rows stay transparent and the last gap rows of the mirror are cut off.
        canvas.drawBitmap(mirrored, 0, gap, null);
        Paint paint = new Paint();
        // With DST_IN, the drawn pixels keep only the gradient's alpha share, from 0x70 at the top
        // to fully transparent at the bottom, so the reflection fades out downwards.
        paint.setShader(new LinearGradient(0, 0, 0, h, 0x70ffffff, 0x00ffffff, Shader.TileMode.CLAMP));
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawRect(0, 0, w, h, paint);
        return out;
    }
}
