/*
 * Shared base for the decoder back ends. It holds the play, duck, stop and volume flags, the
 * crossfade plugin and a wake lock, and leaves the decoding itself to subclasses through the
 * abstract methods. Both setDataSource overloads reach the subclass's openSource with exactly one
 * of uri or path set and the other null. Volume and duck changes only store a field and then call
 * updatePlayback, which the subclass uses to apply them. Elapsed play time is kept as a banked
 * total plus the start stamp of the span now running.
 */
package com.selnenix.cartunes.engine;

import android.content.Context;
import android.net.Uri;
import android.os.PowerManager;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.plugins.CrossfadePlugin;

/**
 * Base class for decoder managers; tracks play state, volume and elapsed play time.
 */
public abstract class DecoderManager implements CrossfadePlugin.CrossfadeListener {

    CarTunesApp app;
    PlaybackEngine controller;
    boolean initialized = false;
    boolean ducked = false;
    boolean stopped = false;
    float volume = 1;
    float fadeInVolume = 1;
    float fadeOutVolume = 1;
    CrossfadePlugin crossfadePlugin;
    PowerManager.WakeLock wakeLock;
    long fadeInStepMs;
    int sessionId;
    long fadeOutStepMs;
    long elapsedBase;
    /**
     * A positive value is the wall-clock start of the span now being played. -1 or 0 means nothing
     * is running, so only elapsedBase counts.
     */
    long playStartTime;

    public DecoderManager(Context context, PlaybackEngine playbackController) {
        this.app = CarTunesApp.getInstance(context);
        this.controller = playbackController;

        onCrossfadeSettingsChanged();

        PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        // Not reference-counted, so one release drops the lock however many times it was acquired.
        wakeLock.setReferenceCounted(false);

        CarTunesApp.logFormatted(CarTunesApp.LogLevel.DEBUG, "DecoderManagerAbstract(mCrossfadePlugin=%s)", crossfadePlugin == null ? "null" : "NOT NULL");
    }

    public void setDataSource(String path, int seekPosition) {
        CarTunesApp.logFormatted(CarTunesApp.LogLevel.VERBOSE, "DecoderManagerAbstract.setDataSource(path=%s)", path);
        openSource(null, path, seekPosition);
    }

    public void setDataSource(Uri path, int seekPosition) {
        CarTunesApp.logFormatted(CarTunesApp.LogLevel.VERBOSE, "DecoderManagerAbstract.setDataSource(uri=%s)", String.valueOf(path));
        openSource(path, null, seekPosition);
    }

    public boolean isInitialized() {
        return initialized;
    }

    void updateElapsed() {
        if (playStartTime > 0) {
            // Banks the running span and clears the stamp, so a second call adds nothing. For
            // example, a base of 5000 with a span started 2000 ms ago gives 7000.
            elapsedBase = elapsedBase + (System.currentTimeMillis() - playStartTime);
            playStartTime = -1;
        }
    }

    public long getElapsedTime() {
        // Adds the running span without banking it, so repeated reads keep growing while playing.
        return playStartTime <= 0 ? elapsedBase : elapsedBase + (System.currentTimeMillis() - playStartTime);
    }

    abstract int getDuration();
    abstract int getPosition();
    abstract int initAudioSessionId(int positionMs);

    void setVolume(float volume) {
        this.volume = volume;
        updatePlayback();
    }

    abstract void updatePlayback();
    abstract void onPlaybackChanged();
    abstract void pause();
    abstract void openSource(Uri uri, String path, int seekPosition);
    abstract int seekTo(int frames);
    abstract void play();
    abstract void stop();
    abstract void release();
    abstract void fadeOutAndStop();
    abstract void fadeIn();

    @Override
    public abstract void onCrossfadeSettingsChanged();

    public abstract void onNextItemChanged();

    public void duck() {
        ducked = true;
        updatePlayback();
    }

    public void unduck() {
        ducked = false;
        updatePlayback();
    }

}
