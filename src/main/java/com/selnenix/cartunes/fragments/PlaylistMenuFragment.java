/*
 * Shows a popup menu for one playlist and runs the chosen action: play, queue, delete or rename.
 * The fragment has no view; newInstance adds it by tag, and onAttach takes the service controller
 * from the host. showPlaylistMenu inflates the menu, drops items that do not fit the list, and
 * sends each click to onPlaylistMenuItem, which calls the matching action method. Recently added
 * and podcast lists go through their own service calls or id queries, while any other list type
 * uses the playlist id.
 */
package com.selnenix.cartunes.fragments;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;

import com.selnenix.cartunes.AlbumArtUrls;
import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.activities.MediaLibraryActivity.TrackListType;
import com.selnenix.cartunes.engine.ServiceController;
import com.selnenix.cartunes.engine.ServiceController.ControllerProvider;
import com.selnenix.cartunes.free.R;

/**
 * This class handles displaying the popup playlist menu and acting on the chosen item.
 */
public class PlaylistMenuFragment extends android.support.v4.app.Fragment
{
	private Context context;
	private ServiceController playbackService;

    /**
     * Create an instance of the fragment and show it.
     * The fragment is added with the tag "PlaylistMenuFragment".
     * @param activity The activity to which the fragment should be added.
     * @return The fragment that was added.
     */
    public static PlaylistMenuFragment newInstance(android.support.v7.app.AppCompatActivity activity)
    {
        PlaylistMenuFragment fragment = new PlaylistMenuFragment();
        fragment.setRetainInstance(false);
        android.support.v4.app.FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        ft.add(fragment, "PlaylistMenuFragment");
        // commit() only schedules the add, so onAttach runs later, after this method has returned
        // the fragment.
        ft.disallowAddToBackStack();
        ft.commit();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement ControllerProvider or this cast throws ClassCastException; every
        // play and queue action later goes through this controller.
        playbackService = (((ControllerProvider) context).getController());
        this.context = context;
    }

    public void showPlaylistMenu(
            View anchorView,
            final TrackListType listType,
            final String name,
            final long playlistId)
    {
        PopupMenu menu = new PopupMenu(getActivity(), anchorView);
        menu.getMenuInflater().inflate(R.menu.library_playlist_menu, menu.getMenu());

        // remove disabled items
        if ((playlistId < 0) || (listType == TrackListType.RecentlyAdded) || (listType == TrackListType.Podcasts)) {
            // Delete and rename work on a stored playlist id, so they are removed when the id is
            // negative and for the recently added and podcast lists, which the action methods
            // handle without the id.
            menu.getMenu().removeItem(R.id.action_delete_item);
            menu.getMenu().removeItem(R.id.action_rename);
        }
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                onPlaylistMenuItem(item, listType, name, playlistId);
                // Returning false reports the click as not consumed, although the action has
                // already run.
                return false;
            }
        });
        menu.show();
    }

    /**
     * An item id that matches none of the four actions does nothing.
     */
    public void onPlaylistMenuItem(MenuItem item, TrackListType listType, String name, long playlistId) {
        if (item.getItemId() == R.id.action_play) {
            playPlaylist(listType, playlistId);
        }
        else if (item.getItemId() == R.id.action_add_to_queue) {
            queuePlaylist(listType, playlistId);
        }
        else if (item.getItemId() == R.id.action_delete_item) {
            deletePlaylist(playlistId);
        }
        else if (item.getItemId() == R.id.action_rename) {
            PlaylistNameDialog.showRenameDialog(getFragmentManager(), playlistId);
        }
    }

    /**
     * Play a playlist.
     * @param listType Used to determine which playlist to use.
     */
    public void playPlaylist(TrackListType listType, long playlistId) {
        if (listType == TrackListType.RecentlyAdded) {
            playbackService.playRecentlyAdded(context);
        }
        else if (listType == TrackListType.Podcasts) {
            playbackService.playPodcasts(context);
        }
        else {
            playbackService.playPlaylist(context, playlistId);
        }
    }

    /**
     * Add a playlist to the queue.
     * @param listType Used to determine which playlist to use.
     */
    public void queuePlaylist(TrackListType listType, long playlistId) {
        // Each branch fills the id array from a different source, and all of them hand it to the
        // service in one enqueue call.
        long [] list;
        if (listType == TrackListType.RecentlyAdded) {
        	list = AlbumArtUrls.getRecentlyAddedTrackIds(context, 100);
        }
        else if (listType == TrackListType.Podcasts) {
        	list = AlbumArtUrls.getPodcastTrackIds(context, -1);
        }
        else {
        	list = AlbumArtUrls.getPlaylistTrackIds(context, playlistId, 0);
        }
        playbackService.enqueue(context, list);
    }

    public void deletePlaylist(long playlistId) {
        // The row URI is the external playlists URI with the id appended; for id 7 the path ends
        // in /7.
        Uri playlistUri = ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlistId);
        ContentResolver resolver = getActivity().getContentResolver();
        resolver.delete(playlistUri, null, null);
        // The toast is shown whatever row count delete returns.
        CarTunesApp.showToast(context, R.string.playlist_deleted_message);
    }
}
