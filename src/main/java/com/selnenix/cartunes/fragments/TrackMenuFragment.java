/*
 * Shows a popup menu of actions for one track and carries them out, using the host's
 * ServiceController for playback and AlbumArtUrls and MediaStore for playlists. showTrackMenu adds
 * the fragment without a view. onCreate then reads the playlist id and whether the list is the
 * now-playing queue, and openPopupMenu uses these to hide items. Adding to a new playlist takes
 * two steps: pickPlaylistForTrack stores pendingTrackId and opens a name dialog targeting this
 * fragment, and onActivityResult adds that track to the playlist whose id ends the returned URI.
 */
package com.selnenix.cartunes.fragments;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import com.selnenix.cartunes.AlbumArtUrls;
import com.selnenix.cartunes.activities.MediaLibraryActivity.TrackListType;
import com.selnenix.cartunes.adapters.AbstractCursorAdapter;
import com.selnenix.cartunes.engine.ServiceController;
import com.selnenix.cartunes.engine.ServiceController.ControllerProvider;
import com.selnenix.cartunes.free.R;

public class TrackMenuFragment extends Fragment {

	private ServiceController controller;
	private Activity activity;
	private Context context;
	/**
	 * True only when the arguments give the NowPlaying track list type; it hides "add to queue".
	 */
	private boolean nowPlayingList = false;
	/**
	 * The playlist being shown, or -1 when the list is not a playlist; removeFromPlaylist builds
	 * its members URI from this value.
	 */
	private long playlistId = -1;
	/**
	 * Holds the track between pickPlaylistForTrack and the dialog result handled in
	 * onActivityResult.
	 */
	private long pendingTrackId = -1;
	
	public TrackMenuFragment() {
		// Required empty public constructor
	}

	
	/**
	 * The caller's Bundle becomes the arguments, from which onCreate reads "mPlaylistId" and
	 * "track_list_type"; commit is asynchronous, so onCreate and onAttach run later.
	 */
	public static TrackMenuFragment showTrackMenu(AppCompatActivity activity, Bundle args) {
		TrackMenuFragment menu = new TrackMenuFragment();
		menu.setRetainInstance(false);
		menu.setArguments(args);
		
		FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
		transaction.add(menu, "TrackMenuFragment");
		transaction.disallowAddToBackStack();
		transaction.commit();
		return menu;
	}
	
	// reads the playlist id and the track list type from the arguments
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle args = getArguments();
		if (args != null) {
			// Missing keys keep the defaults: playlist id -1, and an absent or non-NowPlaying type
			// leaves nowPlayingList false.
			playlistId = args.getLong("mPlaylistId", -1);
			TrackListType type = (TrackListType) args.getSerializable("track_list_type");
			if (TrackListType.NowPlaying == type) {
				nowPlayingList = true;
			}
		}
	}
	
	// keeps the hosting activity and its player controller
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		activity = (Activity) context;
		controller = ((ControllerProvider) activity).getController();
		this.context = context;
	}
	
	
	public void openPopupMenu(View view, final String trackName, final long trackId, final long playlistEntryId) {
		
		PopupMenu popup = new PopupMenu(getActivity(), view);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.library_track_menu, popup.getMenu());
		
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				handleMenuItem(item, trackName, trackId, playlistEntryId);
				return false;
			}
		});
		
		// add to playlists
		MenuItem item = popup.getMenu().findItem(R.id.action_add_to_playlist);
		SubMenu playlistSubMenu = item.getSubMenu();
		AlbumArtUrls.populatePlaylistMenu(this.context, playlistSubMenu);
		
		// Only a non-negative playlist id keeps "remove from playlist" visible, e.g. 0 shows it
		// and -1 hides it.
		if (playlistId < 0) {
			item = popup.getMenu().findItem(R.id.action_remove_from_playlist);
			item.setVisible(false);
		}
		
		if (nowPlayingList) {
			// now playing list, don't allow "add to queue" menu to be visible
			item = popup.getMenu().findItem(R.id.action_add_to_queue);
			item.setVisible(false);
		}
		
		popup.show();
	}
	
	/**
	 * Items 4 and 3 are matched by plain numbers rather than resource ids: 4 opens the
	 * new-playlist dialog, and 3 adds to the playlist in the item's intent. Other ids do nothing.
	 */
	public void handleMenuItem(final MenuItem item, final String trackName, final long trackId, final long playlistEntryId) {
		
		if (item.getItemId() == R.id.action_add_to_queue) {
			addToQueue(trackId);
			
		} else if (item.getItemId() == R.id.action_remove_from_playlist) {
			removeFromPlaylist(playlistEntryId);
		
		} else if (item.getItemId() == R.id.action_set_ringtone) {
			setAsRingtone(trackId);
			
		} else if (item.getItemId() == R.id.action_delete_item) {
			confirmDelete(trackId, trackName);
		}
		
		else if (item.getItemId() == 4) {
			pickPlaylistForTrack(trackId);
		}
		else if (item.getItemId() == 3) {
			addToPlaylist(item, trackId);
		}
	}
	
	public void playFromCursor(AbstractCursorAdapter<?> cursorAdapter, int index) {
		// Plays only when the adapter holds an open cursor; a null adapter, a null cursor or a
		// closed cursor does nothing.
		if (cursorAdapter != null
				&& cursorAdapter.getCursor() != null
				&& cursorAdapter.getCursor().isClosed() == false) {
			controller.playCursor(context, cursorAdapter.getCursor(), index);
		}
	}
	
	public void playPosition(int position) {
		controller.playQueuePosition(position);
	}
	
	public void addToQueue(long trackId) {
		long[] list = new long[] { trackId };
		controller.enqueue(context, list);
	}
	
	public void playTrack(long trackId) {
		long[] list = new long[] { trackId };
		// Starts at index 0 of a one-element list, which is this track.
		controller.playList(context, list, 0);
	}
	
	public void setAsRingtone(long trackId) {
		AlbumArtUrls.setRingtone(getActivity(), trackId);
	}
	
	public void pickPlaylistForTrack(long trackId) {
		pendingTrackId = trackId;
		// Request code 4 must match the case in onActivityResult(int, int, Intent) that adds pendingTrackId.
		PlaylistNameDialog.showCreateDialog(getFragmentManager(), this, 4);
	}
	
	public void addToPlaylist(MenuItem item, long trackId) {
		long[] trackIds = new long[] { trackId };
		// The target playlist comes from the item intent's "playlist" extra; without it the id is
		// 0.
		long playlistId = item.getIntent().getLongExtra("playlist", 0);
		AlbumArtUrls.addToPlaylist(context, trackIds, playlistId);
	}
	
	public void removeFromPlaylist(long playlistEntryId) {
		// Removal uses the playlist entry id, not the track id, appended to the members URI of the
		// playlist in the playlistId field.
		Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
		getActivity().getContentResolver().delete(ContentUris.withAppendedId(uri, playlistEntryId), null, null);
	}
	
	public void confirmDelete(long trackId, String trackName) {
		long[] items = new long[] { trackId };
		// The track name fills the message, and the confirmation dialog receives just this one
		// track id.
		String message = context.getString(R.string.delete_song_desc, trackName);
		DeleteItemsDialogFragment.showDeleteDialog(this, message, items);
	}


	// handles the playlist chosen in the dialog opened by pickPlaylistForTrack
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		
			case 4:
				if (resultCode == Activity.RESULT_OK) {
					Uri uri = intent.getData();
					if (uri != null) {
						// Adds the track stored by pickPlaylistForTrack.
						long[] trackIds = new long[] { pendingTrackId };
						// This local playlistId shadows the field; the new playlist's id is the
						// numeric last URI segment, and a non-numeric segment makes parseLong
						// throw NumberFormatException.
						long playlistId = Long.parseLong(uri.getLastPathSegment());
						AlbumArtUrls.addToPlaylist(context, trackIds, playlistId);
					}
				}
				break;
		}
	}

}
