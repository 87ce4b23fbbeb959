/*
 * Adds a fragment with no view to an activity so it can add "clear queue" and "add to playlist"
 * entries to the options menu for the playback queue. The host activity must implement
 * ServiceController.ControllerProvider: onAttach takes the controller from it, and every action
 * uses that controller to clear the queue or read its ids. Each time the menu opens, the playlist
 * submenu is emptied and refilled. The queue is added to an existing playlist picked from the
 * submenu, or to a new one created in a dialog whose result comes back through onActivityResult.
 */
package com.selnenix.cartunes.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;

import com.selnenix.cartunes.AlbumArtUrls;
import com.selnenix.cartunes.engine.ServiceController;
import com.selnenix.cartunes.free.R;

public class NowPlayingMenuFragment extends Fragment {

	private Context context;
	private ServiceController controller;

	public static NowPlayingMenuFragment show(AppCompatActivity activity) {
		// The fragment is added without a back-stack entry, and commit is asynchronous, so the
		// menu entries appear only after the transaction runs.
		NowPlayingMenuFragment menuProxy = new NowPlayingMenuFragment();
		menuProxy.setRetainInstance(false);
		FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
		fragmentTransaction.add(menuProxy, "NowPlayingMenuFragment");
		fragmentTransaction.disallowAddToBackStack();
		fragmentTransaction.commit();
		return menuProxy;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.add(Menu.NONE, R.id.action_clear_queue, Menu.NONE, R.string.clear_queue);
		menu.addSubMenu(Menu.NONE, R.id.action_add_to_playlist, Menu.NONE, R.string.add_to_playlist);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The playlists are listed as they are when the menu opens.
		SubMenu playlists = menu.findItem(R.id.action_add_to_playlist).getSubMenu();
		// The submenu is cleared first so that refilling it on each opening does not pile up
		// duplicate entries.
		playlists.clear();
		AlbumArtUrls.populatePlaylistMenu(context, playlists);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Throws ClassCastException if the host activity does not implement ControllerProvider.
		controller = ((ServiceController.ControllerProvider) context).getController();
		this.context = context;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_clear_queue) {
			clearQueue();
		} else if (item.getItemId() == Menu.NONE + 4) {
			// The same value serves as the item id and the dialog's request code, which is how
			// onActivityResult recognises the result.
			PlaylistNameDialog.showCreateDialog(getFragmentManager(), this, Menu.NONE + 4);
		} else if (item.getItemId() == Menu.NONE + 3) {
			addToPlaylist(item);
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	void clearQueue() {
		controller.clearQueue(true);
	}

	public void addToPlaylist(MenuItem item) {
		long[] queue = controller.getQueueIds();
		// A missing "playlist" extra yields 0 as the playlist id.
		long id = item.getIntent().getLongExtra("playlist", 0);
		AlbumArtUrls.addToPlaylist(context, queue, id);
	}

	// *******************************************
	// Add the queue to a newly created playlist
	// *******************************************
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case Menu.NONE + 4:
				if (resultCode == Activity.RESULT_OK) {
					Uri uri = intent.getData();
					if (uri != null) {
						long[] queue = controller.getQueueIds();
						// The new playlist's id is taken from the last path segment of the
						// returned URI; Long.parseLong throws if that segment is not a number.
						AlbumArtUrls.addToPlaylist(context, queue, Long.parseLong(uri.getLastPathSegment()));
					}
				}
				break;
		}
	}

}
