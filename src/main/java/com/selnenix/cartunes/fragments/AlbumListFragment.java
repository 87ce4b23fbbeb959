/*
 * Lists the device's albums from MediaStore through a cursor loader and feeds them to an album
 * cursor adapter, drawn as a list or a grid depending on the isListMode argument. The base
 * MediaListFragment starts the loader using the id from getLibraryType and then calls
 * onCreateLoader here. It swaps the resulting cursor into the adapter built by createAdapter.
 */
package com.selnenix.cartunes.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AlbumColumns;

import com.selnenix.cartunes.activities.MediaLibraryActivity.TrackListType;
import com.selnenix.cartunes.adapters.AbstractCursorAdapter;
import com.selnenix.cartunes.adapters.AlbumCursorAdapter;

public class AlbumListFragment extends MediaListFragment {

	/**
	 * Only these columns are queried, so the adapter can read no other album columns from the
	 * cursor.
	 */
	private static final String[] PROJECTION = new String[] {
		MediaStore.Audio.Albums._ID, AlbumColumns.ARTIST, AlbumColumns.ALBUM, AlbumColumns.ALBUM_ART
	};
	
	/**
	 * The mode goes into the arguments under "isListMode", the same key isListMode in the base
	 * class reads back, so it survives fragment re-creation.
	 */
	public static AlbumListFragment newInstance(boolean isListMode) {
		AlbumListFragment fragment = new AlbumListFragment();
		fragment.setRetainInstance(false);

		Bundle args = new Bundle();
		args.putBoolean("isListMode", isListMode);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public int getLibraryType() {
		// The enum ordinal doubles as the loader id, so each library type gets its own loader.
		return TrackListType.Album.ordinal();
	}

	@Override
	public AbstractCursorAdapter<?> createAdapter() {
		// The cast requires the host activity to be an AppCompatActivity; the adapter gets the
		// same list/grid flag that chose the layout.
		return new AlbumCursorAdapter((android.support.v7.app.AppCompatActivity) getActivity(), isListMode());
	}
	
	// loads all albums with a name, sorted by album key
	@Override
	public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The filter is a literal SQL fragment, so no selection arguments are bound.
		StringBuilder where = new StringBuilder();
		where.append(AlbumColumns.ALBUM + " != ''");
		
		android.support.v4.content.Loader<Cursor> loader = new android.support.v4.content.CursorLoader(context, MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
				PROJECTION, where.toString(), null,
        		AlbumColumns.ALBUM_KEY + " ASC");
		return loader;
	}
}
