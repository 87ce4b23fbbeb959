/*
 * Fills the artist, album and track text views of a track display and opens artist or album
 * listings when they are tapped. showTrack stores the track's ids for the click listeners.
 * showWelcome sets both ids to -1, which the listeners treat as nothing to open. The album view is
 * optional.
 */
package com.selnenix.cartunes.view;

import android.content.Context;
import android.view.View;

import com.selnenix.cartunes.activities.TrackListActivity;
import com.selnenix.cartunes.free.R;
import com.selnenix.cartunes.adapters.TrackInfo;

public class TrackTextHolder {
    private StrokedTextView artistView;
    private StrokedTextView albumView;
    private StrokedTextView trackView;
    private long artistId;
    private long albumId;
    private String albumName;
    private Context context;

    public TrackTextHolder(Context context, View parentView) {
        this.context = context;
        artistView = (StrokedTextView) parentView.findViewById(R.id.artistname);
        albumView = (StrokedTextView) parentView.findViewById(R.id.albumname);
        trackView = (StrokedTextView) parentView.findViewById(R.id.trackname);

        artistView.setOnClickListener(artistClickListener);
        // Tapping the track title opens the album listing, the same as tapping the album line.
        trackView.setOnClickListener(albumClickListener);
        if (albumView != null)
            albumView.setOnClickListener(albumClickListener);
    }

    public void showWelcome() {
        String welcome = context.getResources().getString(R.string.welcome_text);
        trackView.setText(welcome.toUpperCase());
        artistView.setText(R.string.welcome_text2);
        if (albumView != null) {
            albumView.setText("");
            albumView.setVisibility(View.GONE);
        }
        // Negative ids make both click listeners do nothing until showTrack runs.
        artistId = -1;
        albumId = -1;
    }

    public void showTrack(TrackInfo track) {
        artistView.setText(track.getArtistDisplay());
        trackView.setText(track.getTitle());

        if (albumView != null) {
            albumView.setText(track.getAlbumDisplay());
            albumView.setVisibility(View.VISIBLE);
        }
        artistId = track.getArtistId();
        albumId = track.getAlbumId();
        albumName = track.getAlbumDisplay();
    }

    private View.OnClickListener artistClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Ignore the click that ends a drag of the tapped text; a drag of another line does
            // not block it.
            if (artistId < 0 || ((StrokedTextView) v).isDragging())
                return;

            // The artist name is read back from the view rather than stored, so it is whatever
            // showTrack or showWelcome last set.
            TrackListActivity.launchArtist(context, artistView.getText().toString(), artistId);
        }
    };

    private View.OnClickListener albumClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (albumId < 0 || ((StrokedTextView) v).isDragging())
                return;

            // The album name comes from the stored field because the album view may not exist; the
            // artist name still comes from the artist view.
            TrackListActivity.launchAlbum(context, artistView.getText().toString(), albumName, albumId);
        }
    };
}
