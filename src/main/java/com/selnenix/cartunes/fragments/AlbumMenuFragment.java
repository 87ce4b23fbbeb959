/*
 * Shows a popup menu of actions for one album and carries them out on the album's track ids, which
 * are fetched from AlbumArtUrls on every action. showAlbumMenu adds the fragment without a view to
 * the host activity, and onAttach then keeps the activity's ServiceController for play and
 * enqueue. Adding to a new playlist takes two steps. First, pickPlaylistForAlbum stores the album
 * in pendingAlbumId and opens a name dialog with this fragment as target. Then onActivityResult
 * adds that album's tracks to the playlist whose id ends the returned URI.
 */
package com.selnenix.cartunes.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import com.selnenix.cartunes.AlbumArtUrls;
import com.selnenix.cartunes.engine.ServiceController;
import com.selnenix.cartunes.engine.ServiceController.ControllerProvider;
import com.selnenix.cartunes.free.R;

public class AlbumMenuFragment extends Fragment {

	private ServiceController controller;
	private Activity activity;
	private Context context;
	/**
	 * Holds the album between pickPlaylistForAlbum and the dialog result handled in
	 * onActivityResult.
	 */
	private long pendingAlbumId;
	
	public AlbumMenuFragment() {
		// Required empty public constructor
	}

	
	/**
	 * Adds the fragment with no view and no back-stack entry; commit is asynchronous, so onAttach,
	 * and with it controller and context, runs only after the transaction executes.
	 */
	public static AlbumMenuFragment showAlbumMenu(AppCompatActivity activity) {
		AlbumMenuFragment menu = new AlbumMenuFragment();
		menu.setRetainInstance(false);
		
		FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
		transaction.add(menu, "AlbumMenuFragment");
		transaction.disallowAddToBackStack();
		transaction.commit();
		return menu;
	}
	
	// keeps the hosting activity and its player controller
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host must implement ControllerProvider, or the cast throws ClassCastException.
		activity = (Activity) context;
		controller = ((ControllerProvider) activity).getController();
		this.context = context;
	}
	
	
	public void openPopupMenu(View view, final String albumName, final long albumId) {
		
		PopupMenu popup = new PopupMenu(getActivity(), view);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.library_album_menu, popup.getMenu());
		
		// The listener handles the item and then returns false, leaving the click unconsumed.
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				handleMenuItem(item, albumName, albumId);
				return false;
			}
		});
		
		// add to playlists
		MenuItem item = popup.getMenu().findItem(R.id.action_add_to_playlist);
		// The submenu is filled each time the popup opens, so it lists the playlists as they are
		// at that moment.
		SubMenu playlistSubMenu = item.getSubMenu();
		AlbumArtUrls.populatePlaylistMenu(context, playlistSubMenu);
		
		popup.show();
	}
	
	/**
	 * Items 4 and 3 are matched by plain numbers rather than resource ids: 4 opens the
	 * new-playlist dialog, and 3 adds to the playlist carried in the item's intent. Any other id
	 * does nothing.
	 */
	public void handleMenuItem(final MenuItem item, final String albumName, final long albumId) {
		
		if (item.getItemId() == R.id.action_play) {
			playAlbum(albumId);
		} else if (item.getItemId() == R.id.action_add_to_queue) {
			addAlbumToQueue(albumId);
		} else if (item.getItemId() == 4){
			pickPlaylistForAlbum(albumId);
		}  else if (item.getItemId() == 3) {
			addToPlaylist(item, albumId);
		} else if (item.getItemId() == R.id.action_delete_item) {
			confirmDelete(albumId, albumName);
		}
	}
	
	public void playAlbum(long albumId) {
		// Tracks are looked up again on each call, so the list matches the library at that moment.
		long[] list = AlbumArtUrls.getTracksForAlbum(context, albumId);
		controller.playList(context, list, -1);
	}
	
	public void addAlbumToQueue(long albumId) {
		long[] list = AlbumArtUrls.getTracksForAlbum(context, albumId);
		controller.enqueue(context, list);
	}
	
	public void pickPlaylistForAlbum(long albumId) {
		pendingAlbumId = albumId;
		// Request code 4 must match the case in onActivityResult(int, int, Intent) that adds the album's tracks.
		PlaylistNameDialog.showCreateDialog(getFragmentManager(), this, 4);
	}
	
	public void addToPlaylist(MenuItem item, long albumId) {
		long[] trackIds = AlbumArtUrls.getTracksForAlbum(context, albumId);
		// Reads the target playlist from the "playlist" extra of the item's intent; if the extra
		// is absent, the id is 0.
		long playlistId = item.getIntent().getLongExtra("playlist", 0);
		AlbumArtUrls.addToPlaylist(context, trackIds, playlistId);
	}
	
	public void confirmDelete(long albumId, String albumName) {
		long[] items = AlbumArtUrls.getTracksForAlbum(context, albumId);
		// The album name fills the message's format argument, and the dialog receives every track
		// id of the album.
		String message = context.getString(R.string.delete_album_desc, albumName);
		DeleteItemsDialogFragment.showDeleteDialog(this, message, items);
	}
	

	// handles the playlist chosen in the dialog opened by pickPlaylistForAlbum
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		
			case 4:
				if (resultCode == Activity.RESULT_OK) {
					// Any result other than RESULT_OK, or a null URI, adds nothing.
					Uri uri = intent.getData();
					if (uri != null) {
						// Tracks are fetched when the result arrives, using the album stored by
						// pickPlaylistForAlbum.
						long[] trackIds = AlbumArtUrls.getTracksForAlbum(context, pendingAlbumId);
						// The playlist id is the numeric last path segment, e.g. a URI ending in
						// /12 gives 12; a non-numeric segment makes parseLong throw
						// NumberFormatException.
						long playlistId = Long.parseLong(uri.getLastPathSegment());
						AlbumArtUrls.addToPlaylist(context, trackIds, playlistId);
					}
				}
				break;
		}
	}
}
