package com.selnenix.cartunes.albumart;

import android.database.Cursor;

import java.util.Date;

/**
 * A row of the albumart table: the art URL found online for an artist and album, and when. An
 * empty URL records that the lookup found none.
 */
public class AlbumArtRecord {
    private String artist;
    private String album;
    private Long lastfmDate;
    private String lastfmUrl;

    public AlbumArtRecord() {
    }

    public AlbumArtRecord(Cursor c) {
        artist = c.getString(c.getColumnIndexOrThrow("artist"));
        album = c.getString(c.getColumnIndexOrThrow("album"));
        int date = c.getColumnIndexOrThrow("lastfm_date");
        lastfmDate = c.isNull(date) ? null : c.getLong(date);
        lastfmUrl = c.getString(c.getColumnIndexOrThrow("lastfm_url"));
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    /** Milliseconds since the epoch. */
    public Long getLastfmDate() {
        return lastfmDate;
    }

    public void setLastfmDate(Date date) {
        lastfmDate = date == null ? null : date.getTime();
    }

    public String getUrl() {
        return lastfmUrl;
    }

    public void setLastfmUrl(String url) {
        lastfmUrl = url;
    }

    public boolean isDefaultArt() {
        return lastfmUrl == null || lastfmUrl.trim().isEmpty();
    }
}
