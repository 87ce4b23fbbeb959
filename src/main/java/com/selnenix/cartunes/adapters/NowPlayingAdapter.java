/*
 * Orders rows by the engine's play queue rather than by the cursor: queueIds holds the queued
 * track ids, cursorIds the cursor's ids, and each row finds its track's cursor row by id. Each
 * non-null cursor swap reloads the queue and removes from the engine any queued track the cursor
 * no longer contains. Removing or moving a row goes to the engine first, then updates the local
 * queue copy and notifies RecyclerView. A tap plays the tapped queue position, and the row at the
 * engine's queue position gets the play indicator.
 */
package com.selnenix.cartunes.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.activities.MediaLibraryActivity;
import com.selnenix.cartunes.engine.ServiceController;
import com.selnenix.cartunes.fragments.TrackMenuFragment;

import java.util.Arrays;

/**
 * Adapter for displaying the play queue.
 */
public class NowPlayingAdapter extends AbstractTrackCursorAdapter {
	ServiceController engine;


	private long[] queueIds;
	private long[] cursorIds;
	/**
	 * Count of live entries in queueIds; removeItem shrinks it without reallocating, so it can be
	 * smaller than queueIds.length.
	 */
	private int queueSize;


    public NowPlayingAdapter(Context c, ServiceController engine, TrackMenuFragment fragment) {
    	super(c, fragment, MediaLibraryActivity.TrackListType.NowPlaying);
    	this.engine = engine;
    }


    @Override
    public void onTrackRowClick(TrackHeaderViewHolder vh) {
        fragment.playPosition(vh.getListPosition());
    }



    @Override
    public void onTrackRowBound(TrackHeaderViewHolder vh) {
    	int queuePosition = engine.getQueuePosition();

    	CarTunesApp.logFormatted(CarTunesApp.LogLevel.VERBOSE, "NowPlayingAdapter.refreshPlayIndicator(), queuePosition=%d, vh.getListPosition=%d, vh.getAdapterPosition=%d, vh.getLayoutPosition=%d",
    			queuePosition, vh.getListPosition(), vh.getAdapterPosition(), vh.getLayoutPosition());

    	if(vh.getListPosition() == queuePosition)
    		vh.setPlayIndicator(blinkAnimation, engine.isPlaying());
    	else
    		vh.hidePlayIndicator();
    }



	@Override
	public long getItemId(int position) {
		// Positions outside the live part of the queue give id 0.
		if (queueIds != null && position >= 0 && position < queueIds.length && position < queueSize) {
			return queueIds[position];
		} else {
			return 0;
		}
	}


	@Override
	public int getItemCount() {
         if (cursorValid && queueIds != null) {
             return queueSize;
         }
         return 0;
	}


	@Override
	public Cursor swapCursor(Cursor cursor) {
		if(cursor != null) {
			queueIds = engine.getQueueIds();
			queueSize = queueIds.length;

			int numrows = cursor.getCount();
			cursorIds = new long[numrows];
			// Copies every row's id once; the binary searches below need these in ascending order,
			// so the cursor must be sorted by _id.
			cursor.moveToFirst();
			final int idcolidx = cursor.getColumnIndexOrThrow("_id");
			for(int i = 0; i < numrows; i++) {
				cursorIds[i] = cursor.getLong(idcolidx);
				cursor.moveToNext();
			}

			// At this point we can verify the 'now playing' list we got
			// earlier to make sure that all the items in there still exist
			// in the database, and remove those that aren't.
			cursor.moveToFirst();
			int removed = 0;
			for(int i = queueIds.length - 1; i >= 0; i--) {
				long trackid = queueIds[i];
				int crsridx = Arrays.binarySearch(cursorIds, trackid);

				// If crsridx >= 0, the track exists, if it's negative, it doesn't,
				// and shouldn't be shown in the queue.
				if(crsridx < 0) {
					// removeTrack returns how many queue entries it dropped; any nonzero total
					// makes the queue reload below.
					removed += engine.removeTrack(trackid);
				}
			}

			// remove removed items from now playing list
			if(removed > 0) {
				queueIds = engine.getQueueIds();
				queueSize = queueIds.length;

				if(queueIds.length == 0)
					cursorIds = null;
			}
		}

		return super.swapCursor(cursor);
	}



	private Cursor cursorForId(long id) {
		final Cursor c = getCursor();
		// A missing id gives a negative search result, which does not land on a row; bindItem
		// checks the cursor position to catch that and binds blank text instead.
		c.moveToPosition(Arrays.binarySearch(cursorIds, id));
		return c;
	}


	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
		bindItem((TrackHeaderViewHolder) vh, position);
	}


	public void bindItem(TrackHeaderViewHolder vh, int position) {
		if (cursorValid) {
			long itemId = getItemId(position);
			Cursor cursor = cursorForId(itemId);

			if(cursor.getPosition() >= 0) {
				bindTrackRow(vh, cursor, position);
			} else {
				vh.bindTrack("", "", position, itemId);
			}
		} else {
			throw new IllegalStateException("this should only be called when the cursor is valid");
		}
	}



	public boolean removeItem(int position) {
		if(engine.removeRange(position, position) == 0) {
			return false;
		} else {
			// Shifts the tail left instead of refetching: queue [5,7,9] with position 1 removed
			// becomes [5,9,9] with queueSize 2, so the stale last slot is never read.
			queueSize--;
	        for (int i = position; i < queueSize; i++) {
	            queueIds[i] = queueIds[i + 1];
	        }

	        notifyItemRemoved(position);
		}

		return true;
	}

	public void moveItem(int fromPosition, int toPosition) {
		engine.moveQueueItem(fromPosition, toPosition);
		// A move keeps the queue length, so queueSize stays valid.
		queueIds = engine.getQueueIds();

		notifyItemMoved(fromPosition, toPosition);
	}
}
