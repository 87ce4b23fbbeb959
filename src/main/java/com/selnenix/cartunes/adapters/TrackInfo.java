/*
 * Carries one track's metadata; the adapters compare getPlayingId with row ids to mark the playing
 * track. setAlbum and setArtist store the raw names and derive display names, swapping in the
 * unknown-name resource strings when a name is empty and resources are given. getDisplayTitle
 * joins those display names, and getDuration prefers the live duration over the stored one.
 */
package com.selnenix.cartunes.adapters;

import android.content.res.Resources;

import com.selnenix.cartunes.free.R;

/**
 * Metadata for one track. The id and duration fields default to -1, meaning not set.
 */
public class TrackInfo {
    String album;
    String title;
    String artist;
    /**
     * Both display names stay null until setArtist or setAlbum runs.
     */
    String artistDisplay;
    String albumDisplay;
    String mimeType;
    String path;

    boolean podcast;

    /**
     * This is the fallback that getDuration returns when duration is not positive.
     */
    long storedDuration = -1;
    long duration = -1;
    long artistId = -1;
    long albumId = -1;
    /**
     * Compared with list row ids to find the row that is playing.
     */
    long playingId = -1;

    int bookmark;
    int discNumber = -1;
    int trackNumber = -1;
    /**
     * Defaults to 0, unlike the other numeric fields, which default to -1.
     */
    int year = 0;

    public void setAlbum(Resources resources, String album, long albumId, long artistId) {
        this.album = album;
        this.albumId = albumId;
        this.artistId = artistId;

        // Only an empty string counts as unknown, so a null album gives a null albumDisplay;
        // without resources the raw album is shown, so an empty album then gives an empty
        // albumDisplay.
        if (resources != null && isAlbumUnknown()) {
            this.albumDisplay = resources.getString(R.string.unknown_album_name);
        } else {
            this.albumDisplay = album;
        }
    }

    public void setArtist(Resources resources, String artist) {
        this.artist = artist;

        // Same rule as setAlbum: only an empty artist is replaced, and null stays null.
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

    public void setTrackNumber(int trackNumber) {
        this.trackNumber = trackNumber;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public void setStoredDuration(long storedDuration) {
        this.storedDuration = storedDuration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setPodcast(boolean podcast) {
        this.podcast = podcast;
    }

    public void setBookmark(int bookmark) {
        this.bookmark = bookmark;
    }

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

    public String getDisplayTitle() {
        // Here null and empty both mean no album, so only the artist shows; for example,
        // artistDisplay "A" with album "" gives "A", and with album "B" gives "A - B".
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

    public int getTrackNumber() {
        return trackNumber;
    }

    public int getYear() {
        return year;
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

    public boolean isPodcast() {
        return podcast;
    }

    public int getBookmark() {
        return bookmark;
    }

    /**
     * The duration is used only when positive. 0 or -1 falls back to storedDuration, which
     * itself defaults to -1.
     */
    public long getDuration() {
        return duration > 0 ? duration : storedDuration;
    }
}
