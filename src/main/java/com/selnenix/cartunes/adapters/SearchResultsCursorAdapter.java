/*
 * Binds search-result cursor rows for artists, albums and tracks to recycled view holders,
 * inflated either as list items or as cards. swapCursor caches column positions before handing the
 * cursor to the base class, and bindCursorRow reads each row through those cached indexes, using
 * the mime_type column to pick the row kind. Each holder keeps the kind, id and names it was bound
 * with, so its click and popup handlers can later open a track list, play a track or show the
 * matching menu fragment. Track rows also compare their id with the controller's current track to
 * show a blinking play indicator.
 */
package com.selnenix.cartunes.adapters;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;

import com.selnenix.cartunes.AlbumArtUrls;
import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.CarTunesApp.LogLevel;
import com.selnenix.cartunes.activities.MediaLibraryActivity.TrackListType;
import com.selnenix.cartunes.activities.TrackListActivity;
import com.selnenix.cartunes.albumart.AlbumArtUtils.AlbumArtRequest;
import com.selnenix.cartunes.engine.ServiceController.ControllerProvider;
import com.selnenix.cartunes.fragments.AlbumMenuFragment;
import com.selnenix.cartunes.fragments.ArtistMenuFragment;
import com.selnenix.cartunes.fragments.TrackMenuFragment;
import com.selnenix.cartunes.free.R;
import com.selnenix.cartunes.view.ListItemViewHolder;

/**
 * Adapter for search results, shown either as list items or as cards.
 */
public class SearchResultsCursorAdapter extends AbstractCursorAdapter {

    // Column indexes
    private int idColumn = -1;
    /**
     * Like idColumn, each index stays -1 until a non-null cursor is swapped in, and getColumnIndex
     * also yields -1 for a column the cursor lacks.
     */
    private int albumColumn = -1;
    private int artistColumn = -1;
    private int titleColumn = -1;
    private int mimeTypeColumn = -1;
    /**
     * For artist rows, data1 is read as the album count and data2 as the track count.
     */
    private int data1Column = -1;
    private int data2Column = -1;

    /**
     * Read once from resources and substituted for null or empty artist and album values while
     * binding.
     */
    private final String unknownAlbumName;
    private final String unknownArtistName;

    private Context context;
    /**
     * May be null, or may return a null controller; highlightPlayingTrack then leaves the
     * indicator untouched.
     */
    ControllerProvider playbackEngine;
    /**
     * The three menu fragments are obtained once from the activity and shared by every holder;
     * trackHandler also plays tapped tracks.
     */
    private ArtistMenuFragment artistHandler;
    private AlbumMenuFragment albumHandler;
    private TrackMenuFragment trackHandler;

    /**
     * Loaded once and shared by every holder that shows the play indicator.
     */
    private Animation blinkAnimation;
    /**
     * Fixed at construction; picks the list item or card layout for every holder, whatever the
     * view type.
     */
    boolean listLayout;

    public SearchResultsCursorAdapter(AppCompatActivity activity, ControllerProvider engine, boolean listViewItems) {
        // Starts with a null cursor, so rows appear only after swapCursor supplies one.
        super(activity.getApplicationContext(), null);

        playbackEngine = engine;
        this.context = activity.getApplicationContext();

        artistHandler = ArtistMenuFragment.show(activity);
        albumHandler = AlbumMenuFragment.showAlbumMenu(activity);
        trackHandler = TrackMenuFragment.showTrackMenu(activity, (Bundle) null);

        listLayout = listViewItems;

        unknownAlbumName = context.getString(R.string.unknown_album_name);
        unknownArtistName = context.getString(R.string.unknown_artist_name);

        blinkAnimation = AnimationUtils.loadAnimation(context, R.anim.blink);
    }

    @Override
    public void bindCursorRow(RecyclerView.ViewHolder viewHolder, Cursor cursor, int position) {
        // Every holder comes from onCreateViewHolder, so the cast to SearchResultViewHolder holds.
        bindCursorRow((SearchResultViewHolder) viewHolder, cursor, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public SearchResultViewHolder createItemViewHolder(ViewGroup parent, int viewType) {

        final int layoutId = listLayout ? R.layout.media_library_list_item : R.layout.media_library_cardview;
        final View root = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);

        return new SearchResultViewHolder(root);
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        // Indices are read before the base class takes the cursor, so binding never pairs the new
        // cursor with the old cursor's columns; a null cursor leaves the old indices in place.
        cacheColumnIndices(cursor);
        return super.swapCursor(cursor);
    }

    private void cacheColumnIndices(Cursor cursor) {
        if (cursor != null) {

            // Save the columns we want for each row
            idColumn = cursor.getColumnIndex("_id");
            albumColumn = cursor.getColumnIndex("album");
            artistColumn = cursor.getColumnIndex("artist");
            titleColumn = cursor.getColumnIndex("title");
            this.mimeTypeColumn = cursor.getColumnIndex("mime_type");
            data1Column = cursor.getColumnIndex("data1");
            data2Column = cursor.getColumnIndex("data2");
        }
    }

    public void bindCursorRow(SearchResultViewHolder holder, Cursor cursor, int position) {

        // Skips binding until a cursor with an _id column has been swapped in, and for a closed
        // cursor; the holder then keeps whatever it showed before.
        if (idColumn >= 0 && !cursor.isClosed()) {

            long id = cursor.getLong(idColumn);

            // Set only when the artist name was substituted, so the count text can be formatted
            // for an unknown artist.
            boolean unknownArtist = false;
            String artist = cursor.getString(artistColumn);
            String album = cursor.getString(albumColumn);
            String title = cursor.getString(titleColumn);

            // Substitute display names for empty fields before building the album art request
            if (artist == null || artist.equals("")) {
                artist = unknownArtistName;
                unknownArtist = true;
            }

            if (album == null || album.equals("")) {
                album = unknownAlbumName;
            }

            // Built after substitution, so the art request carries the display names; a row with a
            // null album asks for art under the unknown-album string.
            AlbumArtRequest options = new AlbumArtRequest(artist, album);

            // Album art IDs are resolved differently for each row type.
            if (isArtistRow(cursor)) {

                // Artist rows carry no album or title text; their second line is built from the
                // two counts by AlbumArtUrls.formatAlbumSongCount.
                int numAlbums = cursor.getInt(data1Column);
                int numTracks = cursor.getInt(data2Column);
                String artistInfo = AlbumArtUrls.formatAlbumSongCount(context, numAlbums, numTracks, unknownArtist);

                holder.bindItem(TrackListType.Artist, options, id);
                holder.setTwoLines(artist, artistInfo);
                holder.getAlbumArt().showAlbumArt(TrackListType.Artist, id, options);
                holder.hidePlayIndicator();

            } else if (isAlbumRow(cursor)) {

                // Album rows put their id in albumId and track rows in trackId; artist rows set
                // neither.
                options.albumId = id;
                holder.bindItem(TrackListType.Album, options, id);
                holder.setTwoLines(album, artist);
                holder.getAlbumArt().showAlbumArt(TrackListType.Album, id, options);
                holder.hidePlayIndicator();

            } else {

                options.trackId = id;
                // bindTrack clears the art request, so a tapped track relies on its id alone.
                holder.bindTrack(title, id);
                holder.getAlbumArt().showAlbumArt(TrackListType.Track, id, options);
                // Uses the substituted names, so a track with an empty artist and album shows the
                // two unknown-name strings joined by " - ".
                holder.setTwoLines(title, artist + " - " + album);
                // Only track rows can show the indicator; artist and album rows always hide it.
                highlightPlayingTrack(holder);
            }
        }
    }

    /**
     * Function to show that a track is currently playing.
     */
    public void highlightPlayingTrack(SearchResultViewHolder holder) {
        // Leaves the indicator as it was when no controller is reachable.
        if (playbackEngine != null && playbackEngine.getController() != null) {
            TrackInfo track = playbackEngine.getController().getCurrentTrack();
            // Compares the holder's bound id with the current track's playing id, and passes the
            // shared animation together with whether playback is running.
            if (track != null && holder.getMediaId() == track.getPlayingId()) {
                holder.setPlayIndicator(blinkAnimation, playbackEngine.getController().isPlaying());
            } else {
                holder.hidePlayIndicator();
            }
        }
    }

    @Override
    public boolean hasSections() {
        // Search results form one flat list with no sections, so getTitle has no section title to
        // return.
        return false;
    }

    @Override
    public String getTitle(Cursor cursor) {
        return null;
    }

    private boolean isArtistRow(Cursor cursor) {
        // The row kind comes from the literal mime_type value; anything other than "artist" or
        // "album", null included, is treated as a track.
        return "artist".equals(cursor.getString(mimeTypeColumn));
    }

    private boolean isAlbumRow(Cursor cursor) {
        return "album".equals(cursor.getString(mimeTypeColumn));
    }

    /**
     * Keeps the kind, id and names from the last bind, so click handlers still work after the
     * cursor has moved on.
     */
    public class SearchResultViewHolder extends ListItemViewHolder {

        long itemId;

        String trackName;
        AlbumArtRequest albumArtItem;

        TrackListType mediaType;

        public SearchResultViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void onPopupMenuClick(View view) {
            if (mediaType == TrackListType.Artist) {
                // The artist and album menus take their names from the art request, which holds
                // the substituted names.
                artistHandler.showArtistMenu(view, albumArtItem.artist, itemId);
            } else if (mediaType == TrackListType.Album) {
                albumHandler.openPopupMenu(view, albumArtItem.album, itemId);
            } else if (mediaType == TrackListType.Track) {
                // Passes -1L as the playlist entry id because search results are not playlist
                // rows.
                trackHandler.openPopupMenu(view, trackName, itemId, -1L);
            }
        }

        @Override
        public void onItemClick(View view) {

            CarTunesApp.log(LogLevel.VERBOSE, "SearchResultsCursorAdapter.clickedView(), mType=" + mediaType + ", mId=" + itemId);

            // Make sure that the IME is closed, in case the current view is a
            // text entry.
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

            // Artists and albums open a track list through the application context; tracks start
            // playing through the track menu fragment.
            if (mediaType == TrackListType.Artist) {
                TrackListActivity.launchArtist(context, albumArtItem.artist, itemId);
            } else if (mediaType == TrackListType.Album) {
                TrackListActivity.launchAlbum(context, albumArtItem.artist, albumArtItem.album, itemId);
            } else if (mediaType == TrackListType.Track) {
                trackHandler.playTrack(itemId);
            }
        }

        /**
         * Clears trackName so a holder recycled from a track row does not keep the old name.
         */
        public void bindItem(TrackListType type, AlbumArtRequest art, long id) {
            mediaType = type;
            albumArtItem = art;
            itemId = id;
            trackName = null;
        }

        /**
         * Nulls albumArtItem; only artist and album rows use it for menu and launch calls.
         */
        public void bindTrack(String trackName, long itemId) {
            mediaType = TrackListType.Track;
            albumArtItem = null;

            this.trackName = trackName;
            this.itemId = itemId;
        }

        public long getMediaId() {
            return itemId;
        }
    }
}
