/*
 * Lists playlists from a cursor together with special entries known only by id, such as recently
 * added and podcasts. The base adapter sends cursor rows to bindCursorRow and id rows to
 * bindIdRow; both end in PlaylistViewHolder.bindData, which records the list category, id and
 * title that taps and the overflow menu use later. Column indices are refreshed on each non-null
 * cursor swap before the base class sees the cursor.
 */
package com.selnenix.cartunes.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selnenix.cartunes.activities.MediaLibraryActivity;
import com.selnenix.cartunes.activities.MediaLibraryActivity.TrackListType;
import com.selnenix.cartunes.activities.TrackListActivity;
import com.selnenix.cartunes.fragments.PlaylistMenuFragment;
import com.selnenix.cartunes.free.R;
import com.selnenix.cartunes.view.ListItemViewHolder;

/**
 * @category RecyclerView.Adapter
 *
 */
public class PlaylistAdapter extends AbstractCursorAdapter {
	/**
	 * Static, so it carries the menu fragment in its own field instead of reaching into the
	 * adapter.
	 */
	public static class PlaylistViewHolder extends ListItemViewHolder {
    	long id;
    	String title;

    	PlaylistMenuFragment fragment;
    	TrackListType category;


    	public PlaylistViewHolder(PlaylistMenuFragment fragment, View rootView) {
			super(rootView);
			this.fragment = fragment;
    	}

    	public void bindData(TrackListType category, long id, String title) {
			this.title = title;
			this.id = id;
			this.category = category;

			setSingleText(title);
			getAlbumArt().showAlbumArt(category, id);

		}

    	public long getId() {
    		return id;
    	}

		public String getTitle() {
			return title;
		}

		@Override
		public void onPopupMenuClick(View view) {
			fragment.showPlaylistMenu(view, category, title, id);
		}

		@Override
		public void onItemClick(View view) {
			// Recently added has its own launch path; any other category, Podcasts included, opens
			// as a Playlist list for the holder's id.
			if(category == TrackListType.RecentlyAdded) {
				TrackListActivity.launchRecentlyAdded(fragment.getActivity());
			} else {
				TrackListActivity.launchList(fragment.getActivity(),
						MediaLibraryActivity.TrackListType.Playlist, getTitle(), getId());
			}
		}
    }

	// ids of the special list entries
    private static long RECENTLY_ADDED_ID = 800;
    private static long PODCASTS_ID = 820;

	private int nameColumn = -1, idColumn = -1;

    private Context context;
    private android.support.v7.app.AppCompatActivity activity;
	private PlaylistMenuFragment fragment;

	boolean multiArt;

    public PlaylistAdapter(android.support.v7.app.AppCompatActivity a, boolean multiArt) {
    	// RECENTLY_ADDED_ID goes to the base adapter along with a null cursor; the cursor arrives
    	// later through swapCursor.
    	super(a.getApplicationContext(), null, RECENTLY_ADDED_ID);
    	activity = a;
    	context = a.getApplicationContext();

    	this.fragment = PlaylistMenuFragment.newInstance(activity);
    	this.multiArt = multiArt;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    	return createPlaylistViewHolder(parent, viewType);
    }

	public PlaylistViewHolder createPlaylistViewHolder(ViewGroup parent, int viewType) {
		// multiArt picks the list row layout; otherwise each playlist is shown as a card.
		int layout = multiArt ? R.layout.media_library_list_item_multiart : R.layout.media_library_cardview;

		View rootView = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
		return new PlaylistViewHolder(fragment, rootView);
	}

    @Override
    public Cursor swapCursor(Cursor cursor) {
    	// Indices are updated before the base class sees the new cursor so binding reads columns
    	// of the current one; a null cursor keeps the old indices.
    	updateColumnIndices(cursor);
    	return super.swapCursor(cursor);
    }

	@Override
	public void bindIdRow(RecyclerView.ViewHolder vh, long id) {
		bindSpecialItem((PlaylistViewHolder) vh, id);
	}


	@Override
	public void bindCursorRow(RecyclerView.ViewHolder vh, Cursor cursor, int position) {
		bindItem((PlaylistViewHolder) vh, cursor, position);
	}



    private void updateColumnIndices(Cursor cursor) {
		if(cursor != null) {
			nameColumn = cursor.getColumnIndex("name");
			idColumn = cursor.getColumnIndex("_id");
		}
    }


	public void bindSpecialItem(PlaylistViewHolder view, long id) {
		if(id == RECENTLY_ADDED_ID) {
			String title = context.getString(R.string.recentlyadded);
			view.bindData(TrackListType.RecentlyAdded, RECENTLY_ADDED_ID, title);
		} else if(id == PODCASTS_ID) {
			String title = context.getString(R.string.podcasts_title);
			view.bindData(TrackListType.Podcasts, PODCASTS_ID, title);
		} else {
			view.setSingleText("");
		}
	}


    public void bindItem(PlaylistViewHolder view, Cursor cursor, int position) {
		// The cursor is expected on the row already; a missing name column or closed cursor leaves
		// the holder unbound.
		if(nameColumn >= 0 && !cursor.isClosed()) {
			String playlistName = cursor.getString(nameColumn);
			long playlistId = cursor.getLong(idColumn);

			view.bindData(TrackListType.Playlist, playlistId, playlistName);
    	}
    }

	@Override
	public String getTitle(Cursor cursor) {
		// Returns null when the name column is missing or the cursor is closed.
		if(nameColumn >= 0 && !cursor.isClosed()) {
			String playlistName = cursor.getString(nameColumn);
			return playlistName;
		} else {
			return null;
		}
	}

}
