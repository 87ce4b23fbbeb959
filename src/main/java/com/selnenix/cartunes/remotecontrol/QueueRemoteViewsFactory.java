/*
 * Supplies the rows of the queue widget's list from the playback queue. onDataSetChanged fetches
 * the ordered queue ids from the service controller, queries the media store for those tracks
 * sorted by _id, and records the cursor's ids in sortedIds. getViewAt maps a list position to its
 * queue id through getItemId, then finds that id's cursor row by binary search in sortedIds, so
 * the cursor order never has to match the queue order. onCreate must run before onDataSetChanged,
 * which needs the controller.
 */
package com.selnenix.cartunes.remotecontrol;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.selnenix.cartunes.AlbumArtUrls;
import com.selnenix.cartunes.albumart.AlbumArtUtils;
import com.selnenix.cartunes.albumart.AlbumArtUtils.AlbumArtRequest;
import com.selnenix.cartunes.engine.PlaybackEngine;
import com.selnenix.cartunes.engine.ServiceController;
import com.selnenix.cartunes.free.R;

import java.util.Arrays;

public class QueueRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

	ServiceController controller;
	Cursor cursor;
	private int count;
	/**
	 * Track ids in queue order, one per list position. A track queued twice appears twice here but
	 * matches a single cursor row.
	 */
	private long[] itemIds;
	/**
	 * Cursor ids in cursor order. They are ascending because the query sorts by _id, which
	 * Arrays.binarySearch in seekToId depends on.
	 */
	private long[] sortedIds;

	private Context context = null;

	private static final String[] QUERY_COLUMNS = new String[] {
		"_id",
		"title",
		"album",
		"album_id",
		"artist",
		"artist_id",
		"duration"
		
	};

	/**
	 * Cursor column indexes, filled by cacheColumnIndices after each query. Each is -1 until then,
	 * or when its column is missing.
	 */
	private int titleColumn = -1;
	private int artistColumn = -1;
	private int albumColumn = -1;
	private int albumIdColumn = -1;
	private int durationColumn = -1;
	private int idColumn = -1;


	public QueueRemoteViewsFactory(Context context, Intent intent) {
		this.context = context;
	}

	@Override
	public void onCreate() {
		controller = new ServiceController(context, null, false);
	}

	@Override
	public void onDestroy() {
		if (cursor != null) {
			cursor.close();
		}
	}

	@Override
	public int getCount() {
		return count;
	}

	/**
	 * Positions the cursor on the row whose _id is id. An id absent from sortedIds gives a
	 * negative index from binarySearch, and getViewAt checks the cursor position afterwards.
	 */
	private void seekToId(long id)
	{
		// Rearrange the cursor to have the correct order
		int position = Arrays.binarySearch(sortedIds, id);
		cursor.moveToPosition(position);
	}

	@Override
	public RemoteViews getViewAt(int position) {
		Cursor cursor = this.cursor;
		RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_queue_row);
		seekToId(getItemId(position));
		
		// A cursor before its first row means the id was not found, and the else branch then draws
		// an empty row.
		if (this.cursor.getPosition() >= 0) {
			
			long albumId = cursor.getLong(albumIdColumn);
			long playingId = cursor.getLong(idColumn);
			String artist = cursor.getString(artistColumn);
			String album = cursor.getString(albumColumn);
			
			AlbumArtRequest artRequest = new AlbumArtRequest(albumId, playingId, artist, album);
			
			Bitmap bitmap = AlbumArtUtils.getAlbumArt(context, artRequest);
			// Duration is stored in milliseconds: 185000 becomes 185 seconds, and anything under
			// 1000 gives 0, which shows as blank.
			int seconds = cursor.getInt(durationColumn) / 1000;
			
			row.setTextViewText(R.id.text1, cursor.getString(titleColumn));
			row.setTextViewText(R.id.text2, cursor.getString(artistColumn));
			row.setTextViewText(R.id.duration, seconds == 0 ? "" : AlbumArtUrls.formatDuration(context, seconds));
			
			if (bitmap == null) {
				row.setImageViewResource(R.id.albumArt, R.drawable.default_album_art_small);
			}
			else {
				row.setImageViewBitmap(R.id.albumArt, bitmap);
			}
			
			// Mark the currently playing track
			if (position == controller.getQueuePosition()) {
				// The check is by position, so when one track is queued twice only the entry at
				// the playing position is marked.
				row.setViewVisibility(R.id.play_indicator, View.VISIBLE);
			} else {
				row.setViewVisibility(R.id.play_indicator, View.GONE);
			}
		}
		else {
			row.setTextViewText(R.id.text1, "");
			row.setTextViewText(R.id.text2, "");
			row.setTextViewText(R.id.duration, "");
			row.setImageViewResource(R.id.albumArt, R.drawable.default_album_art_small);
			row.setViewVisibility(R.id.play_indicator, View.GONE);
		}
		
		
		// The fill-in intent carries only this row's queue position. A click merges it into the
		// pending intent template that QueueWidgetRemoteViews sets on the list.
		final Intent fillInIntent = new Intent();
		final Bundle extras = new Bundle();
		
        extras.putInt("com.diabolicalsoftware.cartunes.QUEUE_POSITION_DATA", position);
				
		fillInIntent.putExtras(extras);
		row.setOnClickFillInIntent(R.id.container, fillInIntent);
		
		return row;
	}

	@Override
	public RemoteViews getLoadingView() {
		// You can create a custom loading view (for instance when getViewAt()
		// is slow.) If you
		// return null here, you will get the default loading view.
		return null;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public long getItemId(int position) {
		// Returns 0 for any position outside the current queue, including after a refresh that
		// found no content resolver and cleared itemIds.
		if (itemIds == null || 
			position < 0 || 
			position >= itemIds.length ||
			position >= count) {
			return 0;
		}
		else return itemIds[position];
		
	}

	@Override
	public boolean hasStableIds() {
		// Ids come from the queue's track ids rather than from list positions.
		return true;
	}

	@Override
	public void onDataSetChanged() {
		// The previous refresh's cursor is replaced below.
		if (cursor != null) {
			cursor.close();
		}
		if (context.getContentResolver() == null) {
			cursor = null;
			itemIds = null;
			count = 0;
			return;
		}
		itemIds = controller.getQueueIds();
		count = itemIds.length;
		
		// Builds a filter such as "_id IN (5,9,12)" for a queue of ids 5, 9 and 12; duplicate ids
		// simply repeat inside the list.
		StringBuilder where = new StringBuilder();
		where.append("_id IN (");
		
		for (int i = 0; i < count; i++) {
			where.append(itemIds[i]);
			if (i < count - 1) {
				where.append(",");
			}
		}
		where.append(")");
		
		
		cursor = AlbumArtUrls.query(context, PlaybackEngine.mediaUri, QUERY_COLUMNS, where.toString(), null, "_id");

		// A failed query empties the list: itemIds keeps the new queue, but getCount reports 0.
		if (cursor == null) {
			count = 0;
			return;
		}
		cacheColumnIndices();
		
		int rowCount = cursor.getCount();
		sortedIds = new long[rowCount];
		// Copies each row's _id in cursor order, then rewinds the cursor to its first row.
		cursor.moveToFirst();
		for (int i = 0; i < rowCount; i++) {
			sortedIds[i] = cursor.getLong(idColumn);
			cursor.moveToNext();
		}
		cursor.moveToFirst();
	}

	private void cacheColumnIndices()
	{
		Cursor c = cursor;
		// An empty or missing cursor leaves the previous indexes in place. _id is required and
		// throws if absent, while the other columns fall back to -1.
		if (c == null || c.getColumnCount() <= 0) {
			return;
		}

		idColumn = c.getColumnIndexOrThrow("_id");
		titleColumn = c.getColumnIndex("title");
		artistColumn = c.getColumnIndex("artist");
		albumColumn = c.getColumnIndex("album");
		albumIdColumn = c.getColumnIndex("album_id");
		durationColumn = c.getColumnIndex("duration");
	}
	
}
