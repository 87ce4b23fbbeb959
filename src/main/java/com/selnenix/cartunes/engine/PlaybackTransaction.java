/*
 * Collects requested playback changes in plain fields: target state, queue position, seek position
 * and notification flags. commit applies them to the engine's NowPlaying, decoder and PlayState in
 * one pass, then dispatches client events and persists state. Callers set fields through the
 * setters and then call commit; commit does not clear the fields afterward.
 */
package com.selnenix.cartunes.engine;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.engine.PlayState.PauseReason;
import com.selnenix.cartunes.engine.PlayState.PlayStateEvent;
import com.selnenix.cartunes.engine.PlayState.Status;

public class PlaybackTransaction {
	PlayState.Status state;
	Integer queuePosition;
	Integer seekPosition;
	boolean playWhenReady;
	boolean suppressUpdates;
	boolean queueChanged;
	boolean historyChanged;
	PlaybackEngine engine;
	PauseReason pauseType;
	boolean skipServiceUpdate;
	
	public PlaybackTransaction(PlaybackEngine engine) {
		this.engine = engine;
	}
	
	void markQueueChanged() {
		queueChanged = true;
	}
	
	void markHistoryChanged() {
		historyChanged = true;
	}
	
	void markSuppressUpdates() {
		suppressUpdates = true;
	}
	
	void markSkipServiceUpdate() {
		skipServiceUpdate = true;
	}
	
	void setState(PlayState.Status state) {
		this.state = state;
		
		// Paused is rejected here so that every pause carries a PauseReason, which only setPaused
		// can supply.
		if(state == Status.Paused) {
			throw new IllegalArgumentException("Use the setPaused method with a PauseType parameter instead.");
		}
	}

	void setPaused(PauseReason type) {
		this.state = Status.Paused;
		this.pauseType = type;
	}
	
	void setQueuePosition(int value) {
		this.queuePosition = value;
	}

	void setSeekPosition(int value) {
		this.seekPosition = value;
	}
	
	void setPlayWhenReady(boolean value) {
		this.playWhenReady = value;
	}
	
	/**
	 * Calls engine.saveState() before and after applying changes, unless suppressUpdates is set.
	 */
	void commit() {
		DecoderManager decoder = this.engine.getDecoder();
		NowPlaying nowPlaying = this.engine.getNowPlaying();
		PlayState playState = this.engine.getPlayState();
		
		if(!suppressUpdates) {
			engine.saveState();
		}
		
		// -1 is passed on to openQueuePosition when no seek was requested.
		int seekPosition = -1;
		
		CarTunesApp.logFormatted(CarTunesApp.LogLevel.VERBOSE, "MediaPlayerTransaction.commit(), new queue position=%d, mDelayedSeekPos=%d", this.queuePosition, this.seekPosition);
		
		// Switch tracks in the NowPlaying collection
		if(queuePosition != null) {
    		// With a new position and no explicit state, playWhenReady promotes the state to
    		// Playing. A negative position forces Stopped over any explicit state; for example,
    		// position -1 with state Playing ends up Stopped.
    		if(state == null && playWhenReady && queuePosition >= 0) {
    			state = Status.Playing;
    		} else if(queuePosition < 0) {
    			state = Status.Stopped;
    		}
    		
    		// Once nothing unplayed remains, history is cleared and flagged so HISTORY_CHANGED is
    		// dispatched below.
    		if(nowPlaying.getQueue().countUnplayed() <= 0) {
    			nowPlaying.getQueue().clearHistory();
    			historyChanged = true;
    		}
    		
    		if(this.seekPosition != null) {
	    		seekPosition = this.seekPosition.intValue();
	    	}
	    	
	    	nowPlaying.openQueuePosition(queuePosition, seekPosition);
		}
		else if(state == Status.Playing && !decoder.isInitialized()) {
    		if(this.seekPosition != null) {
	    		seekPosition = this.seekPosition.intValue();
	    	}
			
			nowPlaying.openQueuePosition(nowPlaying.getQueue().getPosition(), seekPosition);
		} else if(this.seekPosition != null && this.seekPosition.intValue() >= 0){
    		decoder.seekTo(this.seekPosition);
    		decoder.onPlaybackChanged();
    	}
    	
    	if(state == Status.Completed) {
    		nowPlaying.stopTrack();
    		playState.setStatus(Status.Completed);
    		ClientTracker.dispatch(PlayStateEvent.PLAYBACK_COMPLETE);
    	} else if(state == Status.Stopped) {
    		nowPlaying.stopTrack();
    		playState.setStatus(Status.Stopped);
    	} else if(state == Status.Paused) {
    		decoder.pause();
    		playState.addPauseReason(this.pauseType);
			CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "MediaPlayerTransaction.Checking scrobble data due to PAUSE");
    		nowPlaying.notifyScrobble();
    		nowPlaying.saveBookmark();
    	} else if(state == Status.Playing) {
    		long trackDuration = decoder.getDuration();
			
			boolean repeatOneTrack = this.engine.getPlayOrder().isRepeatOne();
			boolean isManualSkip = this.engine.getPlayOrder().isManualSkip();
			
			// Failsafe to catch playback completed.  If our playback position is
			// within 2 seconds of the duration, then initiate a next transition.
			// Make sure there is a reasonable duration.
			if( !repeatOneTrack && !isManualSkip && 
					(trackDuration > 9000 &&
					nowPlaying.getPosition() >= trackDuration - 2000)) {
				// Returns early, so none of the notifications below and not the final
				// saveState() run on this path.
				this.engine.getPlayStateController().skipToNext(true);
				return;
			}
    		
    		decoder.play();
    		playState.setStatus(Status.Playing);
    	}
    	
		// Notify application of queue and history changes
		if(queueChanged || historyChanged) {
			if(queueChanged) ClientTracker.dispatch(PlayStateEvent.QUEUE_CHANGED);
			if(historyChanged) ClientTracker.dispatch(PlayStateEvent.HISTORY_CHANGED);
			
			if(!skipServiceUpdate) {
				engine.saveQueue(queueChanged, historyChanged);
			}
		}
		
		if(queuePosition != null) {
			ClientTracker.dispatch(PlayStateEvent.META_CHANGED);
		}
		
		if(state != null) {
			ClientTracker.dispatch(PlayStateEvent.PLAYSTATE_CHANGED);
		}
		
		// Any state or position change notifies the engine, even when the state matches the
		// current one.
		if((state != null) || (queuePosition != null)) {
			engine.notifyPlaybackChanged();
		}
    	
		if(!suppressUpdates) {
			engine.saveState();
		}
	}
}
