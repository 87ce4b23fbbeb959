/*
 * Plays audio through Android MediaPlayer with two players: currentPlayer holds the track being
 * opened or played, and previousPlayer holds the outgoing track during a crossfade or gapless
 * handover. A Handler drives the timed work by message code: 0 steps a fade-in, 1 steps a fade-out
 * and then stops, 2 fades out previousPlayer, 3 runs the track transition, 4 retries with
 * playOrSkip and 5 releases the wake lock. scheduleTrackTransition posts message 3 ahead of the
 * track end, timed from the crossfade settings. The transition moves currentPlayer into
 * previousPlayer, and the next openSource and play then either chain the new player for gapless or
 * fade it in for crossfade. The shared flags initialized and stopped decide which path the handler
 * and the player callbacks take.
 */
package com.selnenix.cartunes.engine;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.free.R;
import com.selnenix.cartunes.plugins.CrossfadePlugin;

public class DecoderManagerNative extends DecoderManager {
    /**
     * The player for the track being opened or played. It is replaced by a new one after a media
     * server death and on each track transition.
     */
    MediaPlayer currentPlayer;
    /**
     * The outgoing player. It keeps playing through a crossfade or gapless handover and is
     * released when it completes, when it has faded out, or on pause or stop.
     */
    MediaPlayer previousPlayer;
    /**
     * Set by openSource when the previous player was chained with setNextMediaPlayer, so play()
     * does not start the player a second time.
     */
    boolean transitioning = false;


    MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // When the outgoing player completes, it is only released, because the track change
            // already happened when message 3 ran.
            if (mp == DecoderManagerNative.this.previousPlayer && DecoderManagerNative.this.previousPlayer != null) {
                CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "DecoderManagerNative.OnCompletionListener(): for previous track");
                DecoderManagerNative.this.releasePreviousPlayer();
            } else if (DecoderManagerNative.this.stopped) {
                // stopped is set by fadeOutAndStop, so a track that ends during that fade-out
                // stops playback instead of moving on.
                DecoderManagerNative.this.controller.getPlayStateController().stop();
            } else {
                CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "DecoderManagerNative.OnCompletionListener(): normal transition type");
                DecoderManagerNative.this.controller.getPlayStateController().handleTrackEnded();
                // The wake lock has a 30 second cap and is released when the handler reaches
                // message 5, so the device stays awake while the track change is handled.
                DecoderManagerNative.this.wakeLock.acquire(30000L);
                DecoderManagerNative.this.handler.sendEmptyMessage(5);
            }

        }
    };


    /**
     * A dead media server makes the player unusable, so it is replaced by a new player on the same
     * audio session and marked uninitialized, and message 4 asks the controller to play or skip
     * two seconds later. Returning false for other errors lets MediaPlayer go on to call the
     * completion listener, as its documented error contract states.
     */
    MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int msg, int extra) {
            CarTunesApp.logException(new RuntimeException("DecoderManagerNative.OnErrorListener, msg=" + msg));

            boolean handled = true;
            switch (msg) {
                case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                    DecoderManagerNative.this.initialized = false;
                    currentPlayer.release();
                    currentPlayer = new MediaPlayer();
                    currentPlayer.setWakeMode(app, PowerManager.PARTIAL_WAKE_LOCK);
                    currentPlayer.setAudioSessionId(DecoderManagerNative.this.sessionId);

                    updatePlayback();

                    handler.sendMessageDelayed(handler.obtainMessage(4), 2000L);
                    break;

                default:
                    CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "DecoderManagerNative.OnErrorListener(" + msg + "," + extra + ")");
                    handled = false;
            }
            return handled;
        }
    };

    /**
     * Each fade step posts its own message code again until the volume reaches its limit, so
     * removing a code stops that fade or transition.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (controller.getPlayState().isPlaying()) {
                        CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "DecoderManagerNative: FADEIN mFadeInVolume=" + DecoderManagerNative.this.fadeInVolume);
                        // Each step adds 0.01, so a full fade takes about 100 steps of
                        // fadeInStepMs ms. For example, 30 ms steps take about 3 s.
                        fadeInVolume += 0.01f;
                        if (fadeInVolume < 1.0f) {
                            handler.sendEmptyMessageDelayed(0, fadeInStepMs);
                        } else {
                            fadeInVolume = 1.0f;
                        }
                        setVolume(fadeInVolume);
                    } else {
                        // If playback has not started yet, the volume is set to silence and the
                        // controller is asked to play, and the next step begins the ramp.
                        fadeInVolume = 0.0f;
                        setVolume(fadeInVolume);
                        controller.getPlayStateController().play();
                        handler.sendEmptyMessageDelayed(0, fadeInStepMs);
                    }
                    break;
                case 1:
                    // The outgoing player is dropped at once, so only the current track fades out.
                    if (previousPlayer != null) {
                        previousPlayer.stop();
                        previousPlayer.release();
                        previousPlayer = null;
                    }

                    // Fades only while a source is open. If the volume reaches zero, playback stops.
                    if (DecoderManagerNative.this.initialized) {
                        DecoderManagerNative.this.fadeOutVolume -= 0.01f;
                        CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "DecoderManagerNative.FADEOUT: mFadeOutVolume=" + DecoderManagerNative.this.fadeOutVolume);
                        if (DecoderManagerNative.this.fadeOutVolume > 0.0f) {
                            if (ducked) {
                                // While ducked, volume is held at 18.5% of the fade volume, the same
                                // scale updatePlayback uses.
                                currentPlayer.setVolume(DecoderManagerNative.this.fadeOutVolume * 0.185f, DecoderManagerNative.this.fadeOutVolume * 0.185f);
                            } else {
                                currentPlayer.setVolume(DecoderManagerNative.this.fadeOutVolume, DecoderManagerNative.this.fadeOutVolume);
                            }
                            handler.sendEmptyMessageDelayed(1, fadeOutStepMs);
                        } else {
                            // Reaching zero stops playback through the controller, and the fade
                            // ends because no further step is posted.
                            DecoderManagerNative.this.controller.getPlayStateController().stop();
                        }
                    }
                    break;
                case 2:
                    // If previousPlayer is already gone, the fade simply ends without posting
                    // another step.
                    if (previousPlayer != null) {
                        DecoderManagerNative.this.fadeOutVolume -= 0.01f;
                        CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "DecoderManagerNative: FADEOUTPREV mFadeOutVolume=" + DecoderManagerNative.this.fadeOutVolume);
                        if (DecoderManagerNative.this.fadeOutVolume > 0.0f) {
                            if (ducked) {
                                previousPlayer.setVolume(DecoderManagerNative.this.fadeOutVolume * 0.185f, DecoderManagerNative.this.fadeOutVolume * 0.185f);
                            } else {
                                previousPlayer.setVolume(DecoderManagerNative.this.fadeOutVolume, DecoderManagerNative.this.fadeOutVolume);
                            }
                            handler.sendEmptyMessageDelayed(2, fadeOutStepMs);
                        } else {
                            // The fade has ended. The player is released and the volume pinned at 0
                            // so it cannot go negative before the next fade.
                            releasePreviousPlayer();
                            DecoderManagerNative.this.fadeOutVolume = 0.0f;
                        }
                    }
                    break;
                case 3:
                    // If more than 30 s remain when message 3 fires, it is scheduled again from
                    // the current remaining time instead of switching tracks.
                    if (getRemainingTime() > 30000) {
                        scheduleTrackTransition();
                    } else if (controller.getPlayOrder().hasNextTrack()) {
                        CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "DecoderManagerNative: TRACKTRANSITION triggered");

                        // A player left over from an earlier transition is released before the
                        // current one takes its place.
                        releasePreviousPlayer();

                        // The finished track keeps playing in previousPlayer while a fresh player
                        // on the same audio session becomes current. initialized stays false until
                        // openSource prepares it.
                        previousPlayer = currentPlayer;
                        currentPlayer = new MediaPlayer();
                        currentPlayer.setWakeMode(app, PowerManager.PARTIAL_WAKE_LOCK);
                        currentPlayer.setAudioSessionId(DecoderManagerNative.this.sessionId);
                        updatePlayback();

                        DecoderManagerNative.this.initialized = false;
                        // For crossfade, the outgoing player fades out over the plugin's fade-out
                        // time, or is reset and released at once when that time is zero or less.
                        // For other types it keeps playing, so a gapless openSource can chain onto
                        // it.
                        if ((DecoderManagerNative.this.crossfadePlugin != null) && (CrossfadePlugin.TransitionType.Crossfade == DecoderManagerNative.this.crossfadePlugin.getTransitionType())) {
                            int maxFadeOutDuration = DecoderManagerNative.this.crossfadePlugin.getFadeOutDuration();
                            if (maxFadeOutDuration > 0) {
                                // 100 volume steps over the fade-out time. For example, 5000 ms
                                // gives 50 ms per step.
                                fadeOutStepMs = (maxFadeOutDuration / 100);
                                fadeOutVolume = 1.0f;
                                handler.sendEmptyMessageDelayed(2, fadeOutStepMs);
                            } else {
                                previousPlayer.reset();
                                previousPlayer.release();
                                previousPlayer = null;
                            }
                        }
                        DecoderManagerNative.this.controller.getPlayStateController().handleTrackEnded();
                    }
                    break;
                case 4:
                    DecoderManagerNative.this.controller.getPlayStateController().playOrSkip();
                    break;
                case 5:
                    // Pairs with the timed acquire in the completion listener.
                    DecoderManagerNative.this.wakeLock.release();
                    break;
            }
        }
    };

    public DecoderManagerNative(Context context, PlaybackEngine controller) {
        super(context, controller);
        // The audio session id is not set here. The engine passes it in through initAudioSessionId.
        this.currentPlayer = new MediaPlayer();
        // A partial wake lock lets MediaPlayer keep the CPU running for playback while the screen
        // is off.
        this.currentPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
    }

    /**
     * Also drops every pending handler message, so no fade or transition runs on the released
     * players.
     */
    @Override
    public void release() {
        // stop() stops and resets the current player before it is released.
        stop();
        this.currentPlayer.release();
        releasePreviousPlayer();

        updateElapsed();

        this.handler.removeCallbacksAndMessages(null);
        this.wakeLock.release();
    }

    /**
     * A playing player is reset first, which stops its output before its resources are freed.
     */
    private void releasePreviousPlayer() {
        if (this.previousPlayer != null) {
            if (this.previousPlayer.isPlaying()) {
                this.previousPlayer.reset();
            }
            this.previousPlayer.release();
            this.previousPlayer = null;
        }
    }

    /**
     * A positive seekPos is taken as an existing session id and applied to the player, so a
     * replacement decoder keeps the engine's session. Zero or less adopts the player's own id.
     * Either way, sessionId is used for players created later.
     */
    @Override
    public int initAudioSessionId(int seekPos) {
        if (seekPos > 0) {
            this.sessionId = seekPos;
            this.currentPlayer.setAudioSessionId(seekPos);
        } else {
            this.sessionId = this.currentPlayer.getAudioSessionId();
        }
        return this.sessionId;
    }

    /**
     * Prepares currentPlayer synchronously from uri, or from path when uri is null, and then
     * applies the volume through updatePlayback.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    void openSource(Uri uri, String path, int initialSeekPos) {
        boolean shouldGapless = false;
        if ((this.crossfadePlugin != null) && (CrossfadePlugin.TransitionType.Gapless == this.crossfadePlugin.getTransitionType())) {
            shouldGapless = true;
        }
        try {
            this.currentPlayer.reset();
            this.currentPlayer.setOnPreparedListener(null);
            if (uri != null) {
                this.currentPlayer.setDataSource(this.app, uri);
            } else {
                this.currentPlayer.setDataSource(path);
            }
            this.currentPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            this.currentPlayer.prepare();
            if (initialSeekPos > 0) {
                int seekPos = initialSeekPos;
                // Example: a 200000 ms track with a saved position of 199500 seeks to 199000, so
                // it never opens right at its end.
                if (seekPos > this.currentPlayer.getDuration() - 1000) {
                    seekPos = this.currentPlayer.getDuration() - 1000;
                }
                this.currentPlayer.seekTo(seekPos);
            }
            updatePlayback();

            // Chaining works only while the outgoing player is still playing. Otherwise the new
            // player is started normally in play().
            if ((this.previousPlayer != null) && (this.previousPlayer.isPlaying()) && (shouldGapless)) {
                this.transitioning = true;
                this.previousPlayer.setNextMediaPlayer(this.currentPlayer);
            } else {
                this.transitioning = false;
            }
            this.currentPlayer.setOnCompletionListener(this.completionListener);
            this.currentPlayer.setOnErrorListener(this.errorListener);

            // A fresh elapsed base and the initialized flag let the duration, position, seek and
            // transition methods work on this source.
            this.elapsedBase = 0L;
            this.initialized = true;
        } catch (Exception ex) {
            // On any failure the player is reset and left uninitialized, so getDuration and
            // getPosition return -1 and no transition is scheduled. The user sees a toast.
            CarTunesApp.logException(ex);
            this.currentPlayer.reset();
            this.initialized = false;

            CarTunesApp.showToastOnMainThread(this.app, R.string.file_open_error);
        }
    }

    /**
     * A chained player starts by itself when the previous one completes, so it is not started
     * again here.
     */
    @Override
    public void play() {
        this.stopped = false;

        if (!this.transitioning) {
            this.currentPlayer.start();

            int initialFadeTime = -1;
            // A fade-in happens only for crossfade while the outgoing track is still playing.
            // Example: a 2000 ms fade-in gives 20 ms steps, starting at volume 0.01.
            if ((this.previousPlayer != null) && (this.previousPlayer.isPlaying()) && (this.crossfadePlugin != null)) {
                if (CrossfadePlugin.TransitionType.Crossfade == this.crossfadePlugin.getTransitionType()) {
                    initialFadeTime = this.crossfadePlugin.getFadeInDuration();
                }
            }

            if (initialFadeTime > 0) {
                this.fadeInVolume = 0.01F;
                this.fadeInStepMs = (initialFadeTime / 100);
                setVolume(this.fadeInVolume);

                this.handler.sendEmptyMessageDelayed(0, this.fadeInStepMs);
            } else {
                updatePlayback();
            }
        }

        // Cleared so the next play() call starts the player normally.
        this.transitioning = false;

        // Any pending transition is replaced by one timed from the new playback state.
        this.handler.removeMessages(3);
        scheduleTrackTransition();

        this.playStartTime = System.currentTimeMillis();
    }

    @Override
    public void stop() {
        // Removing message 3 first keeps a pending transition from swapping players after the
        // stop.
        this.handler.removeMessages(3);
        if (this.currentPlayer.isPlaying()) {
            this.currentPlayer.stop();
        }
        releasePreviousPlayer();

        this.currentPlayer.reset();
        this.initialized = false;
        updateElapsed();
    }

    /**
     * Clears stopped so a later completion moves on normally, and cancels the pending transition.
     * play schedules it again.
     */
    @Override
    public void pause() {
        this.handler.removeMessages(3);
        this.stopped = false;

        if (this.currentPlayer.isPlaying()) {
            this.currentPlayer.pause();
        }
        releasePreviousPlayer();

        updateElapsed();
    }

    @Override
    public int getDuration() {
        // -1 means no source is open.
        return isInitialized() ? this.currentPlayer.getDuration() : -1;
    }

    @Override
    public int getPosition() {
        return isInitialized() ? this.currentPlayer.getCurrentPosition() : -1;
    }

    int getRemainingTime() {
        // Remaining milliseconds, or -1 when no source is open, which keeps
        // scheduleTrackTransition from scheduling anything.
        return isInitialized() ? this.currentPlayer.getDuration() - this.currentPlayer.getCurrentPosition() : -1;
    }

    /**
     * Clamps the position to the range from 0 to duration minus 1000 and returns the value used.
     * Example: with a 60000 ms duration, 59800 becomes 59000 and -200 becomes 0. With no source
     * open, the request is returned unchanged. The pending transition is cancelled because its
     * delay was computed from the old position.
     */
    @Override
    public int seekTo(int pos) {
        if (isInitialized()) {
            int seekPos = pos;
            if (seekPos > getDuration() - 1000) {
                seekPos = getDuration() - 1000;
            } else if (seekPos < 0) {
                seekPos = 0;
            }

            this.handler.removeMessages(3);

            this.currentPlayer.seekTo(seekPos);
            return seekPos;
        }
        return pos;
    }

    @Override
    public void onNextItemChanged() {
        scheduleTrackTransition();
    }

    @Override
    void updatePlayback() {
        // Applies only while a source is open. While ducked, the volume is cut to 18.5%, so 0.8
        // becomes 0.148.
        if (this.initialized) {
            if (this.ducked) {
                this.currentPlayer.setVolume(this.volume * 0.185F, this.volume * 0.185F);
            } else {
                this.currentPlayer.setVolume(this.volume, this.volume);
            }
        }
    }


    /**
     * Steps of 0.01 every 10 ms take a ramp from silence to full volume in about 1 s.
     */
    @Override
    public void fadeIn() {
        this.fadeInStepMs = 10L;
        this.handler.sendEmptyMessageDelayed(0, 10L);
    }


    /**
     * Steps of 0.01 every 100 ms take the volume from 1.0 to zero in about 100 steps, roughly 10
     * s, before playback stops.
     */
    @Override
    public void fadeOutAndStop() {
        this.stopped = true;
        this.fadeOutVolume = 1.0f;
        this.fadeOutStepMs = 100L;
        this.handler.sendEmptyMessageDelayed(1, this.fadeOutStepMs);
    }

    /**
     * Reads the plugin again, which can be null, and reschedules the transition with the new
     * timing.
     */
    @Override
    public void onCrossfadeSettingsChanged() {
        this.crossfadePlugin = this.app.getPluginManager().getCrossfadePlugin();

        CarTunesApp.logFormatted(CarTunesApp.LogLevel.VERBOSE, "DecoderManagerCustom.onCrossfadeUpdated(mCrossfadePlugin=%s)", this.crossfadePlugin == null ? "NULL" : "NOT NULL");

        scheduleTrackTransition();
    }

    @Override
    public void onPlaybackChanged() {
        scheduleTrackTransition();
    }

    /**
     * Cancels any pending transition and posts message 3 again. Nothing is scheduled without a
     * crossfade plugin, when the track or its remaining part is under 10 s, after fadeOutAndStop,
     * or for a transition type other than Crossfade and Gapless.
     */
    public void scheduleTrackTransition() {
        long delayMs;

        if (this.handler != null) {
            this.handler.removeMessages(3);
        }

        if ((this.crossfadePlugin != null) && (getRemainingTime() >= 10000) && (getDuration() >= 10000) && (!this.stopped)) {

            CrossfadePlugin.TransitionType transitionType = this.crossfadePlugin.getTransitionType();
            if (CrossfadePlugin.TransitionType.Crossfade == transitionType) {
                long crossfadeStart = this.crossfadePlugin.getMaxFadeDuration();
                // Example: 180000 ms remaining and a maximum fade of 8000 ms post the transition
                // in 172000 ms, so the switch starts 8 s before the end.
                delayMs = getRemainingTime() - crossfadeStart;
                if (delayMs < 0L) {
                    delayMs = 0L;
                }
                CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "DecoderManagerNative.scheduleTrackTransition(): schedule TRACKTRANSITION for crossfade in " + delayMs + "ms (crossfadeStart=" + crossfadeStart + "ms)");
                this.handler.sendMessageDelayed(this.handler.obtainMessage(3), delayMs);
            } else if (CrossfadePlugin.TransitionType.Gapless == transitionType) {
                // Gapless switches 1.8 s before the end, while the old player is still playing so
                // the new one can be chained to it. Example: duration 240000 and position 60000
                // give a delay of 178200 ms.
                long gapBuffer = 1800L;

                delayMs = getDuration() - gapBuffer - getPosition();
                if (delayMs < 0L) {
                    delayMs = 0L;
                }
                CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "DecoderManagerNative.scheduleTrackTransition(): schedule TRACKTRANSITION for gapless in " + delayMs + "ms");
                this.handler.sendMessageDelayed(this.handler.obtainMessage(3), delayMs);
            }
        }
    }
}
