/*
 * Shows album cursor rows as items with the album name over the artist name and album art looked
 * up by album id. Each swapCursor refreshes the column indexes before the base class takes the new
 * cursor, and bindAlbumRow reads them for the current row. One album menu fragment, obtained in
 * the constructor, is shared by every holder this adapter creates. Holders use it for their popup
 * menus and to launch an album's track list.
 */
package com.selnenix.cartunes.adapters;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selnenix.cartunes.activities.MediaLibraryActivity;
import com.selnenix.cartunes.activities.TrackListActivity;
import com.selnenix.cartunes.albumart.AlbumArtUtils;
import com.selnenix.cartunes.fragments.AlbumMenuFragment;
import com.selnenix.cartunes.free.R;
import com.selnenix.cartunes.view.ListItemViewHolder;

/**
 * Adapter for album cursor rows. listMode picks a single layout for every view type.
 */
public class AlbumCursorAdapter extends AbstractCursorAdapter {

  /* Album Column Indexes */
  private int indexId = -1;
  private int indexAlbum = -1;
  private int indexArtist = -1;
  private int indexAlbumArt = -1;

  private Context context;
  private final String unknownArtistName;
  private final String unknownAlbumName;
  private AlbumMenuFragment fragment;
  private Activity activity;
  boolean listMode;

  @Override
  public void bindCursorRow(RecyclerView.ViewHolder holder, Cursor cursor, int position) {
    bindAlbumRow((AlbumViewHolder) holder, cursor, position);
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
    return createAlbumViewHolder(parent, type);
  }

  /**
   * The placeholder strings for unknown album and artist names are resolved once here from the
   * application context.
   */
  public AlbumCursorAdapter(android.support.v7.app.AppCompatActivity activity, boolean listMode) {
    super(activity.getApplicationContext(), null);
    this.activity = activity;
    context = this.activity.getApplicationContext();
    fragment = AlbumMenuFragment.showAlbumMenu(activity);
    this.listMode = listMode;
    unknownAlbumName = context.getString(R.string.unknown_album_name);
    unknownArtistName = context.getString(R.string.unknown_artist_name);
  }

  public AlbumViewHolder createAlbumViewHolder(ViewGroup parent, int viewType) {
    View v = LayoutInflater.from(parent.getContext())
        .inflate(listMode ? R.layout.media_library_list_item : R.layout.media_library_cardview, parent,
            false);
    AlbumViewHolder vh = new AlbumViewHolder(fragment, v);
    return vh;
  }

  @Override
  public Cursor swapCursor(Cursor c) {
    bindColumnIndexes(c);
    return super.swapCursor(c);
  }

  private void bindColumnIndexes(Cursor cursor) {
    // With a null cursor the previous indexes are kept; a cursor lacking a column sets that index
    // to -1.
    if (cursor != null) {
      indexId = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
      indexAlbum = cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM);
      indexArtist = cursor.getColumnIndex(MediaStore.Audio.Albums.ARTIST);
      indexAlbumArt = cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART);
    }
  }

  public void bindAlbumRow(AlbumViewHolder holder, Cursor cursor, int position) {
    // Ensure cursor is valid
    AlbumArtUtils.AlbumArtRequest req;
    // Rows are skipped while the id or artist column is unknown or the cursor is closed.
    if (indexId >= 0 && indexArtist >= 0 && !cursor.isClosed()) {
      long albumId = cursor.getLong(indexId);
      String artistName = cursor.getString(indexArtist);
      String albumName = cursor.getString(indexAlbum);

      // An unknown artist gets the placeholder name and no art request is built, though the album
      // id is still passed to showAlbumArt.
      if (artistName == null || artistName.equals("")) {
        artistName = unknownArtistName;
        req = null;
      } else {
        req =
            new AlbumArtUtils.AlbumArtRequest(albumId, -1L, artistName, albumName);
        // The ALBUM_ART column value is attached to the request as a path.
        req.albumArtPath = cursor.getString(indexAlbumArt);
      }

      // Null or empty album names display as the placeholder, and the popup menu receives that
      // same display name.
      String albumDisplayName =  (albumName == null || albumName.equals("")) ?
          unknownAlbumName : albumName;

      holder.bind(artistName, albumDisplayName, albumId);
      holder.getAlbumArt()
          .showAlbumArt(
              MediaLibraryActivity.TrackListType.Album,
              albumId, req);
    }
  }

  @Override
  public String getTitle(Cursor cursor) {
    String title;
    // Uses the same column checks as binding but returns the album name for the fast scroller.
    if (indexId >= 0 && indexArtist >= 0 && !cursor.isClosed()) {
      title = cursor.getString(indexAlbum);
    } else {
      title = null;
    }
    return title;
  }

  public static class AlbumViewHolder extends ListItemViewHolder {

    /**
     * Overwritten by bind on each rebind, so clicks act on the row the holder currently shows.
     */
    String albumName, artistName;
    long albumId;
    AlbumMenuFragment fragment;

    @Override
    public void onPopupMenuClick(View v) {
      fragment.openPopupMenu(v, albumName, albumId);
    }

    @Override
    public void onItemClick(View v) {
      // Opens the album's track list from the fragment's activity with the names and id last
      // bound.
      TrackListActivity
          .launchAlbum(fragment.getActivity(),
              getArtistName(), getAlbumName(),
              getAlbumId());
    }

    public AlbumViewHolder(AlbumMenuFragment frag, View v) {
      super(v);
      fragment = frag;
    }

    public void bind(String artist, String album, long id) {
      artistName = artist;
      albumName = album;
      albumId = id;
      setTwoLines(album, artist);
    }

    public String getAlbumName() {
      return albumName;
    }

    public String getArtistName() {
      return artistName;
    }

    public long getAlbumId() {
      return albumId;
    }
  }
}
