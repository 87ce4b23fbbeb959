/*
 * Lists the device's playlists from the MediaStore as a pager page, in grid or list form.
 * newInstance stores the layout flag under "isListMode" in the fragment's arguments, and the
 * adapter is built with isListMode(). The loader queries the external playlists table for id and
 * name only, skips unnamed playlists, and sorts by name.
 */
package com.selnenix.cartunes.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;

import com.selnenix.cartunes.activities.MediaLibraryActivity;
import com.selnenix.cartunes.adapters.AbstractCursorAdapter;
import com.selnenix.cartunes.adapters.PlaylistAdapter;

public class PlaylistFragment extends MediaListFragment {

	String[] projection = new String[]{BaseColumns._ID, MediaStore.Audio.Playlists.NAME};

	public static PlaylistFragment newInstance(boolean isListMode) {
		PlaylistFragment playlistFragment = new PlaylistFragment();
		playlistFragment.setRetainInstance(false);
		Bundle arguments = new Bundle();
		// The flag travels in the arguments, so it is still there when the fragment is recreated.
		arguments.putBoolean("isListMode", isListMode);
		playlistFragment.setArguments(arguments);
		return playlistFragment;
	}

	@Override
	public int getLibraryType() {
		// The ordinal of the Playlist track-list type identifies this page's library type.
		return MediaLibraryActivity.TrackListType.Playlist.ordinal();
	}

	@Override
	public AbstractCursorAdapter<?> createAdapter() {
		return new PlaylistAdapter((AppCompatActivity) getActivity(), isListMode());
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// This is called when a new Loader needs to be created.
		// Create and return a CursorLoader that will take care of
		// creating a Cursor for the data being displayed.
		StringBuilder where = new StringBuilder();
		where.append(MediaStore.Audio.Playlists.NAME + " != ''");
		// Rows with an empty name are filtered out, and the rest sort by name ascending; the
		// projection holds only _ID and NAME, so the adapter can read only those columns.
		return new CursorLoader(context, MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, projection, where.toString(), null, MediaStore.Audio.Playlists.NAME + " ASC");
	}
}
