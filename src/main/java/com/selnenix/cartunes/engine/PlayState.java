/*
 * Holds the playback status and the set of reasons playback is paused, and passes every status
 * change to a MediaSessionController that is created and registered in the constructor. Pause
 * reasons exist only while Paused: setting any other status clears them.
 */
package com.selnenix.cartunes.engine;

import android.content.Context;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.CarTunesApp.LogLevel;
import com.selnenix.cartunes.remotecontrol.MediaSessionController;

import java.util.HashSet;
import java.util.Set;

public class PlayState {
    @SuppressWarnings("unused")
    public enum PlayStateEvent {
        PLAYSTATE_CHANGED,
        META_CHANGED,
        QUEUE_CHANGED,
        PLAYBACK_COMPLETE,
        HISTORY_CHANGED
    }

    /**
     * Completed and Stopped share priority 1.
     */
    public enum Status {
        Playing(3),
        Paused(2),
        Completed(1),
        Stopped(1);

        int priority;
        Status(int priority) { this.priority = priority; }
        public int getPriority() { return priority; }
    }

    public enum PauseReason {
        User,
        VoiceSearch,
        TransientLossOfFocus
    }

    /**
     * Null until the first setStatus call, so isPlaying and isPaused both return false before
     * then.
     */
    Status status;
    Set<PauseReason> pauseReasons = new HashSet<PauseReason>();
    Context context;
    PlaybackEngine engine;
    MediaSessionController remoteControl;

    public PlayState(Context context, PlaybackEngine engine) {
        this.context = context;
        this.engine = engine;
        remoteControl = new MediaSessionController(context, engine);
        remoteControl.register();
    }

    void release()
    {
        remoteControl.release();
    }

    MediaSessionController getRemoteControl() { return remoteControl; }

    public boolean isPlaying()
    {
        return status == Status.Playing;
    }

    public boolean isTransientlyPaused()
    {
        return isPaused() && pauseReasons.contains(PlayState.PauseReason.TransientLossOfFocus);
    }

    /**
     * Example: paused for VoiceSearch alone is resumable, but once User is among the reasons it is
     * not.
     */
    public boolean isResumable()
    {
        return isPaused() && !pauseReasons.contains(PlayState.PauseReason.User);
    }

    public boolean isPaused()
    {
        return status == Status.Paused;
    }

    void setStatus(Status newStatus){
        CarTunesApp.logFormatted(LogLevel.VERBOSE, "PlayState.setStatus(), oldStatus=%s, newStatus=%s",
                status, newStatus);
        status = newStatus;
        if (status != Status.Paused)
            clearPauseReasons();
        remoteControl.setPlaybackState(status);
    }

    /**
     * Reasons accumulate, because setting Paused does not clear the existing ones.
     */
    void addPauseReason(PlayState.PauseReason reason)
    {
        setStatus(Status.Paused);
        this.pauseReasons.add(reason);
    }

    boolean removePauseReason(PlayState.PauseReason reason)
    {
        return this.pauseReasons.remove(reason);
    }

    void clearPauseReasons()
    {
        this.pauseReasons.clear();
    }
}
