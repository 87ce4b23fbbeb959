/*
 * Holds one row of a track list, shown either as a two-line track or a single-line header. The
 * constructor looks up the row's views and adds separator padding chosen by the header style.
 * bindTrack or bindHeader then store the position, id and title that the click handlers need after
 * the holder is recycled. Row clicks go back to the owning adapter's onTrackRowClick, and popup
 * clicks go to the TrackMenuFragment with the title, id and playlist entry id.
 */
package com.selnenix.cartunes.adapters;

import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.CarTunesApp.LogLevel;
import com.selnenix.cartunes.albumart.AlbumArtLazyView;
import com.selnenix.cartunes.fragments.TrackMenuFragment;
import com.selnenix.cartunes.free.R;
import com.selnenix.cartunes.view.ListItemViewHolder;

public class TrackHeaderViewHolder extends ListItemViewHolder {
    /**
     * The header_albumart view may be absent from the inflated layout, so this can be null.
     */
    AlbumArtLazyView artView;
    TextView titleView;
    TextView trackNumberView;
    TextView durationView;

    // Extra data we need to hold on to that isn't stored in the views we have
    long id;
    /**
     * The row's _id (in a playlist list the playlist entry), passed to the popup menu for "Remove
     * from playlist". -1 for rows without one.
     */
    long playlistEntryId;
    String title;
    String subtitle;
    /**
     * The row's position in the adapter's list; TrackListAdapter passes it to playFromCursor when
     * the row is tapped.
     */
    int listPosition;

    TrackMenuFragment clickHandler;
    AbstractTrackCursorAdapter adapter;
    /**
     * One of the TrackListAdapter type constants; it is fixed for the holder's lifetime and
     * decides the padding.
     */
    int headerStyle;

    public TrackHeaderViewHolder(AbstractTrackCursorAdapter adapter, TrackMenuFragment menuHandler, Resources resources, int headerStyle, View itemView) {
        super(itemView);

        this.adapter = adapter;
        this.clickHandler = menuHandler;
        this.headerStyle = headerStyle;

        titleView = (TextView) itemView.findViewById(R.id.header_title);
        trackNumberView = (TextView) itemView.findViewById(R.id.tracknum);
        durationView = (TextView) itemView.findViewById(R.id.duration);
        artView = (AlbumArtLazyView) itemView.findViewById(R.id.header_albumart);

        durationView.setVisibility(View.VISIBLE);

        if (artView != null) {
            artView.applyThemeDefaultArt();
        }

        // Album headers get the separator gap above, the last artist row gets it above and below,
        // and the last album row gets it below; other styles keep the layout's padding.
        if (headerStyle == TrackListAdapter.TYPE_ALBUM_HEADER) {
            int top = (int) resources.getDimension(R.dimen.media_library_artist_album_separator);
            itemView.setPadding(itemView.getPaddingLeft(), top, itemView.getPaddingRight(), itemView.getPaddingBottom());
        } else if (headerStyle == TrackListAdapter.TYPE_ARTIST_LAST) {
            int top = (int) resources.getDimension(R.dimen.media_library_artist_album_separator);
            itemView.setPadding(itemView.getPaddingLeft(), top, itemView.getPaddingRight(), top);
        } else if (headerStyle == TrackListAdapter.TYPE_ALBUM_LAST) {
            int bottom = (int) resources.getDimension(R.dimen.media_library_artist_album_separator);
            itemView.setPadding(itemView.getPaddingLeft(), itemView.getPaddingTop(), itemView.getPaddingRight(), bottom);
        }

        // With no menu handler, the popup control is hidden.
        if (menuHandler == null) {
            hidePopupMenu();
        }
    }

    public void bindTrack(String title, String subtitle, int listPosition, long id) {
        setTwoLines(title, subtitle);

        this.listPosition = listPosition;
        this.id = id;
        // Reset because a holder may be reused after showing a header with its row id.
        playlistEntryId = -1;

        this.title = title;
        this.subtitle = subtitle;
    }

    public void bindHeader(String title, int listPosition, long id, long playlistEntryId) {
        // Headers show one line of text and may carry a playlist entry id for the popup menu.
        setSingleText(title);

        this.listPosition = listPosition;
        this.id = id;
        this.playlistEntryId = playlistEntryId;

        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setTitle(String title) {
        // Changes only the shown text; the stored title used by getTitle and the popup menu keeps
        // its bound value.
        titleView.setText(title);
    }

    public int getHeaderStyle() {
        return headerStyle;
    }

    public int getListPosition() {
        return listPosition;
    }

    public long getId() {
        return id;
    }

    @Override
    public void onPopupMenuClick(View view) {
        // After bindTrack the entry id passed here is -1.
        clickHandler.openPopupMenu(view, title, id, playlistEntryId);
    }

    @Override
    public void onItemClick(View currentView) {
        CarTunesApp.logFormatted(LogLevel.VERBOSE, "TrackListViewHolder.clickedView(): %d", listPosition);
        // Delegates to the adapter; TrackListAdapter starts playback from its cursor at
        // getListPosition().
        adapter.onTrackRowClick(this);
    }
}
