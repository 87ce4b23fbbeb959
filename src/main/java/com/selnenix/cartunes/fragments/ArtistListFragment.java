/*
 * Lists the device's artists for the media library. newInstance stores the list-mode flag in the
 * arguments, and createAdapter builds an artist adapter with that mode. onCreateLoader returns a
 * loader that queries the external artists table for id, name and album count, drops rows whose
 * artist name is empty, and sorts the rest by artist key in ascending order.
 */
package com.selnenix.cartunes.fragments;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.selnenix.cartunes.activities.MediaLibraryActivity;
import com.selnenix.cartunes.adapters.AbstractCursorAdapter;
import com.selnenix.cartunes.adapters.ArtistCursorAdapter;

public class ArtistListFragment extends MediaListFragment {
    private static final String[] ARTIST_PROJECTION = new String[]{
            BaseColumns._ID,
            MediaStore.Audio.Artists.ARTIST,
            MediaStore.Audio.Artists.NUMBER_OF_ALBUMS};

    public static ArtistListFragment newInstance(boolean listMode) {
        ArtistListFragment fragment = new ArtistListFragment();
        fragment.setRetainInstance(false);

        Bundle args = new Bundle();
        args.putBoolean("isListMode", listMode);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public int getLibraryType() {
        // The ordinal ties this fragment to the Artist entry of TrackListType, so reordering that
        // enum changes the value returned here.
        return MediaLibraryActivity.TrackListType.Artist.ordinal();
    }

    @Override
    public AbstractCursorAdapter<?> createAdapter() {
        return new ArtistCursorAdapter((android.support.v7.app.AppCompatActivity) getActivity(), isListMode());
    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // There is a single artist query, so the id and arguments are not used.
        Uri baseUri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;

        // Skip entries without an artist name
        StringBuilder where = new StringBuilder();
        where.append(MediaStore.Audio.Artists.ARTIST + " != ''");

        // Sorting uses ARTIST_KEY, MediaStore's key column for artist ordering, rather than the
        // displayed ARTIST text.
        return new android.support.v4.content.CursorLoader(context, baseUri,
                ARTIST_PROJECTION, where.toString(), null,	MediaStore.Audio.Artists.ARTIST_KEY + " ASC");
    }
}
