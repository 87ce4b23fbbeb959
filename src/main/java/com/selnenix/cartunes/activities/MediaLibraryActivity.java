package com.selnenix.cartunes.activities;

import android.support.v4.app.Fragment;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.fragments.MediaLibraryFragment;
import com.selnenix.cartunes.fragments.PermissionDeniedFragment;

public class MediaLibraryActivity extends GenericActivity {

	public static enum TrackListType {
		Track, Album, Artist, Genre, Playlist, RecentlyAdded, Podcasts, NowPlaying;

		/**
		 * True only for Genre, Playlist, RecentlyAdded and Podcasts.
		 */
		public boolean isExtended() {
			return(Track != this && Album != this && Artist != this && NowPlaying != this);
		}
	}

	@Override
	Fragment createContentFragment() {
		// The permission is checked once, when the content fragment is created.
		return CarTunesApp.checkStoragePermission(this) ?
			new MediaLibraryFragment() : new PermissionDeniedFragment();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		CarTunesApp.onPermissionResult(this, requestCode, grantResults);
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
