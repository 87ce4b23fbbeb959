/*
 * Shows artist cursor rows as items with the artist name and art looked up by artist id. Each
 * swapCursor refreshes the id and name column indexes before the base class takes the cursor, and
 * bindArtistRow reads them for the current row. One artist menu fragment, obtained in the
 * constructor, serves every holder this adapter creates. Holders use it for their popup menus and
 * to launch the artist's track list.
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
import com.selnenix.cartunes.fragments.ArtistMenuFragment;
import com.selnenix.cartunes.free.R;
import com.selnenix.cartunes.view.ListItemViewHolder;

/**
 * Adapter for artist cursor rows. listMode picks a single layout for every view type.
 */
public class ArtistCursorAdapter extends AbstractCursorAdapter {

  /* Artist Column Indexes */
  private int indexId = -1;
  private int indexArtist = -1;

  private Context context;
  private final String unknownArtistName;
  private ArtistMenuFragment fragment;
  private Activity activity;
  boolean listMode;

  @Override
  public void bindCursorRow(RecyclerView.ViewHolder holder, Cursor cursor, int position) {
    bindArtistRow((ArtistViewHolder) holder, cursor, position);
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
    return createArtistViewHolder(parent, type);
  }

  public ArtistCursorAdapter(android.support.v7.app.AppCompatActivity activity, boolean listMode) {
    super(activity.getApplicationContext(), null);
    this.activity = activity;
    context = this.activity.getApplicationContext();
    fragment = ArtistMenuFragment.show(activity);
    this.listMode = listMode;
    unknownArtistName = context.getString(R.string.unknown_artist_name);
  }

  public ArtistViewHolder createArtistViewHolder(ViewGroup parent, int viewType) {
    View v = LayoutInflater.from(parent.getContext())
        .inflate(listMode ? R.layout.media_library_list_item : R.layout.media_library_cardview, parent,
            false);
    ArtistViewHolder vh = new ArtistViewHolder(fragment, v);
    return vh;
  }

  @Override
  public Cursor swapCursor(Cursor c) {
    bindColumnIndexes(c);
    return super.swapCursor(c);
  }

  private void bindColumnIndexes(Cursor cursor) {
    // A null cursor keeps the prior indexes; a missing column gives -1, which stops both binding
    // and titles.
    if (cursor != null) {
      indexId = cursor.getColumnIndex(MediaStore.Audio.Artists._ID);
      indexArtist = cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST);
    }
  }

  public void bindArtistRow(ArtistViewHolder holder, Cursor cursor, int position) {
    // Ensure cursor is valid
    if (indexId >= 0 && indexArtist >= 0 && !cursor.isClosed()) {
      long artistId = cursor.getLong(indexId);
      String artistName = cursor.getString(indexArtist);

      // Null or empty names show the unknown-artist placeholder, which the popup menu and the
      // launched track list then receive too.
      if (artistName == null || artistName.equals("")) {
        artistName = unknownArtistName;
      }

      holder.bind(artistName, artistId);
      holder.getAlbumArt()
          .showAlbumArt(
              MediaLibraryActivity.TrackListType.Artist,
              artistId);

    }
  }

  @Override
  public String getTitle(Cursor cursor) {
    // Supplies the artist name as the fast-scroll section title, or null under the same conditions
    // that block binding.
    return indexId >= 0 && indexArtist >= 0 && !cursor.isClosed() ? cursor.getString(indexArtist)
        :
        null;
  }

  public static class ArtistViewHolder extends ListItemViewHolder {

    long artistId;
    String artistName;
    ArtistMenuFragment fragment;

    @Override
    public void onPopupMenuClick(View v) {
      fragment.showArtistMenu(v, artistName, artistId);
    }

    @Override
    public void onItemClick(View v) {
      // Opens the track list for the artist id and name last bound to this holder.
      TrackListActivity
          .launchArtist(fragment.getActivity(),
              getArtistName(), getArtistId());
    }

    public ArtistViewHolder(ArtistMenuFragment frag, View v) {
      super(v);
      fragment = frag;
    }

    /**
     * Stores id and name for later clicks and shows the name as the only text line.
     */
    public void bind(String n, long id) {
      artistId = id;
      artistName = n;
      setSingleText(n);
    }

    public String getArtistName() {
      return artistName;
    }

    public long getArtistId() {
      return artistId;
    }

  }
}
