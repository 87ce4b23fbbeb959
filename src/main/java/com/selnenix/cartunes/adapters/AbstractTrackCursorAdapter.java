/*
 * Shared base for track lists built on cursor rows. It picks a view type for each row from the
 * list kind, inflates a layout for each type, and fills a TrackHeaderViewHolder from cursor
 * columns. Those column indexes are cached whenever a new cursor is swapped in. In album and
 * artist lists, rows carry track numbers, and headers appear where the album id changes. Other
 * lists show plain rows with artist, album art and the playlist entry id. Subclasses handle rows
 * that have been bound or clicked.
 */
package com.selnenix.cartunes.adapters;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.selnenix.cartunes.AlbumArtUrls;
import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.activities.MediaLibraryActivity;
import com.selnenix.cartunes.albumart.AlbumArtDisplay;
import com.selnenix.cartunes.albumart.AlbumArtUtils;
import com.selnenix.cartunes.fragments.TrackMenuFragment;
import com.selnenix.cartunes.free.R;

public abstract class AbstractTrackCursorAdapter extends AbstractCursorAdapter {

  protected Context context;
  private final String unknownArtistName;
  protected TrackMenuFragment fragment;
  protected Animation blinkAnimation;
  /**
   * Decides which view types getItemViewType returns and whether rows bind through bindHeader or
   * bindTrack.
   */
  MediaLibraryActivity.TrackListType libraryType;

  /* Track Column Indexes */
  private int indexTitle = -1;
  private int indexArtist = -1;
  private int indexAlbum = -1;
  private int indexAlbumId = -1;
  private int indexTrackDuration = -1;
  private int indexTrackNumber = -1;
  private int indexId = -1;
  private int indexAudioId = -1;

  /* Type */
  private static int TYPE_DEFAULT = 0;
  /**
   * View type codes 3, 4 and 5 all inflate the album header layout, 1 and 2 the album track
   * layout, and 0 the plain library row.
   */
  private static int TYPE_ALBUM = 1;
  static int TYPE_ALBUM_LAST = 2;
  private static int TYPE_ARTIST_HEADER = 3;
  static int TYPE_ALBUM_HEADER = 4;
  static int TYPE_ARTIST_LAST = 5;

  @Override
  public void bindCursorRow(RecyclerView.ViewHolder holder, Cursor cursor, int position) {
    bindTrackRow((TrackHeaderViewHolder) holder, cursor, position);

  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return createTrackViewHolder(parent, viewType);

  }

  public AbstractTrackCursorAdapter(Context ctx, TrackMenuFragment fragment,
      MediaLibraryActivity.TrackListType libraryType) {
    // Starts without a cursor and with no fixed ids, so adapter positions equal cursor rows until
    // swapCursor supplies data.
    super(ctx, null);
    context = ctx.getApplicationContext();
    this.fragment = fragment;
    this.libraryType = libraryType;
    blinkAnimation = AnimationUtils.loadAnimation(context, R.anim.blink);
    unknownArtistName = context.getString(R.string.unknown_artist_name);
  }

  public TrackHeaderViewHolder createTrackViewHolder(ViewGroup parent, int viewType) {
    int layoutToInflate;
    if (viewType == TYPE_ALBUM || viewType == TYPE_ALBUM_LAST) {
      layoutToInflate = R.layout.track_list_album_item;
    } else {
      layoutToInflate =
          viewType == TYPE_DEFAULT ? R.layout.media_library_list_item : R.layout.track_list_album_header_item;
    }
    View v = LayoutInflater.from(parent.getContext())
        .inflate(layoutToInflate, parent, false);
    return new TrackHeaderViewHolder(this,fragment, context.getResources(), viewType, v);
  }

  @Override
  public Cursor swapCursor(Cursor c) {
    // Indexes are read before the base class swaps and refreshes, so the binding that follows
    // already sees the new columns.
    bindColumnIndexes(c);
    return super.swapCursor(c);
  }

  @Override
  public int getItemViewType(int position) {

    int result;

    if (libraryType == MediaLibraryActivity.TrackListType.Album || libraryType
            == MediaLibraryActivity.TrackListType.Artist) {
      // type of Album
      if (libraryType == MediaLibraryActivity.TrackListType.Album) {
        result = TYPE_ALBUM;
      } else if (libraryType == MediaLibraryActivity.TrackListType.Artist && position == 0) {
        // type of Artist and position is top
        result = TYPE_ARTIST_HEADER;
      } else if (libraryType == MediaLibraryActivity.TrackListType.Artist
          && cursorValid
          && position > 0) {
        // type of Artist and multiple albums
        Cursor cursor = getCursor();
        // Compares this row's album id with the previous row's, where a change starts a new album
        // section. Example: album ids 7, 7, 9 give the artist header at row 0, an album track at
        // row 1, and artist-last at row 2, since row 2 is both a new album and the final row.
        cursor.moveToPosition(position - 1);
        long aid = cursor.getLong(indexAlbumId);
        cursor.moveToPosition(position);
        long aid2 = cursor.getLong(indexAlbumId);

        boolean isLast = (position == getCursor().getCount() - 1);
        if (aid != aid2 && isLast) {
          result = TYPE_ARTIST_LAST;
        } else if (aid != aid2 && !isLast) {
          result = TYPE_ALBUM_HEADER;
        } else if (aid == aid2 && isLast) {
          result = TYPE_ALBUM_LAST;
        } else {
          result = TYPE_ALBUM;
        }
      } else {
        // Reached in artist lists when the cursor is not valid at a position after 0.
        result = TYPE_ALBUM;
      }
    } else {
      result = TYPE_DEFAULT;
    }

    return result;
  }

  private void bindColumnIndexes(Cursor cursor) {
    if (cursor != null && cursor.getColumnCount() > 0) {
      indexTitle = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
      indexArtist = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
      indexAlbum = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
      indexAlbumId = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
      indexTrackDuration = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
      indexTrackNumber = cursor.getColumnIndex(MediaStore.Audio.Media.TRACK);
      indexId = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
      // Playlist member cursors have an audio_id column; other track cursors fall back to _id,
      // which throws IllegalArgumentException if that column is absent too.
      try {
        indexAudioId = cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.AUDIO_ID);
      } catch (IllegalArgumentException e) {
        indexAudioId = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
      }
    }
  }

  public void bindTrackRow(TrackHeaderViewHolder holder, Cursor cursor, int position) {
    // Ensure cursor is valid
    if (this.indexArtist >= 0 && !cursor.isClosed()) {
      // An artist index of -1 (no cursor with columns yet) or a closed cursor leaves the holder
      // unbound.
      CarTunesApp.logFormatted(CarTunesApp.LogLevel.VERBOSE,
          "AbstractTrackCursorAdapter.onBindViewHolder(), "
              + "position=%d, vh.getListPosition=%d, vh.getAdapterPosition=%d, vh.getLayoutPosition=%d",
          position, holder.getListPosition(), holder.getAdapterPosition(),
          holder.getLayoutPosition());

      AlbumArtUtils.AlbumArtRequest req =  null;
      String artistName = cursor.getString(this.indexArtist);
      String albumName = cursor.getString(this.indexAlbum);
      long albumArtAlbumId = cursor.getLong(indexAlbumId);
      long albumArtAudioId = cursor.getLong(indexAudioId);
      long _id = indexId < 0 ? -1 : cursor.getLong(indexId);

      AlbumArtDisplay artDisplay = null;

      // Only plain rows get an album art view and the unknown-artist placeholder for null or empty
      // names; header styles show the album name as title, and album track rows get neither.
      if (holder.getHeaderStyle() == TYPE_DEFAULT) {
        artDisplay = holder.getAlbumArt();
        if (artistName == null || artistName.equals("")) {
          artistName = unknownArtistName;
        }
      }
      else if (holder.getHeaderStyle() == TYPE_ALBUM
          || holder.getHeaderStyle() == TYPE_ALBUM_LAST) {
      } else {
        holder.setTitle(albumName);
      }

      MediaLibraryActivity.TrackListType listType = libraryType;
      if (listType == MediaLibraryActivity.TrackListType.Album
          || listType == MediaLibraryActivity.TrackListType.Artist) {
        // Album and artist lists pass the row _id, or -1 when the cursor lacks that column, to
        // bindHeader.
        holder.bindHeader(cursor.getString(this.indexTitle), position,
            albumArtAudioId,
            _id);
      } else {
        holder.bindTrack(
            cursor.getString(this.indexTitle), artistName, position, albumArtAudioId);
        // In playlist lists _id is the playlist entry, which "Remove from playlist" deletes.
        holder.playlistEntryId = _id;
      }

      // Duration is stored in milliseconds: 215500 becomes 215 seconds, and anything under 1000
      // gives 0 and a blank duration.
      int durationSeconds = cursor.getInt(indexTrackDuration) / 1000;
      String formattedDuration;
      if (durationSeconds == 0) {
        formattedDuration = "";
      } else {
        formattedDuration = AlbumArtUrls.formatDuration(context, durationSeconds);
      }
      holder.durationView
          .setText(formattedDuration);

      // Called once title, artist and duration are set; the track number and album art below are
      // applied after it returns.
      onTrackRowBound(holder);

      // Apply values to the Views within the TrackHeaderViewHolder
      if (holder.getHeaderStyle() != TYPE_DEFAULT) {
        // Parsed track numbers of zero or less show as blank text.
        int trackNumber = AlbumArtUrls.parseTrackNumber(cursor.getString(indexTrackNumber));
        if (trackNumber > 0) {
          holder.trackNumberView.setText(trackNumber + "");
        } else {
          holder.trackNumberView.setText("");
        }

      }

      //Load album art into the UI
      if (!(holder.getHeaderStyle() == TYPE_ALBUM || holder.getHeaderStyle() == TYPE_ALBUM_LAST)) {
        if (artDisplay != null) {

          req =
              new AlbumArtUtils.AlbumArtRequest(albumArtAlbumId, albumArtAudioId, artistName,
                  albumName);

          artDisplay.showAlbumArt(
              MediaLibraryActivity.TrackListType.Track,
              albumArtAudioId, req);

        }
      }

    }
  }


  @Override
  public String getTitle(Cursor cursor) {
    String title;
    // Titles feed the fast scroller, which gets null before column indexes are known or once the
    // cursor is closed.
    if (indexTitle >= 0 && !cursor.isClosed()) {
      title = cursor.getString(indexTitle);
    } else {
      title = null;
    }
    return title;
  }



  public abstract void onTrackRowBound(TrackHeaderViewHolder holder);

  public abstract void onTrackRowClick(TrackHeaderViewHolder holder);
}
