/*
 * Provides a fragment with no view that shows a popup menu of actions for one artist and applies
 * each action to all of that artist's track ids. show() adds it by tag with no back-stack entry.
 * onAttach must run before any action, because it stores the host activity as the context and gets
 * the playback controller from it as a ControllerProvider. showArtistMenu inflates the menu, fills
 * its playlist submenu and sends clicks to onMenuItemSelected, which dispatches to the play,
 * queue, playlist or delete helpers. A new playlist is chosen through a dialog whose result comes
 * back in onActivityResult, together with the artist id saved in pendingArtistId.
 */
package com.selnenix.cartunes.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import com.selnenix.cartunes.AlbumArtUrls;
import com.selnenix.cartunes.engine.ServiceController;
import com.selnenix.cartunes.engine.ServiceController.ControllerProvider;
import com.selnenix.cartunes.free.R;

public class ArtistMenuFragment extends android.support.v4.app.Fragment
{
	private Activity activity;
	private ServiceController playbackService;
	private Context context;

	public static ArtistMenuFragment show(android.support.v7.app.AppCompatActivity parent) {
		ArtistMenuFragment invisibleFragment = new ArtistMenuFragment();

		invisibleFragment.setRetainInstance(false);

		android.support.v4.app.FragmentTransaction fragmentTransaction = parent.getSupportFragmentManager().beginTransaction();
		fragmentTransaction.add(invisibleFragment, "ArtistMenuFragment");
		fragmentTransaction.disallowAddToBackStack();
		fragmentTransaction.commit();
		return invisibleFragment;
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		this.activity = (Activity)activity;
		// The cast throws ClassCastException if the host activity does not implement
		// ControllerProvider.
		this.playbackService = ((ControllerProvider)this.activity).getController();
		this.context = activity;
	}

	public void showArtistMenu(View anchor, final String artistName, final long artistId) {
		// Creating the popup menu
		final PopupMenu popupMenu = new PopupMenu(getActivity(), anchor);

		// Adding context menu appearance and actions
		MenuInflater menuInflater = popupMenu.getMenuInflater();
		menuInflater.inflate(R.menu.library_artist_menu, popupMenu.getMenu());
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				onMenuItemSelected(item, artistName, artistId);
				// Returning false reports the click as not consumed, but the action has already
				// run in onMenuItemSelected.
				return false;
			}
		});

		// Create submenu for playlists
		Menu pm = popupMenu.getMenu();
		MenuItem add = pm.findItem(R.id.action_add_to_playlist);
		SubMenu sub = add.getSubMenu();
		AlbumArtUrls.populatePlaylistMenu(context, sub);

		// Showing the popup menu
		popupMenu.show();
	}

	public void onMenuItemSelected(MenuItem item, String name, long id) {
		// Based on the selection appropriate action is taken
		if (item.getItemId() == R.id.action_play) {
			playArtist(id);
		}
		else if (item.getItemId() == R.id.action_add_to_queue) {
			addArtistToQueue(id);
		}
		else if (item.getItemId() == 4) {
			choosePlaylist(id);
		}
		else if (item.getItemId() == 3) {
			addToPlaylist(item, id);
		}
		else if (item.getItemId() == R.id.action_delete_item) {
			confirmDelete(id, name);
		}
	}

	public void playArtist(long artistId) {
		long[] artistList = AlbumArtUrls.getTracksForArtist(context, artistId);
		playbackService.playList(context, artistList, -1 /* position */ );
	}

	public void addArtistToQueue(long artistId) {
		long[] artistList = AlbumArtUrls.getTracksForArtist(context, artistId);
		playbackService.enqueue(context, artistList);
	}

	/**
	 * Holds the artist between choosePlaylist and onActivityResult, because the dialog result
	 * carries only the playlist URI.
	 */
	private long pendingArtistId;

	public void choosePlaylist(long artistId) {
		pendingArtistId = artistId;
		// Request code 4 must match the case in onActivityResult, or the new playlist never
		// receives the tracks.
		PlaylistNameDialog.showCreateDialog(getFragmentManager(), this, 4);
	}

	public void addToPlaylist(MenuItem item, long artistId) {
		long[] artistList = AlbumArtUrls.getTracksForArtist(context, artistId);

		// The playlist id is carried in the Intent attached to the menu item
		long playlistId = item.getIntent().getLongExtra("playlist", 0L);
		AlbumArtUrls.addToPlaylist(context, artistList, playlistId);
	}

	public void confirmDelete(long artistId, String artistName) {
		long[] artistList = AlbumArtUrls.getTracksForArtist(context, artistId);
		// The dialog gets the artist's track ids rather than the artist id, along with a message
		// that names the artist.
		DeleteItemsDialogFragment.showDeleteDialog(
				this,
				context.getString(R.string.delete_artist_desc, artistName),
				artistList);
	}

	/**
	 * Receiving the Intent result
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		switch (requestCode) {
			case 4:
				// A cancelled dialog, or one that returns no data URI, adds nothing.
				if (resultCode == Activity.RESULT_OK) {
					Uri uri = resultIntent.getData();
					if (uri != null) {
						// The tracks are looked up only when the result arrives, so they reflect
						// the artist's tracks at that moment.
						long artistList[] = AlbumArtUrls.getTracksForArtist(context, pendingArtistId);
						// The playlist id is the last path segment of the returned URI. For
						// example, a URI ending in /57 gives 57. A segment that is not numeric
						// makes parseLong throw NumberFormatException.
						long playListId = Long.parseLong(uri.getLastPathSegment());
						AlbumArtUrls.addToPlaylist(context, artistList, playListId);
					}
				}
				break;
			default:
				break;
		}
	}

}
