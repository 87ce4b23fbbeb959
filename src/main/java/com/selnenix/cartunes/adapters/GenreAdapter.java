/*
 * Shows music genres from a cursor as a RecyclerView list, one row per genre with its name and
 * genre art. Each cursor swap refreshes the "name" and "_id" column indices before the cursor
 * reaches the base adapter, and the bind and title methods read those indices, so they only use
 * columns of the current cursor. Rows are bound through GenreViewHolder, which keeps the genre id
 * and title it last displayed. A tap opens that genre's track list, and the overflow button hands
 * the same id and title to the shared genre menu fragment.
 */
package com.selnenix.cartunes.adapters;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selnenix.cartunes.activities.MediaLibraryActivity;
import com.selnenix.cartunes.activities.TrackListActivity;
import com.selnenix.cartunes.fragments.GenreMenuFragment;
import com.selnenix.cartunes.free.R;
import com.selnenix.cartunes.view.ListItemViewHolder;

/**
 * @category RecyclerView.Adapter
 */
public class GenreAdapter extends AbstractCursorAdapter {
	/**
	 * -1 means the column was not found or no cursor has been swapped in yet; bindItem and
	 * getTitle skip the row while either index is negative.
	 */
	private int nameColumn = -1, idColumn = -1;

	private android.support.v7.app.AppCompatActivity activity;
	private GenreMenuFragment fragment;

	boolean multiArt;

    public GenreAdapter(android.support.v7.app.AppCompatActivity a, boolean multiArt) {
    	super(a.getApplicationContext(), null);
    	activity = a;

    	// One menu fragment is obtained per adapter and shared by every row holder, which reaches
    	// it through the enclosing instance.
    	this.fragment = GenreMenuFragment.showGenreMenu(activity);

    	this.multiArt = multiArt;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    	return createGenreViewHolder(parent, viewType);
    }

	public GenreViewHolder createGenreViewHolder(ViewGroup parent, int viewType) {
		// multiArt picks the list row layout; otherwise each genre is shown as a card.
		int layout = multiArt ? R.layout.media_library_list_item_multiart : R.layout.media_library_cardview;

		View rootView = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
		return new GenreViewHolder(rootView);
	}

    @Override
    public Cursor swapCursor(Cursor cursor) {
    	// Indices are updated before the base class sees the new cursor, so binding never reads a
    	// column position taken from the old one; a null cursor keeps the previous indices.
    	updateColumnIndices(cursor);
    	return super.swapCursor(cursor);
    }

    private void updateColumnIndices(Cursor cursor) {
		if(cursor != null) {
			nameColumn = cursor.getColumnIndex("name");
			idColumn = cursor.getColumnIndex("_id");
		}
    }


	@Override
	public void bindCursorRow(RecyclerView.ViewHolder vh, Cursor cursor, int position) {
		bindItem((GenreViewHolder) vh, cursor, position);
	}

    public void bindItem(GenreViewHolder view, Cursor cursor, int position) {
		// The cursor is expected to be positioned on the row already; nothing is bound if a column
		// is missing or the cursor is closed.
		if(nameColumn >= 0 && idColumn >= 0 && !cursor.isClosed()) {
			String mGenreName = cursor.getString(nameColumn);
			long id = cursor.getLong(idColumn);

			view.bindData(id, mGenreName);
		}
    }

	@Override
	public String getTitle(Cursor cursor) {
		if(nameColumn >= 0 && idColumn >= 0 && !cursor.isClosed()) {
			String mGenreName = cursor.getString(nameColumn);
			return mGenreName;
		} else {
			return null;
		}
	}


	/**
	 * Non-static so the click handlers can use the adapter's fragment.
	 */
	public class GenreViewHolder extends ListItemViewHolder {
    	String title;
    	long id;

		public GenreViewHolder(View rootView) {
			super(rootView);
    	}


        public void bindData(long id, String title) {
            this.id = id;
            this.title = title;

            this.setSingleText(title);
			this.getAlbumArt().showAlbumArt(MediaLibraryActivity.TrackListType.Genre, id);
        }


		public String getTitle() {
			return title;
		}

		public long getId() {
			return id;
		}


		@Override
		public void onPopupMenuClick(View view) {
			fragment.showMenu(view, title, id);
		}

		@Override
		public void onItemClick(View view) {
			TrackListActivity.launchList(fragment.getActivity(),
					MediaLibraryActivity.TrackListType.Genre, getTitle(), getId());
		}
    }
}
