package com.selnenix.cartunes.engine;

/**
 * Receives play-state events and general playback updates from ClientTracker. Implementers use
 * onServiceConnected or onRefresh for the general update, so both default to no-ops.
 */
public interface PlaybackListener {
    void onPlayStateChanged(PlayState.PlayStateEvent event);

    default void onServiceConnected() {}

    default void onRefresh() {}
}
