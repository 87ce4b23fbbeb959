package com.selnenix.cartunes.albumart;

import com.selnenix.cartunes.activities.MediaLibraryActivity;
import com.selnenix.cartunes.albumart.AlbumArtUtils.AlbumArtRequest;

/**
 * Implemented by views that show art for a library item. The two-argument form looks art up by
 * type and ID alone.
 */
public interface AlbumArtDisplay {

    /**
     * Display album art for an album.
     *
     * @param mediaType  Media record type.
     * @param albumId    Database album ID.
     * @param fallback   Album art request to display.
     */
    void showAlbumArt(MediaLibraryActivity.TrackListType mediaType, long albumId, AlbumArtRequest fallback);

    /**
     * Display album art for the given media item.
     *
     * @param mediaType  Media record type.
     * @param albumId    Database ID of the media item.
     */
    void showAlbumArt(MediaLibraryActivity.TrackListType mediaType, long albumId);
}
