/*
 * Adapts a database cursor to a RecyclerView list, putting a fixed run of caller-supplied ids
 * ahead of the cursor rows, so adapter position p maps to cursor row p minus the id count. A
 * private observer is registered on whichever cursor is current. When that cursor changes or is
 * invalidated, the observer sets the shared cursorValid flag and refreshes the list. swapCursor
 * moves the observer from the old cursor to the new one. Subclasses bind cursor rows and supply
 * fast-scroll titles, and item ids come from the _id column so they stay stable.
 */
package com.selnenix.cartunes.adapters;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;

import com.selnenix.cartunes.view.FastScroller;

public abstract class AbstractCursorAdapter<VH extends RecyclerView.ViewHolder>
    extends RecyclerView.Adapter<VH> implements FastScroller.SectionTitles {

  private Cursor cursor;
  /**
   * Cleared when the cursor is null or invalidated; every read of cursor data checks it first.
   */
  protected boolean cursorValid;
  private int idColumn;
  private DataSetObserver observer;
  private long[] itemIds;
  private int idCount;

  public AbstractCursorAdapter(Context context, Cursor c, long... itemIds) {
    cursor = c;
    cursorValid = c != null;
    idColumn = cursorValid ? cursor.getColumnIndex(MediaStore.Audio.Media._ID) : -1;
    this.itemIds = itemIds;
    idCount = itemIds.length;
    observer = new CursorChangeObserver();
    // Only a non-null cursor gets the observer here; swapCursor registers it on later cursors.
    if (cursor != null) {
      cursor.registerDataSetObserver(observer);
    }
    setHasStableIds(true);
  }

  public Cursor getCursor() {
    return cursor;
  }

  @Override
  public int getItemCount() {
    // Example: two fixed ids and a ten-row cursor give 12 items; with no valid cursor only the two
    // fixed ids count.
    return cursorValid && cursor != null ? cursor.getCount() + idCount : idCount;
  }

  @Override
  public long getItemId(int position) {
    if (position < idCount) {
      return itemIds[position];
    }
    long result;
    // Returns 0 when the cursor is missing, invalid or cannot reach the row, so all such rows
    // share that id.
    if (cursorValid && cursor != null && cursor.moveToPosition(position - idCount)) {
      result = cursor.getLong(idColumn);
    } else {
      result = 0;
    }
    return result;
  }

  @Override
  public boolean hasSections() {
    return true;
  }

  @Override
  public String titleAt(int position) {
    // For fixed id rows the offset is negative, moveToPosition fails and no title is returned.
    return cursorValid && cursor != null && cursor.moveToPosition(position - idCount) ?
        getTitle(cursor) :
        null;
  }

  @Override
  public void setHasStableIds(boolean hasStableIds) {
    // Ignores the argument, so stable ids cannot be turned off.
    super.setHasStableIds(true);
  }

  public void bindIdRow(VH viewHolder, long id) {
  }

  @Override
  public void onBindViewHolder(VH holder, int position) {
    if (position < idCount) {
      bindIdRow(holder, itemIds[position]);
    } else {
      if (!cursorValid) {
        throw new IllegalStateException("this should only be called when the cursor is valid");
      }
      if (!cursor.moveToPosition(position - idCount)) {
        throw new IllegalStateException("couldn't move cursor to position " + position);
      }
      bindCursorRow(holder, cursor, position);
    }
  }

  public abstract void bindCursorRow(VH holder, Cursor cursor, int position);

  public abstract String getTitle(Cursor cursor);

  /**
   * The caller gets back the old cursor, which is not closed here; swapping in the same cursor
   * returns null rather than that cursor.
   */
  public Cursor swapCursor(Cursor newCursor) {
    Cursor previous;
    if (newCursor == cursor) {
      return null;
    }

    previous = cursor;
    if (previous != null && observer != null) {
      previous.unregisterDataSetObserver(observer);
    }

    cursor = newCursor;

    if (cursor != null) {
      if (observer != null) {
        cursor.registerDataSetObserver(observer);
      }
      // Unlike the constructor's lookup, this throws IllegalArgumentException if the new cursor
      // has no _id column.
      idColumn = newCursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
      cursorValid = true;
      notifyDataSetChanged();
    } else {
      idColumn = -1;
      cursorValid = false;
      // notify the observers about the lack of a data set
      notifyDataSetChanged();
    }
    return previous;
  }

  private class CursorChangeObserver extends DataSetObserver {

    @Override
    public void onChanged() {
      super.onChanged();
      // onChanged makes cursor reads allowed again, and onInvalidated blocks them until the next
      // change or swap.
      cursorValid = true;
      notifyDataSetChanged();
    }

    @Override
    public void onInvalidated() {
      super.onInvalidated();
      cursorValid = false;
      notifyDataSetChanged();
    }
  }
}
