/*
 * Lists media-store genres whose name is not empty, sorted by name, as the Genre library type.
 * newInstance stores the list-mode flag under "isListMode" in the arguments. The adapter and
 * loader overrides give the base list fragment its rows and data.
 */
package com.selnenix.cartunes.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;

import com.selnenix.cartunes.activities.MediaLibraryActivity;
import com.selnenix.cartunes.adapters.AbstractCursorAdapter;
import com.selnenix.cartunes.adapters.GenreAdapter;

public class GenresFragment extends MediaListFragment {

    /**
     * Index 1 is the name column, used by both the filter and the sort order below.
     */
    private static final String[] PROJECTION = new String[] { MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME };

    public GenresFragment () {
    }

    public static GenresFragment newInstance (final boolean listMode) {
        GenresFragment fragment = new GenresFragment();
        fragment.setRetainInstance(false);

        Bundle args = new Bundle();
        args.putBoolean("isListMode", listMode);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public int getLibraryType() {
        // Uses the enum's ordinal, so reordering TrackListType changes the value returned.
        return MediaLibraryActivity.TrackListType.Genre.ordinal();
    }

    @Override
    public AbstractCursorAdapter<?> createAdapter() {
        return new GenreAdapter((android.support.v7.app.AppCompatActivity) getActivity(), isListMode());
    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        StringBuilder sb = new StringBuilder();
        sb.append(PROJECTION[1]);
        // In SQL, both empty names and NULL names fail "!= ''", so unnamed genres never appear.
        sb.append(" != ''");

        return new android.support.v4.content.CursorLoader(context, MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, PROJECTION,
            sb.toString(), null, PROJECTION[1] + " ASC");
    }
}
