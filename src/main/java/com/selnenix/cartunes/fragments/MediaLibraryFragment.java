/*
 * Hosts the media library as a five-tab pager (artists, albums, tracks, playlists, genres) and
 * lets the user switch the non-track tabs between a grid and a list layout. onCreate reads the
 * layout from the "media_view" preference. The options menu toggles it, saves it back and calls
 * setupPages, so the adapter rebuilds every page with the new mode. While the fragment is resumed,
 * a broadcast receiver listens for media scanner and unmount events and refreshes the base class's
 * message, which is shown while the scanner runs. Pausing unregisters the receiver and clears and
 * flushes the album art cache.
 */
package com.selnenix.cartunes.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.AlbumArtUrls;
import com.selnenix.cartunes.activities.MediaLibraryActivity;
import com.selnenix.cartunes.activities.SearchActivity;
import com.selnenix.cartunes.albumart.AlbumArtCache;
import com.selnenix.cartunes.free.R;

import java.util.Locale;

public class MediaLibraryFragment extends ViewPagerFragment {

	/**
	 * The two literals differ, so this constant is true; if it were false, the toggles would stay
	 * hidden and list mode would be forced.
	 */
	private static final boolean isFeatureEnabled = !"castPlayer".equals("carFree");

	/**
	 * 0 is grid and 1 is list, as the toggle handlers set them; each page fragment receives
	 * viewMode == 1 as its list flag.
	 */
	int viewMode = isFeatureEnabled ? 0 : 1;

	/**
	 * Runs only between onResume and onPause, because it is registered and unregistered there.
	 */
	private BroadcastReceiver mediaScanReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			updateMessage();
		}
	};

	@Override
	String getPrefKey() {
		return "activetab";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Initialised with the application context before any page is created.
		AlbumArtCache.init(getContext().getApplicationContext());
		if (!isFeatureEnabled) {
			viewMode = 1;
		} else {
			// Any stored value other than 1, such as a stale 5, falls back to 0 (grid), so
			// viewMode is always 0 or 1.
			viewMode = CarTunesApp.getPrefInt(getContext(), "media_view", 0);
			if (viewMode != 1) {
				viewMode = 0;
			}
		}

		setHasOptionsMenu(true);
	}

	@Override
	public void onResume() {
		super.onResume();

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
		filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		// The scanner and unmount broadcasts carry a file: URI, and a filter with no data scheme
		// does not match intents that have data, so without this line the receiver would never
		// fire.
		filter.addDataScheme("file");
		getContext().registerReceiver(mediaScanReceiver, filter);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Must stay paired with the registration in onResume: unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		getContext().unregisterReceiver(mediaScanReceiver);

		// Clean up album art cache
		AlbumArtCache.getInstance(getContext()).clear();
		AlbumArtCache.getInstance(getContext().getApplicationContext()).flush();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.media_library_activity_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Grid/list toggles are hidden on the tracks tab
		int position = pager.getCurrentItem();
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getItemId() == R.id.action_grid_view) {
				item.setVisible(isFeatureEnabled && position != 2 && viewMode != 0);
			} else if (item.getItemId() == R.id.action_list_view) {
				item.setVisible(isFeatureEnabled && position != 2 && viewMode != 1);
			} else {
				// Every item other than the two layout toggles stays visible, whatever the tab.
				item.setVisible(true);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.action_search) {
			Intent intent = new Intent();
			intent.setClass(getContext(), SearchActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else if (isFeatureEnabled && itemId == R.id.action_grid_view) {
			// Acts only on a real change: it saves the mode, rebuilds the pages on the current
			// tab, then invalidates the menu so the opposite toggle appears.
			if (viewMode != 0) {
				viewMode = 0;
				CarTunesApp.setPrefInt(getContext(), "media_view", viewMode);
				setupPages(pager.getCurrentItem());
				getActivity().invalidateOptionsMenu();
			}
		} else if (isFeatureEnabled && itemId == R.id.action_list_view) {
			if (viewMode != 1) {
				viewMode = 1;
				CarTunesApp.setPrefInt(getContext(), "media_view", viewMode);
				setupPages(pager.getCurrentItem());
				getActivity().invalidateOptionsMenu();
			}
		}
		// The base result is returned even after this method has handled the item.
		return super.onOptionsItemSelected(item);
	}

	@Override
	boolean shouldShowMessage() {
		return AlbumArtUrls.isMediaScannerRunning(getContext());
	}

	@Override
	FragmentPagerAdapter createPagerAdapter() {
		return new MyFragmentPagerAdapter(getChildFragmentManager());
	}

	/**
	 * Used to tell the ViewPager which fragments to return for each swipeable section
	 */
	class MyFragmentPagerAdapter extends FragmentPagerAdapter {

		public MyFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Must match the branches in getPageTitle and getItem, which throw for any position of 5
		 * or more.
		 */
		@Override
		public int getCount() {
			// Number of tabs
			return 5;
		}

		// Defines a tab title
		@Override
		public CharSequence getPageTitle(int position) {
			String title = null;
			if (position == 0) {
				title = MediaLibraryFragment.this.getString(R.string.artists_title);
			} else if (position == 1) {
				title = MediaLibraryFragment.this.getString(R.string.albums_title);
			} else if (position == 2) {
				title = MediaLibraryFragment.this.getString(R.string.tracks_title);
			} else if (position == 3) {
				title = MediaLibraryFragment.this.getString(R.string.playlists_title);
			} else if (position == 4) {
				title = MediaLibraryFragment.this.getString(R.string.genres_title);
			} else {
				throw new RuntimeException("Invalid tab position=" + position);
			}
			// Locale.US keeps the upper-casing independent of the device language.
			return title.toUpperCase(Locale.US);
		}

		// Returns the fragment to display for a particular page
		@Override
		public Fragment getItem(int position) {
			CarTunesApp.logFormatted(CarTunesApp.LogLevel.VERBOSE, "MediaLibraryFragment.MyFragmentPagerAdapter.getItem(%d)", position);
			MediaListFragment fragment;
			if (position == 0) {
				fragment = ArtistListFragment.newInstance(viewMode == 1);
			} else if (position == 1) {
				fragment = AlbumListFragment.newInstance(viewMode == 1);
			} else if (position == 2) {
				// The tracks tab ignores viewMode: it always gets false plus a bundle that marks
				// it as the plain track list.
				Bundle bundle = new Bundle();
				bundle.putSerializable("track_list_type", MediaLibraryActivity.TrackListType.Track);
				fragment = TrackListFragment.newInstance(false, bundle);
			} else if (position == 3) {
				fragment = PlaylistFragment.newInstance(viewMode == 1);
			} else if (position == 4) {
				fragment = GenresFragment.newInstance(viewMode == 1);
			} else {
				throw new RuntimeException("Invalid tab position=" + position);
			}
			return fragment;
		}
	}
}
