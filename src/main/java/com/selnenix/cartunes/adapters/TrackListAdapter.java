package com.selnenix.cartunes.adapters;

import android.content.Context;

import com.selnenix.cartunes.activities.MediaLibraryActivity.TrackListType;
import com.selnenix.cartunes.engine.ServiceController.ControllerProvider;
import com.selnenix.cartunes.fragments.TrackMenuFragment;

/**
 * Track list whose rows start playback when tapped and mark the currently playing track.
 */
public class TrackListAdapter extends AbstractTrackCursorAdapter {

    ControllerProvider playbackEngine;

    /**
     * Creates an adapter for a track list of the given type.
     */
    public TrackListAdapter(Context context, ControllerProvider mEngine, TrackMenuFragment menuHandler, TrackListType trackListType) {
        super(context, menuHandler, trackListType);

        playbackEngine = mEngine;
    }

    @Override
    public void onTrackRowClick(TrackHeaderViewHolder viewHolder) {
        // A tap on any row starts playback from this adapter's cursor, passing the list position
        // stored in the holder.
        fragment.playFromCursor(this, viewHolder.getListPosition());
    }

    @Override
    public void onTrackRowBound(TrackHeaderViewHolder holder) {
        // Same rule as the search results: with no controller the indicator is left unchanged.
        // Otherwise the row's id is matched against the playing id.
        if (playbackEngine != null && playbackEngine.getController() != null) {
            TrackInfo track = playbackEngine.getController().getCurrentTrack();
            if (track != null && holder.getId() == track.getPlayingId()) {
                holder.setPlayIndicator(blinkAnimation, playbackEngine.getController().isPlaying());
            } else {
                holder.hidePlayIndicator();
            }
        }
    }
}
