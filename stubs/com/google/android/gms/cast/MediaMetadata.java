// Stand-in for Google Cast's MediaMetadata: key/value metadata of a media item.
package com.google.android.gms.cast;

import com.google.android.gms.common.images.WebImage;

import java.util.HashMap;
import java.util.Map;

public class MediaMetadata {
    public static final int MEDIA_TYPE_MUSIC_TRACK = 3;
    public static final String KEY_TITLE = "TITLE";
    public static final String KEY_ARTIST = "ARTIST";
    public static final String KEY_ALBUM_ARTIST = "ALBUM_ARTIST";
    public static final String KEY_ALBUM_TITLE = "ALBUM_TITLE";
    public static final String KEY_TRACK_NUMBER = "TRACK_NUMBER";
    public static final String KEY_DISC_NUMBER = "DISC_NUMBER";

    final Map<String, Object> values = new HashMap<String, Object>();

    public MediaMetadata(int mediaType) {
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public String getString(String key) {
        Object value = values.get(key);
        return value instanceof String ? (String) value : null;
    }

    /**
     * This stub drops added images and the constructor's media type, which Cast keeps for
     * getImages and getMediaType.
     */
    public void addImage(WebImage image) {
    }
}
