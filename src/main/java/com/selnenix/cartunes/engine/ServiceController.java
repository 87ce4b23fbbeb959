/*
 * Client-side front end to playback. It starts MediaPlaybackService when storage permission
 * allows, registers the caller's listener with ClientTracker, and forwards commands and queries to
 * the process-wide PlaybackEngine singleton. Each method checks for a null engine first. Queries
 * then fall back to -1, null, false, 0 or an empty array, and commands do nothing or only log.
 * "Connected" means only that the singleton exists, not that connect was called.
 */
package com.selnenix.cartunes.engine;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.selnenix.cartunes.AlbumArtUrls;
import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.adapters.TrackInfo;
import com.selnenix.cartunes.engine.PlayState.PauseReason;
import com.selnenix.cartunes.free.R;

public class ServiceController {
	Context context;
	PlaybackListener listener;	
	
	public interface ControllerProvider {
		ServiceController getController();
	}
	
	public ServiceController(Context context, PlaybackListener listener) {
		// Defaults to starting the service at construction.
		this(context, listener, true);
	}
	
	/**
	 * When startService is false, construction does not try to start the service; connect
	 * does it later.
	 */
	public ServiceController(Context context, PlaybackListener listener, boolean startService) {
		this.context = context;
		this.listener = listener;
		
		if(startService) {
			startService();
		}
	}
	
	private void startService() {
		// Without storage permission the service is not started; the start goes through the
		// application context rather than the caller's context.
		if(!CarTunesApp.hasStoragePermission(context)) return;
		
		Intent i = new Intent(context, MediaPlaybackService.class);
		context.getApplicationContext().startService(i);
	}
	
	public void connect() {
		// Each connect tries to start the service again. The listener is registered only when it
		// is non-null and checkStoragePermission passes, and disconnect removes it, so the two
		// calls should be paired.
		startService();
		if(listener == null) return;
		if(!CarTunesApp.checkStoragePermission(context)) return;
		ClientTracker.addListener(listener);
	}
	
	public void disconnect() {
		if(listener != null) {
			ClientTracker.removeListener(listener);
		}
	}
	
	PlaybackEngine getEngine() {
		// The engine is looked up on every call instead of being cached, so connection checks
		// always reflect the current singleton.
		return PlaybackEngine.getInstance();
	}
	
	public boolean isConnected() {
		return this.getEngine() != null;
	}
	
	public boolean isDisconnected() {
		return this.getEngine() == null;
	}
	
	public boolean isPlaying() {
		return this.isConnected() && this.getEngine().getPlayState().isPlaying();
	}
	
	public int getQueuePosition() {
		// -1 signals no engine, as for the other integer queries below.
		return this.isDisconnected() ? -1 : this.getEngine().getNowPlaying().getQueue().getPosition();
	}
	
	public long getPosition() {
		return this.isDisconnected() ? -1 : this.getEngine().getNowPlaying().getPosition();
	}
	
	public int getRepeatMode() {
		return this.isDisconnected() ? -1 : this.getEngine().getPlayOrder().getRepeatMode();
	}
	
	public int getShuffleMode() {
		return this.isDisconnected() ? -1: this.getEngine().getPlayOrder().getShuffleMode();
	}
	
	public void play() {
		if(this.getEngine() != null) {
			this.getEngine().getPlayStateController().play();
		}
		else {
			CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "ServiceController.play(), getEngine() is null");
		}
	}
	
	public TrackInfo getCurrentTrack() {
		return this.isDisconnected() ? null : this.getEngine().getNowPlaying().getCurrentTrack();
	}
	
	public TrackInfo getTrackAt(int position, boolean unplayed) {
		return this.isDisconnected() ? null : this.getEngine().getNowPlaying().getQueue().getTrackAt(position, unplayed);
	}
	
	public int getSequenceIndex() {
		return this.isDisconnected() ? -1 : this.getEngine().getPlayOrder().getSequenceIndex();
	}
	
	public boolean isManualSkip() {
		return this.isDisconnected() ? false : this.getEngine().getPlayOrder().isManualSkip();
	}
	
	public int getPlaylistSize() {
		// Returns 0 rather than -1 when there is no engine, so the result can be used directly as
		// a count.
		NowPlaying nowPlaying = this.isConnected() ? this.getEngine().getNowPlaying() : null;
		return nowPlaying != null ? nowPlaying.getQueue().size() : 0;
	}
	
	public long[] getQueueIds() {
		NowPlaying nowPlaying = this.isConnected() ? this.getEngine().getNowPlaying() : null;
		// Returns an empty array rather than null when there is no engine.
		return nowPlaying != null ? nowPlaying.getQueue().getIds() : new long[]{};
	}
	
	public void pauseWith(PauseReason reason) {
		if(this.isConnected()) {
			this.getEngine().getPlayStateController().pauseFor(reason);
		}	
	}
	
	public void doPauseResume() {
		if(this.isDisconnected()) {
			CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "ServiceController.doPauseResume(), getEngine() is null");
		} else if(this.getEngine().getPlayState().isPlaying()) {
			this.getEngine().getPlayStateController().pause();
		} else {
			this.getEngine().getPlayStateController().play();
		}
	}
	
	/**
	 * Resumes playback paused for a voice search, once the recognizer has returned.
	 */
	public void resumeAfterVoiceSearch() {
		if(this.isConnected()) {
			this.getEngine().getPlayStateController().resumeAfter(PauseReason.VoiceSearch);
		}
	}
	
	public void doPrev(boolean force) {
		if(this.isConnected()) {
			this.getEngine().getPlayStateController().skipToPrevious(force);
		} else {
			CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "ServiceController.doPrev(), getEngine() is null");
		}	
	}
	
	/**
	 * Always passes true to skipToNext.
	 */
	public void doNext() {
		if(this.isConnected()) {
			this.getEngine().getPlayStateController().skipToNext(true);
		} else {
			CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "ServiceController.doNext(), getEngine() is null");
		}
	}
	
	public void stop() {
		if(this.isConnected()) {
			this.getEngine().getPlayStateController().stop();
		}
	}

	public void clearQueue(boolean clearPlayOrder) {
		if(this.isConnected()) {
			this.getEngine().getPlayStateController().clearQueue(clearPlayOrder);
		}
	}

	public void cycleRepeatMode() {
		if(this.isConnected()) {
			this.getEngine().getPlayOrder().cycleRepeatMode();
		}	
	}

	public void toggleShuffleMode() {
		if(this.isConnected()) {
			this.getEngine().getPlayOrder().toggleShuffleMode();
		}
	}
	
	public void enableInfinitePlaylist() {
		if(this.isConnected()) {
			this.getEngine().getPlayStateController().startInfinitePlaylist();
			CarTunesApp.showToast(context, R.string.infinite_playlist_on);		
		}
	}

	public void toggleInfinitePlaylist() {
		if(this.isConnected()) {
			this.getEngine().getPlayStateController().toggleInfinitePlaylist();
		}
	}

	public void seekTo(int position) {
		if(this.isConnected()) {
			this.getEngine().getPlayStateController().seekTo(position);
		}
	}

	public void onPlaybackChanged() {
		if(this.isConnected()) {
			this.getEngine().getPlayStateController().onPlaybackChanged();
		}
	}

	public void playUri(Uri uri) {
		if(this.isConnected()) {
			this.getEngine().getPlayStateController().openAndPlay(uri);
		}
	}

	public long getCurrentTrackId() {
		// -1 when there is no engine or no current track.
		return this.isConnected() && this.getEngine().getNowPlaying().getCurrentTrack() != null ? this.getEngine().getNowPlaying().getCurrentTrack().getPlayingId() : -1;
	}

	public void playQueuePosition(int queuePosition) {
		if(this.isConnected()) {
			this.getEngine().getPlayStateController().playQueuePosition(queuePosition);
		}
	}

	public void moveTo(int position) {
		if(this.isConnected()) {
			// position is an index into the play order, passed to playFromPlayOrder rather than to
			// playQueuePosition.
			this.getEngine().getPlayStateController().playFromPlayOrder(position);
		}
	}
	
	public int removeTrack(long id) {
		// Passes the controller's result through; -1 only signals that there is no engine.
		return this.isConnected() ? this.getEngine().getPlayStateController().removeTrack(id) : -1;
	}

	public int removeRange(int firstPosition, int lastPosition) {
		return this.isConnected() ? this.getEngine().getPlayStateController().removeRange(firstPosition, lastPosition) : -1;
	}

	public void moveQueueItem(int from, int to) {
		if(this.isConnected()) {
			this.getEngine().getPlayStateController().moveItem(from, to);
		}
	}

	public void enqueue(Context context, long[] trackIds) {
		if(!this.isDisconnected()) {
			// trackIds must be non-null, since its length feeds the pluralized toast shown after
			// enqueueing.
			this.getEngine().getPlayStateController().enqueue(trackIds, 3);

			String message = context.getResources().getQuantityString(R.plurals.NNNtrackstoplaylist, trackIds.length, trackIds.length);
			CarTunesApp.showToast(context, message);	
		}
	}

	public void playPlaylist(Context context, long playlistId) {
		// The playlist, genre, recently-added (up to 100) and podcast helpers all ignore a null
		// list and start from position -1 through playList.
		long[] list = AlbumArtUrls.getPlaylistTrackIds(context, playlistId, 0);
		if(list != null) {
			playList(context, list, -1);
		}
	}

	public void playGenre(Context context, long genreId) {
		long[] list = AlbumArtUrls.getTracksForGenre(context, genreId, 0);
		if(list != null) {
			playList(context, list, -1);
		}
	}

	public void playRecentlyAdded(Context context) {
		long[] list = AlbumArtUrls.getRecentlyAddedTrackIds(context, 100);
		if(list != null) {
			playList(context, list, -1);
		}
	}
	
	public void playPodcasts(Context context) {
		long[] list = AlbumArtUrls.getPodcastTrackIds(context, -1);
		if(list != null) {
			playList(context, list, -1);
		}
	}

	public void playCursor(Context context, Cursor cursor, int position) {
		// Converts the cursor's rows to track ids and forwards the given position unchanged to
		// playList.
		playList(context, AlbumArtUrls.getTrackIds(cursor), position);
	}

	public void playList(Context context, long [] trackIds, int position) {
		if(!this.isDisconnected()) {
			// An empty list is logged and reported with a toast, and nothing plays; with no
			// engine, the method returns silently even for an empty list.
			if (trackIds.length == 0) {
	            CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "MusicUtils: attempt to play empty song list");
	            CarTunesApp.getInstance(context).showToast(R.string.emptyplaylist);
	            return;
			}
	        
	        this.getEngine().getPlayStateController().playIds(trackIds, position);
		}
	}

	public void pause() {
		if(this.isConnected()) {
			this.getEngine().getPlayStateController().pause();
		}
	}
}
