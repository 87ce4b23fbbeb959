/*
 * Plays local files or URIs through MediaDecoder instances and handles gapless and crossfade
 * transitions between tracks. decoderListener follows progress and completion. Near the end of a
 * track it calls transition, which moves the playing decoder into fadingDecoder, leaves
 * initialized false, and asks the controller to end the track; openSource installs the next
 * decoder. fadeHandler carries volume ramps as delayed messages that share the fadeInVolume,
 * fadeOutVolume and step fields. play, pause and stop cancel pending ramps first. The transition
 * type and fade lengths come from the crossfade plugin through onCrossfadeSettingsChanged.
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

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.adapters.TrackInfo;
import com.selnenix.cartunes.plugins.CrossfadePlugin;

public class DecoderManagerCustom extends DecoderManager {

    /**
     * The decoder being played. It can be null or stopped between transition and the next
     * openSource, which is why uses of it are guarded by initialized.
     */
    MediaDecoder currentDecoder;
    /**
     * The outgoing decoder of a transition. It is cleared when its fade reaches 0, when it
     * completes, or by stop and pause.
     */
    MediaDecoder fadingDecoder;
    /**
     * How long before the end of a track a crossfade starts, in milliseconds; taken from the
     * plugin's maximum fade duration.
     */
    long crossfadeDurationMs;
    /**
     * Duration and position in milliseconds as last reported by onProgress; both are -1 before any
     * report and 0 right after a transition.
     */
    int duration = -1;
    int position = -1;

    CrossfadePlugin.TransitionType transitionType;

    /**
     * Message 0 ramps volume up by 0.01 every fadeInStepMs ms. Message 1 fades the current
     * decoder out and message 2 the previous one, each by 0.01 every fadeOutStepMs ms.
     */
    Handler fadeHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 0: {
                    // If playback has not started yet, the volume drops to 0, a new ramp is
                    // scheduled, and playback is requested through the controller.
                    if (!controller.getPlayState().isPlaying()) {
                        fadeTo(0, fadeInStepMs);
                        controller.getPlayStateController().play();
                    } else {
                        CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "DecoderManagerCustom.FADEIN: mFadeInVolume=" + fadeInVolume);

                        // From 0 the ramp takes 100 steps to reach 1; with fadeIn's 10 ms step
                        // that is about one second.
                        fadeInVolume += 0.01f;
                        if (fadeInVolume < 1.0f) {
                            sendEmptyMessageDelayed(0, fadeInStepMs);
                        } else {
                            // Clamped so accumulated float steps never leave the volume above 1.
                            fadeInVolume = 1.0f;
                        }

                        setVolume(fadeInVolume);
                    }
                    break;
                }
                case 1: {
                    // Any previous fader is stopped at once, so only the current decoder is heard
                    // fading out.
                    if (fadingDecoder != null) {
                        fadingDecoder.stop();
                        fadingDecoder = null;
                    }

                    // initialized is false between transition and the next openSource, when
                    // currentDecoder may be null.
                    if (!initialized) {
                        break;
                    }

                    fadeOutVolume -= 0.01f;

                    CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "DecoderManagerCustom.FADEOUT: mFadeOutVolume=" + fadeOutVolume);

                    // Once the volume reaches 0, playback is stopped through the controller. With
                    // fadeOutAndStop's 100 ms step, the full fade takes about 10 seconds.
                    if (fadeOutVolume > 0) {
                        // The ducked level keeps the 0.185 factor that updatePlayback uses.
                        if (ducked) {
                            currentDecoder.setVolume(fadeOutVolume * 0.185f);
                        } else {
                            currentDecoder.setVolume(fadeOutVolume);
                        }
                        sendEmptyMessageDelayed(1, fadeOutStepMs);
                    } else {
                        controller.getPlayStateController().stop();
                    }
                    break;
                }
                case 2: {
                    // Does nothing once the outgoing decoder is gone. When its volume reaches 0 it
                    // is stopped and cleared.
                    if (fadingDecoder != null) {
                        fadeOutVolume -= 0.01f;

                        CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "DecoderManagerCustom.FADEOUTPREV: mFadeOutVolume=" + fadeOutVolume);

                        if (fadeOutVolume > 0) {
                            if (ducked) {
                                fadingDecoder.setVolume(fadeOutVolume * 0.185f);
                            } else {
                                fadingDecoder.setVolume(fadeOutVolume);
                            }
                            sendEmptyMessageDelayed(2, fadeOutStepMs);
                        } else {
                            fadingDecoder.stop();
                            fadingDecoder = null;
                            fadeOutVolume = 0;
                        }
                    }
                    break;
                }
            }
        }
    };

    MediaDecoder.Listener decoderListener = new MediaDecoder.Listener() {
        @Override
        public void onDurationChanged(long durationMs) {

            // The stored duration always follows the decoder, but META_CHANGED is dispatched only
            // when the value differs from the track's recorded duration.
            duration = (int) durationMs;
            CarTunesApp.logFormatted(CarTunesApp.LogLevel.VERBOSE, "DecoderManagerCustom.DecoderListener.onInitialized(duration=%d)", durationMs);

            TrackInfo currentTrackInfo = controller.getNowPlaying().getCurrentTrack();
            if (currentTrackInfo != null) {
                if (durationMs != currentTrackInfo.getDuration()) {
                    currentTrackInfo.setDuration(durationMs);
                    ClientTracker.dispatch(PlayState.PlayStateEvent.META_CHANGED);
                } else {
                    currentTrackInfo.setDuration(durationMs);
                }
            }

        }

        @Override
        public void onProgress(long position, long duration) {
            // Crossfade starts early when the remaining time is under the window. For example,
            // with duration 200000 and crossfadeDurationMs 5000 it fires once the position passes
            // 195000. Tracks of 10 seconds or less never start a crossfade here, and neither
            // branch runs after fadeOutAndStop has set stopped.
            if (duration > 10000 && transitionType == CrossfadePlugin.TransitionType.Crossfade
                    && duration - position < crossfadeDurationMs
                    && controller.getNowPlaying().canDoGaplessTransition()
                    && !stopped) {
                // Position and duration read 0 until the next decoder reports progress.
                DecoderManagerCustom.this.position = 0;
                DecoderManagerCustom.this.duration = 0;

                transition();
            } else if (position >= duration - 150L
                    && transitionType == CrossfadePlugin.TransitionType.Gapless
                    && !stopped) {
                // Gapless hands over within 150 ms of the end, for example at 239850 of 240000, so
                // the next track starts without waiting for completion.
                DecoderManagerCustom.this.position = 0;
                DecoderManagerCustom.this.duration = 0;

                transition();
            } else {
                // Otherwise the values are mirrored for getPosition and getDuration.
                DecoderManagerCustom.this.position = (int) position;
                DecoderManagerCustom.this.duration = (int) duration;
            }
        }

        @Override
        public void onStatusChanged(PlayState.Status status) {
            CarTunesApp.logFormatted(CarTunesApp.LogLevel.VERBOSE, "DecoderManagerCustom.DecoderListener.onStatusChanged(status=%s)", status.toString());
            // Completion is the fallback when neither early trigger fired. stopped suppresses it
            // during a fade-out stop.
            if (status == PlayState.Status.Completed && !stopped) {
                transition();
            }
        }
    };

    /**
     * Attached to the outgoing decoder, so its completion only clears fadingDecoder and does not
     * start another transition.
     */
    MediaDecoder.Listener fadeOutListener = new MediaDecoder.Listener() {
        @Override
        public void onStatusChanged(final PlayState.Status status) {
            CarTunesApp.logFormatted(CarTunesApp.LogLevel.VERBOSE, "DecoderManagerCustom.DecoderListener.onStatusChanged(status=%s)", status.toString());
            if (status == PlayState.Status.Completed) {
                fadingDecoder = null;
            }
        }
    };

    public DecoderManagerCustom(Context context, PlaybackEngine controller) {
        super(context, controller);
    }

    @Override
    public void release() {
        // Pending fade steps are dropped so none touch the decoders after the release.
        fadeHandler.removeCallbacksAndMessages(null);

        // stop cancels fades, stops both decoders and releases the wake lock; the decoders are
        // stopped again afterwards because stop only touches currentDecoder when initialized is
        // set.
        stop();
        unduck();
        updateElapsed();
        if (currentDecoder != null) {
            currentDecoder.stop();
        }
        if (fadingDecoder != null) {
            fadingDecoder.stop();
        }
    }

    @Override
    public void fadeIn() {
        // Ramps from the current fadeInVolume in 10 ms steps.
        this.fadeInStepMs = 10;
        fadeHandler.sendEmptyMessageDelayed(0, this.fadeInStepMs);
    }

    @Override
    public int getDuration() {
        return duration;
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public int seekTo(int pos) {
        // Seeking to the current position does nothing. While playing, the volume dips to 0.1 and
        // ramps back up after 80 ms in 1 ms steps (120 / 100 with integer division) to soften the
        // jump.
        if (pos != position) {
            if (currentDecoder != null) {
                currentDecoder.seekTo(pos);
            }
            position = pos;

            if (controller.getPlayState().isPlaying()) {
                fadeToWithDelay(0.1f, 120, 80);
            } else {
                setVolume(1f);
            }
        }
        return pos;
    }


    @Override
    @TargetApi(21)
    public int initAudioSessionId(int sessionId) {
        // A positive id from the caller is kept. Otherwise API 21 and above generate one, and
        // older versions take it from a temporary MediaPlayer.
        if (sessionId > 0) {
            this.sessionId = sessionId;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.sessionId = ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).generateAudioSessionId();
        } else {
            MediaPlayer player = new MediaPlayer();
            this.sessionId = player.getAudioSessionId();
            player.release();
        }

        CarTunesApp.logFormatted(CarTunesApp.LogLevel.DEBUG, "DecoderManagerCustom.initAudioSessionId(id=%d)", this.sessionId);
        return this.sessionId;
    }

    @Override
    void openSource(Uri audioUri, String audioPath, int pos) {
        // Only the current decoder is stopped; fadingDecoder keeps playing, so a crossfade started
        // by transition continues under the new track.
        if (currentDecoder != null) {
            currentDecoder.stop();
        }
        if (audioPath != null) {
            currentDecoder = new MediaDecoder(audioPath);
        } else {
            currentDecoder = new MediaDecoder(app, audioUri);
        }
        currentDecoder.setListener(decoderListener);
        currentDecoder.setAudioSessionId(this.sessionId);
        if (pos > 0) {
            currentDecoder.seekTo(pos);
            this.position = pos;
        } else {
            this.position = 0;
        }

        // Marks currentDecoder as usable again after a transition cleared the flag.
        initialized = true;
        elapsedBase = 0;
    }

    @Override
    void updatePlayback() {
        if (initialized) {
            // Ducking scales the volume by 0.185, so a volume of 1.0 plays at 0.185.
            if (ducked) {
                currentDecoder.setVolume(super.volume * 0.185f);
            } else {
                currentDecoder.setVolume(super.volume);
            }
        }
    }

    @Override
    public void onPlaybackChanged() {
    }

    @Override
    public void play() {
        // Pending ramps are dropped so an old fade cannot change the volume of the track that is
        // starting.
        fadeHandler.removeCallbacksAndMessages(null);

        this.stopped = false;
        // Acquire is skipped when the lock is already held, so one release in stop or pause
        // frees it.
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
        if (initialized) {
            currentDecoder.play();
        }

        int fadeInDuration = -1;

        // While a crossfade's outgoing decoder is still playing, the new track fades in from 0.01
        // over the plugin's fade-in duration; otherwise it starts at full volume.
        if (fadingDecoder != null && fadingDecoder.isPlaying() && transitionType != null
                && (CrossfadePlugin.TransitionType.Crossfade == transitionType)) {
            fadeInDuration = crossfadePlugin.getFadeInDuration();
        }

        if (fadeInDuration > 0) {
            fadeTo(0.01f, fadeInDuration);
        } else {
            setVolume(1f);
        }

        playStartTime = System.currentTimeMillis();
    }

    @Override
    public void stop() {
        fadeHandler.removeCallbacksAndMessages(null);
        if (initialized) {
            currentDecoder.stop();
        }

        // The outgoing decoder is stopped too, so no faded track keeps sounding after stop.
        if (fadingDecoder != null) {
            fadingDecoder.stop();
            fadingDecoder = null;
        }
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        updateElapsed();
    }

    @Override
    public void pause() {
        fadeHandler.removeCallbacksAndMessages(null);
        // Clearing stopped lets the progress and completion transitions run again after a fade-out
        // stop.
        this.stopped = false;

        if (initialized) {
            currentDecoder.pause();
        }

        if (fadingDecoder != null) {
            fadingDecoder.stop();
            fadingDecoder = null;
        }
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        unduck();
        updateElapsed();
    }

    @Override
    public void fadeOutAndStop() {
        // stopped blocks listener-driven transitions while message 1 fades the track out in 100 ms
        // steps.
        stopped = true;

        fadeOutVolume = 1f;
        fadeOutStepMs = 100;
        fadeHandler.sendEmptyMessageDelayed(1, fadeOutStepMs); // fades the current track out
    }

    @Override
    public void onCrossfadeSettingsChanged() {
        // If the plugin is null, the previous transition type and window stay in effect.
        crossfadePlugin = app.getPluginManager().getCrossfadePlugin();
        if (crossfadePlugin != null) {
            transitionType = crossfadePlugin.getTransitionType();
            crossfadeDurationMs = crossfadePlugin.getMaxFadeDuration();
        }
        CarTunesApp.logFormatted(CarTunesApp.LogLevel.VERBOSE, "DecoderManagerCustom.onCrossfadeUpdated(mTransitionType=%s)", String.valueOf(transitionType));
    }

    @Override
    public void onNextItemChanged() {
        // Only the transition type is refreshed here; the crossfade window keeps its last value.
        if (crossfadePlugin != null) {
            transitionType = crossfadePlugin.getTransitionType();
        }
        CarTunesApp.logFormatted(CarTunesApp.LogLevel.VERBOSE, "DecoderManagerCustom.onNextItemChanged(mTransitionType=%s)", String.valueOf(transitionType));
    }


    private void transition() {
        CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "DecoderManagerCustom.transition()");

        // The previous fader is stopped before it is moved into currentDecoder, where it stays
        // stopped until openSource replaces it.
        if (fadingDecoder != null) {
            fadingDecoder.stop();
        }

        MediaDecoder tmp = fadingDecoder;
        // The playing decoder becomes the outgoing one. currentDecoder becomes the stopped old
        // fader or null, and initialized is false until openSource replaces it.
        fadingDecoder = currentDecoder;
        fadingDecoder.setListener(fadeOutListener);
        currentDecoder = tmp;

        initialized = false;

        if (transitionType != null && (CrossfadePlugin.TransitionType.Crossfade == transitionType)) {
            int fadeOutDuration = crossfadePlugin.getFadeOutDuration();
            if (fadeOutDuration > 0) {
                // The fade runs 100 steps, so a 3000 ms fade-out uses 30 ms steps. For
                // non-crossfade transitions the outgoing decoder plays on at its current volume
                // until it completes, and fadeOutListener then clears it.
                fadeOutStepMs = fadeOutDuration / 100;
                fadeOutVolume = 1f;
                fadeHandler.sendEmptyMessageDelayed(2, fadeOutStepMs); // fades the previous track out
            } else {
                fadingDecoder.stop();
                fadingDecoder = null;
            }
        }

        // Runs after the swap, so the controller sees an uninitialized manager when it goes on to
        // the next track.
        controller.getPlayStateController().handleTrackEnded();
    }

    private void fadeTo(float limit, long duration) {
        fadeToWithDelay(limit, duration, 0);
    }

    /**
     * Sets the start volume immediately and computes a step of duration / 100. The first step
     * comes after the given delay, or after one step when the delay is 0. Only message 0 is
     * replaced, so fade-outs already running continue.
     */
    private void fadeToWithDelay(float limit, long duration, long delay) {
        fadeInVolume = limit;
        fadeInStepMs = duration / 100;
        setVolume(fadeInVolume);

        if (delay <= 0) {
            delay = fadeInStepMs;
        }

        fadeHandler.removeMessages(0);
        fadeHandler.sendEmptyMessageDelayed(0, delay);
    }

}
