package com.selnenix.cartunes.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.selnenix.cartunes.activities.MusicChooser;
import com.selnenix.cartunes.adapters.AbstractCursorAdapter;
import com.selnenix.cartunes.adapters.TrackPickerAdapter;
import com.selnenix.cartunes.engine.PlaybackEngine;

import java.text.Collator;

/**
 * Lists the tracks to choose from, filtered by the search text.
 */
public class MusicChooserFragment extends MediaListFragment {

    String searchText = "";

    @Override
    public boolean isListMode() {
        return true;
    }

    /**
     * Set the search filter text and reload the list.
     * @param searchText The text to filter the tracks by.
     */
    public void setSearchText(String searchText) {
        // The query builder reads this field, so it is set before the reload starts.
        this.searchText = searchText;
        reloadData();
    }

    /**
     * Rebinds the rows so the play indicator follows the selection.
     */
    public void refresh() {
        adapter.notifyDataSetChanged();
    }

    /** {@inheritDoc} */
    @Override
	public int getLibraryType() {
        return 300;
    }

    /** {@inheritDoc} */
    @Override
	public AbstractCursorAdapter<?> createAdapter() {
        return new TrackPickerAdapter((MusicChooser)getActivity());
    }

    /** {@inheritDoc} */
    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // A null search is treated as empty so the split below always has a string to work on.
        if (searchText == null) {
            searchText = "";
        }

        // Tracks with an empty title are always excluded. Each keyword then adds one more AND
        // clause.
        StringBuilder where = new StringBuilder();
        where.append(MediaStore.Audio.Media.TITLE + " != ''");

        // When a search filter exists, build the select arguments
        String[] whereArgs = null;
        if (searchText != null) {
            // build the query
            String query = searchText;
            // There is one keyword per space-separated word. "led zep" gives two LIKE clauses and
            // two arguments.
            String[] keywords = query.split(" ");
            whereArgs = new String[keywords.length];

            Collator coll = Collator.getInstance();
            coll.setStrength(Collator.PRIMARY);
            // whereArgs[i] binds to the i-th "?" appended by the next loop, so both loops must
            // walk the same keywords in the same order.
            for (int i = 0; i < keywords.length; i++) {
                // Escape the LIKE wildcards and the escape character so they match literally.
                whereArgs[i] = "%" + MediaStore.Audio.keyFor(keywords[i]).replace("\\", "\\\\")
                        .replace("%", "\\%").replace("_", "\\_") + "%";
            }

            // Every keyword must appear in the combined artist, album and title keys.
            for (int i = 0; i < keywords.length; i++) {
                where.append(" AND ");
                where.append(MediaStore.Audio.Media.ARTIST_KEY + "||");
                where.append(MediaStore.Audio.Media.ALBUM_KEY + "||");
                where.append(MediaStore.Audio.Media.TITLE_KEY +
                        " LIKE ? ESCAPE '\\'");
            }
        }

        // Results are sorted by title key.
        return new android.support.v4.content.CursorLoader(context,
                PlaybackEngine.mediaUri, PROJECTION,
                where.toString(), whereArgs, MediaStore.Audio.Media.TITLE_KEY);
    }

    /** Track info projection for loader. */
    private static final String[] PROJECTION = {
            BaseColumns._ID,
            MediaStore.Audio.AudioColumns.TITLE,
            MediaStore.Audio.AudioColumns.TITLE_KEY,
            MediaStore.Audio.AudioColumns.DATA,
            MediaStore.Audio.AudioColumns.ALBUM,
            MediaStore.Audio.AudioColumns.ALBUM_ID,
            MediaStore.Audio.AudioColumns.ARTIST,
            MediaStore.Audio.AudioColumns.ARTIST_ID,
            MediaStore.Audio.AudioColumns.DURATION,
            MediaStore.Audio.AudioColumns.TRACK,
    };
}
