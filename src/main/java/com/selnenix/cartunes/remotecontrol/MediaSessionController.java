/*
 * Wraps a MediaSessionCompat that exposes the PlaybackEngine to the system and to external
 * controllers, and mirrors its track and play state both as session metadata and as legacy
 * com.android.music sticky broadcasts. register() must run before setPlaybackState, setMetaData or
 * release, because those dereference the session it creates. Transport callbacks from the session
 * are forwarded to the engine's play state controller, and media button intents that reach the
 * session pass through the same press/release filter as MediaButtonIntentReceiver.
 * setPlaybackState and setMetaData each also send a legacy broadcast through
 * sendMetaDataBroadcast.
 */
package com.selnenix.cartunes.remotecontrol;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.activities.MainActivity;
import com.selnenix.cartunes.engine.MediaKeyAction;
import com.selnenix.cartunes.engine.PlayState;
import com.selnenix.cartunes.engine.PlaybackEngine;
import com.selnenix.cartunes.adapters.TrackInfo;

public class MediaSessionController
{
    /**
     * Engine whose now-playing state supplies metadata and whose play state controller receives
     * the transport commands.
     */
    private PlaybackEngine playbackController;
    private Context context;
    /**
     * Null until register(); getSessionToken allows for this, but the other session methods do
     * not.
     */
    private MediaSessionCompat mediaSession;
    private android.support.v4.media.session.MediaControllerCompat mediaController;

    public MediaSessionController(Context context, PlaybackEngine playbackController)
    {
        // Keeps the application context, so the controller does not hold on to a short-lived
        // Activity or Service context.
        this.context = context.getApplicationContext();
        this.playbackController = playbackController;
    }

    public MediaSessionCompat.Token getSessionToken()
    {
        // Returns null before register(), so PlaybackNotification, which asks for the token while
        // it is being built, only gets a real token when updateNotification sets it again later.
        return (mediaSession == null) ? null : mediaSession.getSessionToken();
    }

    public void register()
    {
        CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "MyMediaSesson.register()");
        // Points the session's media button receiver at MediaButtonIntentReceiver in this package;
        // below, it is wrapped in a broadcast PendingIntent.
        final ComponentName mediaButtonReceiver = new ComponentName(context.getPackageName(), MediaButtonIntentReceiver.class.getName());
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(mediaButtonReceiver);
        Intent appIntent = new Intent(context, MainActivity.class);
        appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Tapping the session in the system UI opens MainActivity in a new task; FLAG_IMMUTABLE
        // prevents the sender from filling in or changing the intent.
        PendingIntent mediaPendingIntent = PendingIntent.getActivity(context, 0, appIntent, PendingIntent.FLAG_IMMUTABLE);

        mediaSession = new MediaSessionCompat(context, "CarTunes", mediaButtonReceiver,
                PendingIntent.getBroadcast(context, 0, mediaButtonIntent, PendingIntent.FLAG_IMMUTABLE));
        mediaSession.setCallback(callback);
        // handles media buttons and transport controls
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setPlaybackToLocal(AudioManager.STREAM_MUSIC);
        mediaSession.setSessionActivity(mediaPendingIntent);
        // Metadata is published before activation, so the session never becomes active without it:
        // the current track is used if there is one, otherwise an empty TrackInfo, with no art.
        // This also sends a metachanged broadcast.
        setMetaData(null);
        mediaSession.setActive(true);

        // The controller is bound to this session and is created only after the session is set up
        // and active.
        mediaController = new android.support.v4.media.session.MediaControllerCompat(context, mediaSession);
    }

    public void setPlaybackState(PlayState.Status playstate)
    {
        CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "MyMediaSession.setPlaybackState(): " + playstate.name());

        // legacy music player broadcast
        sendMetaDataBroadcast(playstate == PlayState.Status.Completed ? "com.android.music.playbackcomplete" : "com.android.music.playstatechanged");

        // stop, pause, play, skip to previous/next, set rating, seek, play/pause,
        // play from media id and skip to queue item
        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
        stateBuilder.setActions(6071L);

        // The state code is the status's priority value, and speed is reported as 1.0.
        // getNowPlaying() must be non-null here, unlike in sendMetaDataBroadcast.
        stateBuilder.setState(playstate.getPriority(), playbackController.getNowPlaying().getPosition(), 1.0f);
        mediaSession.setPlaybackState(stateBuilder.build());
    }

    /**
     * Builds the legacy music-player intent from the current track. When nothing is loaded it
     * falls back to an empty TrackInfo, position 0 and playing "false". Receivers read these
     * extras by key, so the key names and the string-typed "playing" value must stay as they are.
     */
    public void sendMetaDataBroadcast(final String what)
    {
        TrackInfo track;
        long position;
        boolean isPlaying = false;
        if (playbackController.getNowPlaying() == null || playbackController.getNowPlaying().getCurrentTrack() == null)
        {
            track = new TrackInfo();
            position = 0;
        }
        else
        {
            track = playbackController.getNowPlaying().getCurrentTrack();
            position = playbackController.getNowPlaying().getPosition();
            isPlaying = playbackController.getPlayState().isPlaying();
        }

        CarTunesApp.logFormatted(CarTunesApp.LogLevel.VERBOSE, "MyMediaSession.sendMetaDataBroadcast(), what=%s", what);
        Intent intent = new Intent(what);
        intent.putExtra("id", track.getPlayingId());
        intent.putExtra("track", track.getTitle());
        intent.putExtra("artist", track.getArtistDisplay());
        intent.putExtra("album", track.getAlbumDisplay());
        intent.putExtra("duration", track.getDuration());
        intent.putExtra("position", position);
        intent.putExtra("playing", isPlaying ? "true" : "false");
        // Being sticky, the broadcast also reaches receivers that register later; they get the
        // last state sent.
        context.sendStickyBroadcast(intent);
    }

    /**
     * Publishes the current track, or an empty TrackInfo when there is none, to the session, after
     * first broadcasting metachanged. The string keys are the values of MediaMetadataCompat's
     * METADATA_KEY_ constants.
     */
    public void setMetaData(Bitmap art)
    {
        TrackInfo track;
        if (playbackController.getNowPlaying() == null || playbackController.getNowPlaying().getCurrentTrack() == null)
        {
            track = new TrackInfo();
        }
        else
        {
            track = playbackController.getNowPlaying().getCurrentTrack();
        }

        CarTunesApp.logFormatted(CarTunesApp.LogLevel.VERBOSE,
                "MyMediaSession.setMetaData: artist=%s, album=%s, title=%s, duration=%d, disc=%d, trackNum=%d, year=%d, albumArt=%s",
                track.getArtistDisplay(), track.getAlbumDisplay(), track.getTitle(), track.getDuration(), track.getTrackNumber(), track.getDiscNumber(), track.getYear(), art != null ? "NOT NULL" : "NULL");

        sendMetaDataBroadcast("com.android.music.metachanged");

        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
        builder.putString("android.media.metadata.ARTIST", track.getArtistDisplay())
                .putString("android.media.metadata.ALBUM", track.getAlbumDisplay())
                .putString("android.media.metadata.ALBUM_ARTIST", track.getArtistDisplay())
                .putString("android.media.metadata.TITLE", track.getTitle())
                .putString("android.media.metadata.DISPLAY_TITLE", track.getTitle())
                .putLong("android.media.metadata.TRACK_NUMBER", track.getTrackNumber())
                .putLong("android.media.metadata.DISC_NUMBER", track.getDiscNumber())
                .putLong("android.media.metadata.YEAR", track.getYear())
                .putLong("android.media.metadata.DURATION", track.getDuration());

        // getConfig() can return null for a bitmap whose format is not a public Config; such a
        // bitmap, like a null art argument, leaves the metadata with no images.
        if (art != null && art.getConfig() != null)
        {
            builder.putBitmap("android.media.metadata.ART", art);
            builder.putBitmap("android.media.metadata.ALBUM_ART", art);
        }

        mediaSession.setMetadata(builder.build());
    }

    /**
     * Ends the session; register() must have run first, and nothing here creates the session
     * again.
     */
    public void release()
    {
        mediaSession.release();
    }

    /**
     * Installed by register(). Play, pause, skip, stop, seek and media button events are passed to
     * the engine's play state controller. Command, media-id, search, queue, fast forward, rewind,
     * rating and custom-action callbacks are only logged.
     */
    MediaSessionCompat.Callback callback = new MediaSessionCompat.Callback()
    {
        @Override
        public void onCommand(String command, Bundle extras, ResultReceiver cb)
        {
            CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "MediaSessonCallback.onCommand=" + command);
        }

        // Returns true only when the key maps to a MediaKeyAction and its phase matches the
        // preference. Everything else returns false, including the other half of a handled press.
        // For example, with the default setting a play key's DOWN event is handled and its UP
        // event is not.
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent)
        {
            CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "MediaSessonCallback.onMediaButtonEvent()");
            if (mediaSession != null && Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonEvent.getAction()))
            {
                KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (event == null)
                {
                    return false;
                }

                MediaKeyAction action = MediaKeyAction.fromKeyEvent(event);
                if (null != action)
                {
                    // event action should match user's preference, user preference is only available for Bluetooth
                    if (event.getAction() == (actsOnKeyRelease(context) ? KeyEvent.ACTION_UP : KeyEvent.ACTION_DOWN))
                    {
                        // Unlike MediaButtonIntentReceiver, which goes through the service, this
                        // path hands the action straight to the engine's controller.
                        playbackController.getPlayStateController().handleEvent(action);
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public void onPlay()
        {
            CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "MediaSessionCallback.onPlay()");
            playbackController.getPlayStateController().play();
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras)
        {
            CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "MediaSessionCallback.onPlayFromMediaId()");
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras)
        {
            CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "MediaSessionCallback.onPlayFromSearch()");
        }

        @Override
        public void onSkipToQueueItem(long id)
        {
            CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "MediaSessionCallback.onSkipToQueueItem()");
        }

        @Override
        public void onPause()
        {
            CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "MediaSessionCallback.onPause()");
            playbackController.getPlayStateController().pause();
        }

        @Override
        public void onSkipToNext()
        {
            CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "MediaSessionCallback.onSkipToNext()");
            playbackController.getPlayStateController().skipToNext(true);
        }

        @Override
        public void onSkipToPrevious()
        {
            CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "MediaSessionCallback.onSkipToPrevious()");
            playbackController.getPlayStateController().previous();
        }

        @Override
        public void onFastForward()
        {
            CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "MediaSessionCallback.onFastForward()");
        }

        @Override
        public void onRewind()
        {
            CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "MediaSessionCallback.onRewind()");
        }

        @Override
        public void onStop()
        {
            CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "MediaSessionCallback.onStop()");
            playbackController.getPlayStateController().stop();
        }

        @Override
        public void onSeekTo(long pos)
        {
            CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "MediaSessionCallback.onSeekTo(), pos=" + pos);
            // The position is narrowed from long to int, so values above Integer.MAX_VALUE
            // milliseconds, about 24.8 days, would wrap.
            playbackController.getPlayStateController().seekTo((int) pos);
        }

        @Override
        public void onSetRating(RatingCompat rating)
        {
            CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "MediaSessionCallback.onSetRating()");
        }

        @Override
        public void onCustomAction(String action, Bundle extras)
        {
            CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "MediaSessionCallback.onCustomAction(), action=" + action);
        }
    };

    /**
     * Reads the same key as MediaButtonIntentReceiver; both must agree for buttons to behave the
     * same on the session path and the broadcast path.
     */
    private boolean actsOnKeyRelease(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("bluetoothButtonUp", false);
    }
}
