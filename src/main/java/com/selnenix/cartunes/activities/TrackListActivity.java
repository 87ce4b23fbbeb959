package com.selnenix.cartunes.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.selnenix.cartunes.activities.MediaLibraryActivity.TrackListType;
import com.selnenix.cartunes.fragments.NowPlayingMenuFragment;
import com.selnenix.cartunes.fragments.TrackListFragment;
import com.selnenix.cartunes.free.R;

/**
 * The tracks of an artist, album, playlist, genre, recently added, or the queue. The extras
 * ("track_list_type", "title", "id", and "mPlaylistId" for playlists) are the list fragment's
 * arguments.
 */
public class TrackListActivity extends GenericActivity {

	public static void launchNowPlaying(Activity activity) {
		launch(activity, TrackListType.NowPlaying, activity.getString(R.string.nowplaying_title), -1);
	}

	public static void launchArtist(Context context, String artist, long artistId) {
		launch(context, TrackListType.Artist, artist, artistId);
	}

	public static void launchAlbum(Context context, String artist, String album, long albumId) {
		launch(context, TrackListType.Album, album, albumId);
	}

	public static void launchRecentlyAdded(Context context) {
		launch(context, TrackListType.RecentlyAdded, context.getString(R.string.recentlyadded), -1);
	}

	public static void launchList(Context context, TrackListType type, String title, long id) {
		launch(context, type, title, id);
	}

	private static void launch(Context context, TrackListType type, String title, long id) {
		Intent intent = new Intent(context, TrackListActivity.class)
			.putExtra("track_list_type", type).putExtra("title", title).putExtra("id", id);
		if (type == TrackListType.Playlist) {
			// TrackMenuFragment offers "Remove from playlist" only with this id.
			intent.putExtra("mPlaylistId", id);
		}
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	@Override
	Fragment createContentFragment() {
		return TrackListFragment.newInstance(false, getIntent().getExtras());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra("title"));
		// A recreated activity gets the menu fragment back from the fragment manager.
		if (savedInstanceState == null && getIntent().getSerializableExtra("track_list_type") == TrackListType.NowPlaying) {
			NowPlayingMenuFragment.show(this);
		}
	}
}
