package com.selnenix.cartunes.adapters;

import android.content.res.Resources;

import com.selnenix.cartunes.free.R;

/**
 * Metadata for one track. The id fields default to -1, meaning not set.
 */
public class TrackInfo {
    String album;
    String title;
    String artist;
    String artistDisplay;
    String albumDisplay;
    String mimeType;
    String path;

    boolean compilation;

    long fallbackId = -1;
    long id = -1;
    long artistId = -1;
    long albumId = -1;
    /**
     * Compared against list row ids to decide which row shows the play indicator.
     */
    long playingId = -1;

    int trackNumber;
    int discNumber = -1;
    int year = -1;
    int duration = 0;

    /**
     * The display name is computed once here. With null resources, or any non-empty album, it
     * equals the raw album.
     */
    public void setAlbum(Resources resources, String album, long albumId, long artistId) {
        this.album = album;
        this.albumId = albumId;
        this.artistId = artistId;

        if (resources != null && isAlbumUnknown()) {
            this.albumDisplay = resources.getString(R.string.unknown_album_name);
        } else {
            this.albumDisplay = album;
        }
    }

    public void setArtist(Resources resources, String artist) {
        this.artist = artist;

        if (resources != null && isArtistUnknown()) {
            this.artistDisplay = resources.getString(R.string.unknown_artist_name);
        } else {
            this.artistDisplay = artist;
        }
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setPlayingId(long playingId) {
        this.playingId = playingId;
    }

    public void setDiscNumber(int discNumber) {
        this.discNumber = discNumber;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setFallbackId(long fallbackId) {
        this.fallbackId = fallbackId;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setCompilation(boolean compilation) {
        this.compilation = compilation;
    }

    public void setTrackNumber(int trackNumber) {
        this.trackNumber = trackNumber;
    }

    /**
     * Only the empty string counts as unknown. A null artist is not unknown, so its display value
     * stays null.
     */
    public boolean isArtistUnknown() {
        return "".equals(artist);
    }

    public boolean isAlbumUnknown() {
        return "".equals(album);
    }

    public String getArtistDisplay() {
        return artistDisplay;
    }

    public String getAlbumDisplay() {
        return albumDisplay;
    }

    /**
     * A null or empty album gives the artist display alone. Artist "A" with album "B" gives "A -
     * B".
     */
    public String getDisplayTitle() {
        if (album == null || album.isEmpty()) {
            return artistDisplay;
        }

        return artistDisplay + " - " + albumDisplay;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getTitle() {
        return title;
    }

    public int getDiscNumber() {
        return discNumber;
    }

    public int getYear() {
        return year;
    }

    public int getDuration() {
        return duration;
    }

    public String getPath() {
        return path;
    }

    public String getMimeType() {
        return mimeType;
    }

    public long getArtistId() {
        return artistId;
    }

    public long getAlbumId() {
        return albumId;
    }

    public long getPlayingId() {
        return playingId;
    }

    public boolean isCompilation() {
        return compilation;
    }

    public int getTrackNumber() {
        return trackNumber;
    }

    /**
     * The id is used only when positive. 0 or -1 falls back to fallbackId, which itself defaults
     * to -1.
     */
    public long getId() {
        return id > 0 ? id : fallbackId;
    }
}
