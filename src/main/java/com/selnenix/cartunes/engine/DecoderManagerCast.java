/*
 * Plays the now-playing track on a Google Cast receiver instead of a local decoder. It implements
 * the DecoderManager operations by sending load, play, pause and seek requests through the current
 * session's RemoteMediaClient. A session-manager listener and a media-client listener feed
 * syncSessionState and notifyPlaystateChanged. These keep castContext, session and
 * remoteMediaClient in step with the Cast framework and turn receiver status into the controller's
 * PlayState. A load requested while no session or client exists is parked in loadPending and
 * delayedSeekPosition, and syncSessionState replays it once a client is attached; seeks are parked
 * the same way until the receiver reports playing or paused.
 */
package com.selnenix.cartunes.engine;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.albumart.AlbumArtDatabaseManager;
import com.selnenix.cartunes.albumart.AlbumArtRecord;
import com.selnenix.cartunes.cast.CastSessionAdapter;
import com.selnenix.cartunes.adapters.TrackInfo;
import com.selnenix.cartunes.util.StringUtils;

public class DecoderManagerCast extends DecoderManager {

    /**
     * Set by loadNowPlaying when it finds no session or client; syncSessionState then reloads the
     * track from delayedSeekPosition once a client is attached, and clears this flag.
     */
    boolean loadPending = false;

	com.google.android.gms.cast.framework.CastContext castContext;
	com.google.android.gms.cast.framework.CastSession session;
	com.google.android.gms.cast.framework.media.RemoteMediaClient remoteMediaClient;

	/**
	 * Position in milliseconds waiting to be sent to the receiver, or -1 when nothing is pending.
	 * getPosition reports it while it is set, so the target position is shown before the receiver
	 * has actually seeked.
	 */
	int delayedSeekPosition = -1;

	/**
	 * True only after onMetadataUpdated finds the receiver's title and artist equal to the
	 * now-playing track. getPosition and pause check it so they don't act on a different item
	 * still loaded on the receiver.
	 */
	boolean trackLoaded = false;
    /**
     * Last known playback position in milliseconds; -1 before the first load, then refreshed from
     * the receiver by getPosition.
     */
    int position = -1;
    /**
     * Set by loadNowPlaying and cleared once the receiver reports playing or paused. While it is
     * true, an idle status with reason FINISHED is taken to belong to the previous item and does
     * not end the current track.
     */
    boolean trackStarted = false;

	/**
	 * Started, resumed, ended and start-failed events re-run syncSessionState; the other session
	 * events are ignored.
	 */
	private final com.google.android.gms.cast.framework.SessionManagerListener sessionListener = new CastSessionAdapter() {

		@Override
		public void onSessionEnded(com.google.android.gms.cast.framework.CastSession s, int error) {
			// syncSessionState reads the current session from the session manager, so the value
			// stored here is replaced straight away.
			session = s;
			syncSessionState();
		}

		@Override
		public void onSessionStartFailed(com.google.android.gms.cast.framework.CastSession s, int i) {
			session = null;
			syncSessionState();
		}

		@Override
		public void onSessionStarted(com.google.android.gms.cast.framework.CastSession s, String sessionId) {
			session = s;
			syncSessionState();
		}

		@Override
		public void onSessionResuming(com.google.android.gms.cast.framework.CastSession cc, String s) {
		}

		@Override
		public void onSessionStarting(com.google.android.gms.cast.framework.CastSession cc) {
		}

		@Override
		public void onSessionEnding(com.google.android.gms.cast.framework.CastSession cc) {
		}

		@Override
		public void onSessionResumeFailed(com.google.android.gms.cast.framework.CastSession cc, int i) {
		}

		@Override
		public void onSessionResumed(com.google.android.gms.cast.framework.CastSession s, boolean wasSuspended) {
			session = s;
			syncSessionState();
		}

		@Override
		public void onSessionSuspended(com.google.android.gms.cast.framework.CastSession cc, int i) {
		}
	};

    /**
     * Status updates are logged and forwarded to notifyPlaystateChanged; metadata updates decide
     * trackLoaded by comparing the receiver's item with the now-playing track.
     */
    com.google.android.gms.cast.framework.media.RemoteMediaClient.Listener remoteClientListener =
			new com.google.android.gms.cast.framework.media.RemoteMediaClient.Listener() {

        @Override
        public void onStatusUpdated() {
            if (DecoderManagerCast.this.remoteMediaClient == null) {
                CarTunesApp.log(CarTunesApp.LogLevel.WARN, "DecoderManagerCast.RemoteMediaClientListener.onStatusUpdated(mRemoteMediaClient==NULL)");
            } else {
                int playerState = DecoderManagerCast.this.remoteMediaClient.getPlayerState();
                int idleReason = DecoderManagerCast.this.remoteMediaClient.getIdleReason();
                // The label only feeds the debug log. The first matching check wins, and it stays
                // null if none matches.
                String playerStateString = null;

                if (DecoderManagerCast.this.remoteMediaClient.isPlaying()) {
                    playerStateString = "Playing";
                } else if (DecoderManagerCast.this.remoteMediaClient.isBuffering()) {
                    playerStateString = "Buffering";
                } else if (DecoderManagerCast.this.remoteMediaClient.isPaused()) {
                    playerStateString = "Paused";
                } else if (DecoderManagerCast.this.remoteMediaClient.isLoadingNextItem()) {
                    playerStateString = "Loading";
                } else if (playerState == MediaStatus.PLAYER_STATE_UNKNOWN) {
                    playerStateString = "Unknown";
				} else if (playerState == MediaStatus.PLAYER_STATE_IDLE) {
                    playerStateString = "Idle";
                }

                // Once the receiver plays or pauses the newly loaded item, a later FINISHED idle
                // refers to that item, so the guard in notifyPlaystateChanged is lifted.
                if (DecoderManagerCast.this.remoteMediaClient.isPlaying()
                        || DecoderManagerCast.this.remoteMediaClient.isPaused()) {
                    DecoderManagerCast.this.trackStarted = false;
                }

                String sessionState = playerStateString;
                boolean haveSession = false;

                if (DecoderManagerCast.this.remoteMediaClient != null) {
                    haveSession = DecoderManagerCast.this.remoteMediaClient.hasMediaSession();
                    if (DecoderManagerCast.this.remoteMediaClient.getMediaInfo() != null ) {
                        MediaMetadata metadata = DecoderManagerCast.this.remoteMediaClient.getMediaInfo().getMetadata();

                        if (metadata != null) {
                            sessionState = playerStateString + " "
                                    + metadata.getString(com.google.android.gms.cast.MediaMetadata.KEY_TITLE);
                        } else {
                            sessionState = playerStateString;
                        }

                        // Adds the approximate position and stream duration as position/duration,
                        // both in milliseconds.
                        sessionState += " approxPos=" + DecoderManagerCast.this.remoteMediaClient.getApproximateStreamPosition() + "/" + DecoderManagerCast.this.remoteMediaClient.getStreamDuration();
                    }
                }

                CarTunesApp.logFormatted(CarTunesApp.LogLevel.DEBUG, "DecoderManagerCast.RemoteMediaClientListener.onStatusUpdated(%s, playerState=%d, %s, idleReason=%d)",
                        haveSession ? "HAS_SESSION" : "NO_SESSION", playerState, sessionState, idleReason);

                // Runs on every status update, including repeats; the status mapping and any
                // parked seek are handled there.
                notifyPlaystateChanged();
            }
        }

        @Override
        public void onMetadataUpdated() {
			// The client can be cleared by release or syncSessionState while callbacks are still
			// arriving.
			MediaInfo mediaInfo = DecoderManagerCast.this.remoteMediaClient == null ? null : DecoderManagerCast.this.remoteMediaClient.getMediaInfo();

            if (mediaInfo == null) {
                DecoderManagerCast.this.trackLoaded = false;
                CarTunesApp.log(CarTunesApp.LogLevel.DEBUG, "DecoderManagerCast.RemoteMediaClientListener.onMetadataUpdated(mediaInfo=null, mIsCurrentTrackLoaded=false)");
            } else {
                TrackInfo nowPlaying = DecoderManagerCast.this.controller.getNowPlaying().getCurrentTrack();
                // Both sides are trimmed to empty strings, so a null and a blank title compare
                // equal, and "Song " matches "Song".
                String mediaTitle = StringUtils.trimToEmpty(mediaInfo.getMetadata().getString(com.google.android.gms.cast.MediaMetadata.KEY_TITLE));
                String mediaArtist = StringUtils.trimToEmpty(mediaInfo.getMetadata().getString(com.google.android.gms.cast.MediaMetadata.KEY_ARTIST));
                String nowPlayingTitle = StringUtils.trimToEmpty(nowPlaying.getTitle());
                String nowPlayingArtist = StringUtils.trimToEmpty(nowPlaying.getArtistDisplay());

                // Only an exact match on both title and artist marks the track as loaded.
                if (mediaTitle.equals(nowPlayingTitle) && mediaArtist.equals(nowPlayingArtist)) {
                    DecoderManagerCast.this.trackLoaded = true;
                } else {
                    DecoderManagerCast.this.trackLoaded = false;
                }

                CarTunesApp.logFormatted(CarTunesApp.LogLevel.DEBUG, "DecoderManagerCast.RemoteMediaClientListener.onMetadataUpdated(title=%s, artist=%s, mIsCurrentTrackLoaded=%b)",
                        mediaTitle, mediaArtist, DecoderManagerCast.this.trackLoaded);
            }
        }

        @Override
        public void onQueueStatusUpdated() {
            CarTunesApp.log(CarTunesApp.LogLevel.DEBUG, "DecoderManagerCast.RemoteMediaClientListener.onQueueStatusUpdated()");
        }

        @Override
        public void onPreloadStatusUpdated() {
            CarTunesApp.log(CarTunesApp.LogLevel.DEBUG, "DecoderManagerCast.RemoteMediaClientListener.onPreloadStatusUpdated()");
        }

        @Override
        public void onSendingRemoteMediaRequest() {
            CarTunesApp.log(CarTunesApp.LogLevel.DEBUG, "DecoderManagerCast.RemoteMediaClientListener.onSendingRemoteMediaRequest()");
        }
    };


    public DecoderManagerCast(Context context, PlaybackEngine controller) {
		super(context, controller);

		// Attaches the listeners and picks up a Cast session that is already running when the
		// object is created.
		syncSessionState();
	}

	/**
	 * Detaches both listeners so no callbacks reach this instance after it is released. castContext
	 * is kept.
	 */
	@Override
	void release() {
		if(castContext != null) {
			castContext.getSessionManager().removeSessionManagerListener(sessionListener);
		}
		if(remoteMediaClient != null) {
			remoteMediaClient.removeListener(remoteClientListener);
		}
		this.session = null;
		this.remoteMediaClient = null;
	}

	@Override
	void fadeIn() {
	}

	@Override
	int getDuration() {
		// The receiver's duration is not reported through this method.
		return -1;
	}

	@Override
	int getPosition() {

	    // A pending seek target wins. Otherwise the receiver's position is read only when the
	    // current track is loaded and playing or paused, and in every other case the last cached
	    // value is returned. For example, after seekTo(30000) and before the receiver plays, this
	    // returns 30000.
	    if (delayedSeekPosition >= 0) {
	        return delayedSeekPosition;
        } else if (this.trackLoaded && remoteMediaClient != null
				&& (remoteMediaClient.isPlaying() || remoteMediaClient.isPaused())) {
			this.position = (int) remoteMediaClient.getApproximateStreamPosition();
		}

		return this.position;
	}

	@Override
	int seekTo(int pos) {
        // Only records the target. applyDelayedSeek sends it later from onPlaybackChanged or
        // notifyPlaystateChanged.
        this.delayedSeekPosition = pos;
		return pos;
	}

	@Override
	void openSource(Uri audioUri, String audioPath, int pos) {
		loadNowPlaying(pos);
	}

	/**
	 * Resets the playback state, then either parks the load or builds a MediaInfo for the current
	 * track and loads it on the receiver with autoplay, starting at startPosition.
	 */
	void loadNowPlaying(int startPosition){
		// Negative values become 0, so replaying a parked load with delayedSeekPosition -1 starts
		// from the beginning.
		if(startPosition < 0) {
			startPosition = 0;
		}
		this.position = startPosition;
		this.delayedSeekPosition = -1;
		this.elapsedBase = 0;
        this.initialized = true;
		this.trackLoaded = false;
		this.trackStarted = true;

		// The session is read fresh from the session manager rather than taken from the field, and
		// the load uses that session's own client.
		session = castContext.getSessionManager().getCurrentCastSession();
		if (session == null || session.getRemoteMediaClient() == null) {
			// The parked position is the start position after clamping; syncSessionState hands it
			// back when it replays the load.
			this.delayedSeekPosition = startPosition;
			loadPending = true;
		} else {
			TrackInfo track = controller.getNowPlaying().getCurrentTrack();
			String baseURL = app.getPluginManager().getCastServerPlugin().getServerUrl();
			// The stream URL is the cast server plugin's URL with the playing id appended; the
			// fallback art URL below extends this URL.
			String trackURL = baseURL + track.getPlayingId();

			MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
			metadata.putString(com.google.android.gms.cast.MediaMetadata.KEY_TITLE, track.getTitle());
			metadata.putString(com.google.android.gms.cast.MediaMetadata.KEY_ALBUM_ARTIST, track.getArtistDisplay());
			metadata.putString(com.google.android.gms.cast.MediaMetadata.KEY_ARTIST, track.getArtistDisplay());
			metadata.putString(com.google.android.gms.cast.MediaMetadata.KEY_ALBUM_TITLE, track.getAlbumDisplay());
			metadata.putInt(com.google.android.gms.cast.MediaMetadata.KEY_TRACK_NUMBER, track.getTrackNumber());
			metadata.putInt(com.google.android.gms.cast.MediaMetadata.KEY_DISC_NUMBER, track.getDiscNumber());

			AlbumArtRecord albumArtRecord = null;
			String artistName = track.getArtist();
			String albumName = track.getAlbum();

			// The album-art database is consulted only when both artist and album are non-blank.
			if (artistName != null && !artistName.trim().isEmpty() && albumName != null && !albumName.trim().isEmpty()) {
				AlbumArtDatabaseManager mgr = AlbumArtDatabaseManager.getInstance(app);
				albumArtRecord = mgr.findAlbumArt(artistName, albumName);
			}

			// A stored art URL that is not blank is used first. Otherwise the receiver is pointed
			// at an art URL served under the track's URL.
			if (albumArtRecord != null && albumArtRecord.getUrl() != null && !albumArtRecord.getUrl().trim().isEmpty()) {
				// first load local art
				metadata.addImage(new com.google.android.gms.common.images.WebImage(android.net.Uri.parse(albumArtRecord.getUrl())));
			} else {
				// check for art over the plugin
				metadata.addImage(new com.google.android.gms.common.images.WebImage(android.net.Uri.parse(trackURL + "/albumArt?albumArt=true&trackid=" + track.getPlayingId())));
			}

			CarTunesApp.logFormatted(CarTunesApp.LogLevel.INFO, "DecoderManagerCast.loadNowPlaying(url=%s, track=%s, duration=%d)", trackURL, track.getTitle(), track.getDuration());
			MediaInfo mediaInfo = new MediaInfo.Builder(trackURL)
				.setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
				.setContentType(track.getMimeType())
				.setMetadata(metadata)
				.setStreamDuration(track.getDuration())
                .build();

			// position holds startPosition here; true makes the receiver start playing as soon as
			// the item is loaded.
			session.getRemoteMediaClient().load(mediaInfo, true, position);
		}
	}

	@Override
	int initAudioSessionId(int sessionId) {
		// A positive id from the caller is kept. Otherwise API 21 and above generate one from
		// AudioManager, and older versions take the id of a temporary MediaPlayer that is released
		// right away.
		if (sessionId > 0) {
			this.sessionId = sessionId;
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			this.sessionId = ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).generateAudioSessionId();
		} else {
			MediaPlayer player = new MediaPlayer();
			this.sessionId = player.getAudioSessionId();
			player.release();
		}

		return this.sessionId;
	}

	@Override
	void updatePlayback() {
	}

	@Override
	void pause() {
		// The pause request is sent only while the receiver is playing the track that was loaded.
		if (this.trackLoaded && remoteMediaClient != null && remoteMediaClient.isPlaying()) {
			remoteMediaClient.pause();
		}
	}

	@Override
	void play() {
		// No request is sent while the receiver is buffering or already playing.
		if (remoteMediaClient != null && !remoteMediaClient.isBuffering() && !remoteMediaClient.isPlaying()) {
			remoteMediaClient.play();
		}
	}

	@Override
	void stop() {
		// Both stop and fadeOutAndStop pause the receiver.
		pause();
	}

	@Override
	void fadeOutAndStop() {
		pause();
	}

    @Override
    public void onCrossfadeSettingsChanged() {
    }

	@Override
	void onPlaybackChanged() {
		// A seek parked by seekTo is sent once the receiver is playing or paused.
		if (remoteMediaClient != null && delayedSeekPosition >= 0 && (remoteMediaClient.isPlaying() || remoteMediaClient.isPaused())) {
			applyDelayedSeek();
		}
	}

    @Override
    public void onNextItemChanged() {
    }

    /**
     * Re-reads the shared CastContext, moves the session listener to it if it changed, and moves
     * the media-client listener to the current session's client. A parked load is then replayed.
     */
    private void syncSessionState() {
		com.google.android.gms.cast.framework.CastContext newCastContext = com.google.android.gms.cast.framework.CastContext.getSharedInstance(this.app);

		// The listener is added only when the context instance changes, so repeated calls don't
		// register it twice on the same context.
		if (castContext == null || newCastContext != castContext) {
			castContext = newCastContext;
			castContext.getSessionManager().addSessionManagerListener(sessionListener);
		}

		session = castContext.getSessionManager().getCurrentCastSession();

		if (session == null) {
			CarTunesApp.log(CarTunesApp.LogLevel.DEBUG, "DecoderManagerCast.syncSessionState(sessionId=null)");
			// With no session the old client's listener is removed, so its callbacks stop reaching
			// this object.
			if (remoteMediaClient != null) {
                remoteMediaClient.removeListener(remoteClientListener);
            }
			remoteMediaClient = null;
		} else {
            com.google.android.gms.cast.framework.media.RemoteMediaClient newRemoteMediaClient = session.getRemoteMediaClient();
            // If the session has no client yet, the previous client and its listener stay in
            // place.
            if (newRemoteMediaClient != null) {
                if (remoteMediaClient != newRemoteMediaClient) {
                    if (remoteMediaClient != null) {
                        remoteMediaClient.removeListener(remoteClientListener);
                    }
                    remoteMediaClient = newRemoteMediaClient;
                    remoteMediaClient.addListener(remoteClientListener);
                }
            }

            if (loadPending && remoteMediaClient != null) {
                // Replays the parked load from the parked position; both markers are cleared after
                // the call.
                loadNowPlaying(this.delayedSeekPosition);
                loadPending = false;
                delayedSeekPosition = -1;
            }
		}
	}

    /**
     * An idle status with reason FINISHED ends the track through the controller, unless a load has
     * just started. Any other status maps to Playing (which includes buffering), Paused or
     * Stopped, sends a parked seek, and dispatches PLAYSTATE_CHANGED.
     */
    private void notifyPlaystateChanged() {
        if (remoteMediaClient != null) {
            PlayState.Status status = null;
            int mediaStatus = remoteMediaClient.getPlayerState();
            int idleReason = remoteMediaClient.getIdleReason();

            if (mediaStatus == MediaStatus.PLAYER_STATE_IDLE
                    && idleReason == MediaStatus.IDLE_REASON_FINISHED) {
                // Skipped while trackStarted is set, so a FINISHED status left from the previous
                // item does not skip the track that was just loaded.
                if (!this.trackStarted) {
                    controller.getPlayStateController().handleTrackEnded();
                }
			} else {
				if (this.remoteMediaClient.isPlaying() || this.remoteMediaClient.isBuffering()) {
					status = PlayState.Status.Playing;
				} else if (this.remoteMediaClient.isPaused()) {
					status = PlayState.Status.Paused;
				} else {
					status = PlayState.Status.Stopped;
				}

				if (delayedSeekPosition >= 0) {
					applyDelayedSeek();
				}

				// The event is dispatched only when the status actually changes, so repeated
				// status updates don't produce repeated events.
				if (status != null && this.controller.getPlayState().status != status) {
					this.controller.getPlayState().setStatus(status);

					ClientTracker.dispatch(PlayState.PlayStateEvent.PLAYSTATE_CHANGED);
				}
			}
        }
    }

    /**
     * The seek is sent only when the receiver has media and is playing or paused. The marker is
     * then reset to -1, so each parked seek is sent once.
     */
    private void applyDelayedSeek() {
        if (remoteMediaClient != null && delayedSeekPosition >= 0
                && remoteMediaClient.getMediaInfo() != null
                && (remoteMediaClient.isPlaying() || remoteMediaClient.isPaused())) {
            CarTunesApp.logFormatted(CarTunesApp.LogLevel.VERBOSE, "DecoderManagerCast.applyDelayedSeek(pos=%d)", delayedSeekPosition);

            remoteMediaClient.seek(delayedSeekPosition);
            delayedSeekPosition = -1;
        }
    }
}
