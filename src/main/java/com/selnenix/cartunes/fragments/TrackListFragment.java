/*
 * Shows the tracks of one media-library list in a RecyclerView, loaded by a CursorLoader whose
 * URI, selection and sort order onCreateLoader picks from the list type in the arguments.
 * createAdapter builds the queue adapter for NowPlaying and the plain track adapter otherwise. For
 * NowPlaying, onCreateView also attaches an ItemTouchHelper so rows can be dragged to reorder and
 * swiped away. Between onStart and onStop the fragment listens for play state events: a queue
 * change reloads the queue unless a drag is under way, and other events redraw the rows.
 */
package com.selnenix.cartunes.fragments;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Media;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selnenix.cartunes.activities.MediaLibraryActivity.TrackListType;
import com.selnenix.cartunes.adapters.AbstractCursorAdapter;
import com.selnenix.cartunes.adapters.NowPlayingAdapter;
import com.selnenix.cartunes.adapters.TrackListAdapter;
import com.selnenix.cartunes.engine.ClientTracker;
import com.selnenix.cartunes.engine.PlayState;
import com.selnenix.cartunes.engine.PlaybackListener;
import com.selnenix.cartunes.engine.ServiceController.ControllerProvider;

/**
 * The tracks of one list ("track_list_type", with "id" for an album, artist, playlist or genre),
 * or the queue, whose rows can be dragged to move and swiped away to remove.
 */
public class TrackListFragment extends MediaListFragment implements PlaybackListener {

	/**
	 * Columns common to every query; playlist and genre queries add the member's audio id after
	 * them.
	 */
	private static final String[] PROJECTION = {Media._ID, Media.TITLE, Media.ARTIST, Media.ALBUM,
		Media.ALBUM_ID, Media.DURATION, Media.TRACK};
	/**
	 * True while ItemTouchHelper is in drag mode; onPlayStateChanged reads it to skip reloads
	 * caused by the drag's own queue moves.
	 */
	private boolean dragging;

	/** embedded: shown inside another screen (MainActivity's side panel) rather than its own. */
	public static TrackListFragment newInstance(boolean embedded, Bundle args) {
		TrackListFragment fragment = new TrackListFragment();
		fragment.setArguments(args);
		return fragment;
	}

	TrackListType getType() {
		// Every type-dependent method goes through here, so the arguments must carry
		// "track_list_type" before the view or loader is created.
		return (TrackListType) getArguments().getSerializable("track_list_type");
	}

	@Override
	public boolean isListMode() {
		return true;
	}

	@Override
	public int getLibraryType() {
		// The library type is the enum's ordinal, so reordering the TrackListType constants
		// changes these numbers.
		return getType().ordinal();
	}

	@Override
	public AbstractCursorAdapter<?> createAdapter() {
		AppCompatActivity activity = (AppCompatActivity) getActivity();
		// The track menu is obtained with the fragment's own arguments and handed to whichever
		// adapter is built. The activity must implement ControllerProvider, or the casts throw
		// ClassCastException.
		TrackMenuFragment menu = TrackMenuFragment.showTrackMenu(activity, getArguments());
		if (getType() == TrackListType.NowPlaying) {
			return new NowPlayingAdapter(context, ((ControllerProvider) activity).getController(), menu);
		}
		return new TrackListAdapter(context, (ControllerProvider) activity, menu, getType());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		if (getType() == TrackListType.NowPlaying) {
			// Up and down are the drag directions; left and right are the swipe directions.
			new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN,
					ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
				// The adapter moves the queued item from the dragged row's position to the target
				// row's position. Returning true tells ItemTouchHelper the move was applied, so
				// the drag goes on from there.
				@Override
				public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
					((NowPlayingAdapter) adapter).moveItem(from.getAdapterPosition(), to.getAdapterPosition());
					return true;
				}

				@Override
				public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
					// When removeItem refuses, the swiped row is rebound so it slides back into
					// place instead of staying off screen.
					if (!((NowPlayingAdapter) adapter).removeItem(holder.getAdapterPosition())) {
						adapter.notifyItemChanged(holder.getAdapterPosition());
					}
				}

				@Override
				public void onSelectedChanged(RecyclerView.ViewHolder holder, int actionState) {
					super.onSelectedChanged(holder, actionState);
					// Any other state, including idle after a drop, clears the flag, so later
					// queue changes reload again.
					dragging = actionState == ItemTouchHelper.ACTION_STATE_DRAG;
				}
			}).attachToRecyclerView(recyclerView);
		}
		return view;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		// Bundle.getLong gives 0 when "id" is missing; the string form is used as the selection
		// argument.
		String id = "" + args.getLong("id");
		// Album, artist and recently added queries keep only music rows; the podcast, playlist,
		// genre and queue cases replace this selection.
		String music = Media.IS_MUSIC + "=1";
		Uri uri = Media.EXTERNAL_CONTENT_URI;
		String[] projection = PROJECTION;
		String where = music, sort = Media.DEFAULT_SORT_ORDER;
		String[] whereArgs = null;
		switch (getType()) {
			case Album:
				where = Media.ALBUM_ID + "=? AND " + music;
				// Album tracks are ordered by track number.
				whereArgs = new String[] {id};
				sort = Media.TRACK;
				break;
			case Artist:
				where = Media.ARTIST_ID + "=? AND " + music;
				whereArgs = new String[] {id};
				// Artist tracks are grouped by album and ordered by track number within each.
				sort = Media.ALBUM_KEY + "," + Media.TRACK;
				break;
			case Playlist:
			case Genre:
				// Member rows: _id is the playlist entry, audio_id the track.
				uri = getType() == TrackListType.Playlist ? MediaStore.Audio.Playlists.Members.getContentUri("external", args.getLong("id"))
					: MediaStore.Audio.Genres.Members.getContentUri("external", args.getLong("id"));
				projection = new String[PROJECTION.length + 1];
				System.arraycopy(PROJECTION, 0, projection, 0, PROJECTION.length);
				// Appended after the shared columns so their indexes stay the same for every list
				// type.
				projection[PROJECTION.length] = MediaStore.Audio.Playlists.Members.AUDIO_ID;
				where = null;
				// Members URIs already limit the rows to one playlist or genre, so the selection
				// is dropped. Playlists keep their play order and genres the default media sort.
				sort = getType() == TrackListType.Playlist ? MediaStore.Audio.Playlists.Members.PLAY_ORDER : sort;
				break;
			case RecentlyAdded:
				// The URI caps the result at 100 rows, newest first by date added.
				uri = uri.buildUpon().appendQueryParameter("limit", "100").build();
				sort = Media.DATE_ADDED + " DESC";
				break;
			case Podcasts:
				where = Media.IS_PODCAST + "=1";
				break;
			case NowPlaying:
				// NowPlayingAdapter finds each queued id in this cursor by binary search.
				where = null;
				sort = Media._ID;
				break;
		}
		return new CursorLoader(context, uri, projection, where, whereArgs, sort);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registered from onStart to onStop, so events arrive only while the fragment is started.
		ClientTracker.addListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		ClientTracker.removeListener(this);
	}

	@Override
	public void onPlayStateChanged(PlayState.PlayStateEvent event) {
		// For lists other than the queue, a queue change falls to the else branch and only
		// redraws.
		if (event == PlayState.PlayStateEvent.QUEUE_CHANGED && getType() == TrackListType.NowPlaying) {
			// A drag has already moved the row itself.
			if (!dragging) {
				reloadData();
			}
		} else if (adapter != null) {
			// The play indicator follows the playing track and the play state.
			adapter.notifyDataSetChanged();
		}
	}
}
