package com.selnenix.cartunes.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.engine.PlayState.Status;
import com.selnenix.cartunes.free.R;

import java.util.Random;

/**
 * Chooses the order in which the queued tracks are played, following the shuffle and repeat
 * modes, so that all songs in a random list are played once before repeating a song.
 */
public class PlayOrder {
	
	public static final int SHUFFLE_OFF=0;
	public static final int SHUFFLE_TRACKS=1;
	public static final int SHUFFLE_INFINITE=2;
	
	public static final int REPEAT_OFF=0;
	public static final int REPEAT_ONE=1;
	public static final int REPEAT_ALL=2;
	
	// Dependencies
	CarTunesApp app;
	NowPlayingList queue;
	
	// State
	int shuffleMode;
	int prevShuffleMode;
	int repeatMode;
	boolean manualSkip;
	
	final RandomPicker randomPicker = new RandomPicker();
	
	public PlayOrder(Context context, NowPlayingList queue) {
		this.shuffleMode = PlayOrder.SHUFFLE_OFF;
		this.prevShuffleMode = PlayOrder.SHUFFLE_OFF;
		this.repeatMode = PlayOrder.REPEAT_OFF;
		
		this.queue = queue;
		
		queue.setPlayOrder(this);
		
		if (context != null)
			this.app = CarTunesApp.getInstance(context);
	}
	
	public int getShuffleMode() {
		return shuffleMode;
	}
	
	int getRepeatMode() {
		return repeatMode;
	}
	
	boolean isRepeatOne() {
		return repeatMode == REPEAT_ONE;
	}
	
	boolean isManualSkip() {
		return manualSkip;
	}
	
	/**
	 * A manual skip always forces repeat off, so skipping never lands back on the repeated song.
	 */
	void setManualSkip(boolean value) {
		manualSkip = value;
		if (manualSkip)
			repeatMode = REPEAT_OFF;  // Turn repeat off when the user skips songs
	}
	
	/**
	 * Returns 0 when not shuffling. Otherwise it returns 0 to size-1 and avoids returning the same
	 * index twice in a row.
	 */
	int pickRandomIndex() {
		if (shuffleMode == SHUFFLE_OFF)
			return 0;
		else
			return randomPicker.nextRandomIndex(queue.size());
    }
	
	/**
	 * Cycles the repeat mode from "Off" to "All" (or to "Current" in the infinite playlist), then to
	 * "Current", then back to "Off".
	 */
	void cycleRepeatMode() {
		// Off goes to All, or to Current in the infinite playlist. All goes to Current, and Current
		// goes to Off.
		int repeatOn = R.string.repeat_current;
		if (repeatMode == REPEAT_OFF) {
			// off -> current or all
			if (shuffleMode != SHUFFLE_INFINITE) {
				repeatMode = REPEAT_ALL;
				repeatOn = R.string.repeat_all;
			} else {
				repeatMode = REPEAT_ONE;
			}
		} else if (repeatMode == REPEAT_ALL) {
			// all -> current
			repeatMode = REPEAT_ONE;
		} else {
			// current -> off
			repeatMode = REPEAT_OFF;
			repeatOn = R.string.repeat_off;
		}
		if (app != null && repeatOn != 0)
			app.showToast(repeatOn);
		queue.refreshComingUpNext();
	}
	
	/**
	 * Toggles the shuffle mode: "Off" turns into shuffling tracks, and any shuffle mode turns
	 * shuffle off.
	 */
	void toggleShuffleMode() {
		// Shuffle turns on only as SHUFFLE_TRACKS. Turning off from SHUFFLE_INFINITE goes to
		// SHUFFLE_OFF, not back to prevShuffleMode.
		if (shuffleMode == SHUFFLE_OFF) { // Off -> Shuffle
			shuffleMode = SHUFFLE_TRACKS;
			if (repeatMode == REPEAT_ONE) {
				// Repeat one is incompatible with shuffle
				repeatMode = REPEAT_ALL;
			}
			if (app != null)
				app.showToast(R.string.shuffle_on);
			
		} else if (shuffleMode == SHUFFLE_TRACKS || shuffleMode == SHUFFLE_INFINITE) {
			shuffleMode = SHUFFLE_OFF;
			if (app != null)
				app.showToast(R.string.shuffle_off);
		} else {
			Log.e("CarTunes", "ShuffleMode: Invalid shuffle mode: " + shuffleMode);
		}
		queue.refreshComingUpNext();
	}
	
	/**
	 * Only leaves the infinite playlist. It goes back to track shuffle if that was active before it,
	 * and to off otherwise.
	 */
	void revertShuffleMode() {
		if (shuffleMode == SHUFFLE_INFINITE) {
			if (prevShuffleMode == SHUFFLE_TRACKS)
				shuffleMode = SHUFFLE_TRACKS;
			else
				shuffleMode = SHUFFLE_OFF;
			queue.refreshComingUpNext();
		}
	}
	
	/**
	 * Runs even when the mode is unchanged if the queue is empty, so the coming-up list still
	 * refreshes. prevShuffleMode is only recorded on entering the infinite playlist, so repeated
	 * calls keep the earlier mode.
	 */
	void setShuffleMode(int mode) {
		if (shuffleMode != mode || queue.isEmpty()) {
			if (mode == SHUFFLE_INFINITE && shuffleMode != SHUFFLE_INFINITE)
				prevShuffleMode = shuffleMode;
			this.shuffleMode = mode;
			queue.refreshComingUpNext();
		}
	}
	
	void saveState(SharedPreferences.Editor editor) {
		editor.putInt("repeatmode", repeatMode);
		editor.putInt("shufflemode", shuffleMode);
		editor.putInt("prevShufflemode", prevShuffleMode);
	}

	void loadState(SharedPreferences preferences) {
		this.manualSkip = false;
		// Any stored value outside the known constants loads as off. A stored prevShuffleMode
		// other than track shuffle also becomes off.
		this.repeatMode = preferences.getInt("repeatmode", PlayOrder.REPEAT_OFF);
		if (repeatMode != PlayOrder.REPEAT_ALL && repeatMode != PlayOrder.REPEAT_ONE)
			repeatMode = PlayOrder.REPEAT_OFF;
		
		this.prevShuffleMode = preferences.getInt("prevShufflemode", PlayOrder.SHUFFLE_OFF);
		if (prevShuffleMode != PlayOrder.SHUFFLE_TRACKS)
			prevShuffleMode = PlayOrder.SHUFFLE_OFF;
		
		int temp = preferences.getInt("shufflemode", PlayOrder.SHUFFLE_OFF);
		if (temp != PlayOrder.SHUFFLE_INFINITE && temp != PlayOrder.SHUFFLE_TRACKS)
			temp = PlayOrder.SHUFFLE_OFF;
		CarTunesApp.logFormatted(CarTunesApp.LogLevel.VERBOSE, "ShuffleMode.reload(mode=%d)", temp);
		this.shuffleMode = temp;
	}
	
	/**
	 * Calculate the queue position of the item to play for a
	 * Previous Track button.
	 */
	void selectPreviousTrack(PlaybackTransaction transaction) {
		// Sequential order wraps from the first track to the last. In shuffle, at history index 0
		// the transaction is left unchanged.
		if (shuffleMode == SHUFFLE_OFF) {
			int here = queue.getPosition();
			if (here > 0) {
				transaction.setQueuePosition(here - 1);
			} else {
				transaction.setQueuePosition(queue.size() - 1);
			}
		} else {
			// If we've played more than one song, pick previous from history
			int here = getSequenceIndex();
			if (here > 0) {
				transaction.setQueuePosition(queue.queuePositionForPlayOrder(here - 1, false, false));
			}
		}
	}
	
	/**
	 * Get the current position in the "play order" sequence.
	 * If playing back in sequential order, this is the queue position. If playing back
	 * in shuffle order, index into the history list.
	 * @return zero-based index into the sequence of playback.
	 */
	public int getSequenceIndex() {
		if (shuffleMode == SHUFFLE_OFF)
			return queue.getPosition();
		else
			return queue.getHistoryPosition();
	}
	
	boolean hasNextTrack() {
		// False only in two cases: sequential play with no repeat on the last track, or track
		// shuffle with no repeat and nothing unplayed. The infinite playlist always has a next track.
		if (!(shuffleMode == SHUFFLE_OFF
	            && repeatMode == REPEAT_OFF
	            && queue.getPosition() >= queue.size()-1)

	        && !(shuffleMode == SHUFFLE_TRACKS
	                 && repeatMode == REPEAT_OFF
	                 && queue.countUnplayed() <= 0))
			return true;
		else
			return false;
	}
	
	boolean isSequential() {
		return shuffleMode == SHUFFLE_OFF;
	}
	
	/**
	 * Pick a random track at "shuffle" that hasn't been played yet.
	 * @return QueuePosition of the random track to play next
	 */
	public int pickRandomUnplayedTrack() {
		// Returns -1 only for an empty queue. The current track is never chosen while at least one
		// other track can be.
		int currQueuePosition = queue.getPosition();
		int randomTrackPosition = -1;
		int availableShuffleCount = queue.countPlayable();
		
		if (queue.size() == 0) {
			// Nothing to play
			randomTrackPosition = -1;
			
		} else if (queue.size() == 1) {
			// Only the current song
			randomTrackPosition = 0;
			
		} else if (availableShuffleCount <= 0 || (availableShuffleCount == 1 && queue.isPlayable(queue.getCurrent()))) {
			// Exhausted available shuffle tracks (or only the current one is left), so pick a
			// random track
			int maxIndex = queue.size() - 1;
			randomPicker.reset();
			randomTrackPosition = randomPicker.nextRandomIndex(maxIndex);
			if (randomTrackPosition == currQueuePosition)
				randomTrackPosition++;
			CarTunesApp.logFormatted(CarTunesApp.LogLevel.DEBUG, "ShuffleMode.pickRandomUnplayedTrack(currQueuePosition=%d, availableShuffleCount=0, randomTrackPosition=%d)", currQueuePosition, randomTrackPosition);
		} else {
			// Pick a track from the tracks yet to play
			int maxChoices = availableShuffleCount;
			// The current track is excluded from the choices if it still counts as playable, so
			// at least one other eligible track remains for the loop to find.
			if (currQueuePosition >= 0)
				if (queue.isPlayable(queue.getCurrent()))
					maxChoices--;
			int choice = randomPicker.nextRandomIndex(maxChoices);
			// Read through the track list until we pass `choice` unplayed tracks
			// (its a shame this is O(n) but `n` probably won't be very high)
			for (randomTrackPosition = -1; choice >= 0; choice--) {
				
				randomTrackPosition++;
				
				// Skip the current song or played songs, to find the next song.
				while (randomTrackPosition == currQueuePosition || 
						!queue.isPlayable(queue.getItem(randomTrackPosition))) {
					randomTrackPosition++;
				}
				// Here `randomTrackPosition` holds an un-played track
			}
		}
		
		return randomTrackPosition;
    }
	
	/**
	 * Pick the next song, taking into account whether to wrap the playlist.
	 * @param transaction Changes this transaction with a proposed playback status and QueuePosition
	 * to play.
	 * @param state The current playback status.
	 * @param manual Indicates whether the user pressed "Next Track", overriding REPEAT_OFF mode.
	 */
	void selectNextTrack(PlaybackTransaction transaction, Status state, boolean manual) {
		// -1 means leave the queue position unchanged.
		int setQueuePosition = -1; // the position to play next
		
		transaction.setState(Status.Playing); // If we eventually decide to stop, this will change
		
		// At the end in sequential order with REPEAT_ONE and no manual skip, neither branch runs.
		// No position is set and the state stays Playing.
		if (shuffleMode == SHUFFLE_OFF && queue.getPosition() >= queue.size() - 1) {
			if (repeatMode == REPEAT_OFF && !manual) {
				// Reached the end of the queue
				transaction.setState(Status.Completed);
			} else if (repeatMode == REPEAT_ALL || manual) {
				// Start a new playlist
				if (app != null)
					app.showToast(R.string.playlist_repeat);
				queue.clearHistory();
				transaction.markHistoryChanged();
				setQueuePosition = 0;
			}
		} else if (repeatMode == REPEAT_OFF && shuffleMode == SHUFFLE_TRACKS &&
				queue.countUnplayed() <= 0 && !manual) {
			// When shuffling tracks, stop once every track has been played
			transaction.setState(Status.Completed);
		} else {
			// All songs in history have been played
			if (queue.countUnplayed() <= 0 || state == Status.Completed) {
				queue.clearHistory();
				transaction.markHistoryChanged();
				if (app != null && shuffleMode == SHUFFLE_TRACKS)
					app.showToast(R.string.playlist_repeat);
			}
			setQueuePosition = getNextPosition();
		}
		CarTunesApp.logFormatted(CarTunesApp.LogLevel.VERBOSE, "ShuffleMode.selectNextTrack(setQueuePosition=%d)", setQueuePosition);
		
		if (setQueuePosition >= 0)
			transaction.setQueuePosition(setQueuePosition);
	}
	
	/**
	 * Get the next index in the nowPlayingList.  (Used to query the next PlaybackItem to prepare it
	 * for playback).
	 * @return 0 if this is the end of the playlist or there is at most one song, or a queue index of
	 * the next song in the playlist
	 */
	public int getNextPosition() {
		// Returns 0 for a queue of one or none, and after the last track in sequential order.
		// Callers cannot tell that apart from a real next position of 0.
		int nextPosition = 0;
		int currQueuePosition = queue.getPosition();
		if (queue.size() > 1 &&
			!(shuffleMode == SHUFFLE_OFF && currQueuePosition >= queue.size() - 1))
		{
			if (shuffleMode == SHUFFLE_OFF) { 
				nextPosition = currQueuePosition + 1;
			} else {
				// A sequence index below 0 means no history yet, so play order entry 0 is taken as
				// the next track.
				int playOrderIndex = getSequenceIndex();
				if (playOrderIndex >= 0) {
					// This is not the first song played!  Out history list
					// tells us what our current song is.
					nextPosition = queue.queuePositionForPlayOrder(playOrderIndex + 1, true, false);
				} else {
					// This is the first song played!  Our history list
					// is empty, so start from the beginning of the play order.
					nextPosition = queue.queuePositionForPlayOrder(0, true, false);
				}
			}
		}
		return nextPosition;
	}
	
	/**
	 * Keeps the last index returned so it is not returned again, unless only one choice exists.
	 */
	private static class RandomPicker {
		private Random random;
		private int lastIndex;
		
		public RandomPicker() {
			this.lastIndex = -1;
			this.random = new Random();
		}
		
		/**
		 * Get a random integer in the range 0 to `maxChoice-1` inclusive.
		 * @return a random number in the range 0 to `maxChoice-1` inclusive
		 */
		public int nextRandomIndex(int maxChoice) {
			// Zero or negative maxChoice returns 0 and leaves lastIndex unchanged.
			if (maxChoice > 0) {
				int upcoming;
				do {
					upcoming = random.nextInt(maxChoice);
				} while (upcoming == lastIndex && maxChoice > 1);
				lastIndex = upcoming;
				return upcoming;
			} else {
				return 0;
			}
		}
		
		/**
		 * Reset the "Prevent same number twice" state, so that the next number selected can repeat.
		 */
		void reset() {
			this.lastIndex = -1;
		}
	}
	
}
