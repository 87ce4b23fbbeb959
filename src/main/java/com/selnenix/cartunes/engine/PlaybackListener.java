package com.selnenix.cartunes.engine;

/**
 * Receives play-state events and general playback updates from ClientTracker.
 */
public interface PlaybackListener {
    void onPlayStateEvent(PlayState.PlayStateEvent event);

    void onPlaybackUpdated();
}
