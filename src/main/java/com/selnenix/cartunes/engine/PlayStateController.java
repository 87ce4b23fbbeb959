/*
 * Turns media key actions, audio focus changes and app requests into playback changes. Most
 * actions build a PlaybackTransaction, set a queue position, seek position, state or flags on it,
 * and commit it. Play and skip first call requestAudioFocus, which asks AudioManager only when
 * hasAudioFocus is false, and the focus listener built in the constructor feeds focus changes back
 * into pause, stop and volume calls. Queue edits go to NowPlayingList with the same transaction,
 * so the new position is applied when it commits.
 */
package com.selnenix.cartunes.engine;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;

import com.selnenix.cartunes.AlbumArtUrls;
import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.CarTunesApp.LogLevel;
import com.selnenix.cartunes.free.R;
import com.selnenix.cartunes.adapters.TrackInfo;

import java.util.Arrays;

public class PlayStateController {
    PlaybackEngine engine;
    Context context;
    NowPlaying nowPlaying;
    PlayState playState;
    AudioManager audioManager;
    AudioManager.OnAudioFocusChangeListener focusListener = null;
    /**
     * Set when a request is granted or focus is regained. Cleared by releaseAudioFocus, by
     * permanent loss and by a User pause, so the next play asks AudioManager again.
     */
    boolean hasAudioFocus = false;

    public PlayStateController(Context context, PlaybackEngine engine, PlayState playState,
                               NowPlaying nowPlaying)
    {
        this.context = context;
        this.engine = engine;
        this.playState = playState;
        this.nowPlaying = nowPlaying;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        registerFocusListener();
    }

    void releaseAudioFocus()
    {
        audioManager.abandonAudioFocus(focusListener);
        hasAudioFocus = false;
    }

    /**
     * Actions not listed here are ignored, and PLAY does nothing while already playing.
     */
    public void handleEvent(MediaKeyAction action) {
        CarTunesApp.log(LogLevel.VERBOSE, "PlayStateController: Received EVENT=" + action);
        if (MediaKeyAction.NEXT == action)
        {
            skipToNext(true);
        }
        else if (MediaKeyAction.PREVIOUS == action)
        {
            previous();
        }
        else if (MediaKeyAction.PLAY == action)
        {
            if (!playState.isPlaying()) play();
        }
        else if (MediaKeyAction.TOGGLE_PAUSE == action)
        {
            if (playState.isPlaying())
                pause();
            else
                play();
        }
        else if (MediaKeyAction.PAUSE == action)
        {
            pause();
        }
        else if (MediaKeyAction.STOP == action)
        {
            // Pauses, then rewinds to 0 without playing.
            pause();
            seekTo(0);
        }
        else if (MediaKeyAction.VOICE_PAUSE_RESUME == action)
        {
            // Resumes only when paused with VoiceSearch among the reasons.
            resumeAfter(PlayState.PauseReason.VoiceSearch);
        }
        else if (MediaKeyAction.EXIT == action)
        {
            // EXIT pauses first, then stops the service.
            pause();
            engine.stopService();
        }
    }

    void playOrSkip()
    {
        if (playState.isPlaying())
        {
            skipToNext(true); // force
        }
        else
        {
            play();
        }
    }

    /**
     * With repeat-one the track restarts. With manual skip set, the state becomes Completed
     * instead of advancing, and a later play() then skips forward.
     */
    void handleTrackEnded()
    {
        CarTunesApp.log(LogLevel.VERBOSE, "PlayStateController.handleTrackEnded(): Checking scrobble data due to TRACK ENDED");
        nowPlaying.notifyScrobble();
        if (engine.getPlayOrder().isRepeatOne())
        {
            playFromBeginning();
        }
        else if (!engine.getPlayOrder().isManualSkip())
        {
            skipToNext(false);
        }
        else
        {
            PlaybackTransaction tx = new PlaybackTransaction(engine);
            tx.setState(PlayState.Status.Completed);
            tx.commit();
        }
    }

    private void registerFocusListener()
    {
        // Built once; it reaches AudioManager only when requestAudioFocus passes it along.
        if (focusListener == null)
        {
            // Create the Audio Focus listener
            focusListener = new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    switch (focusChange) {
                        case AudioManager.AUDIOFOCUS_GAIN:
                            CarTunesApp.log(LogLevel.VERBOSE, "AudioFocus: received AUDIOFOCUS_GAIN");
                            // Full volume again
                            engine.getDecoder().unduck();
                            hasAudioFocus = true;
                            if (playState.isPaused())
                            {
                                // Fades back in only if the pause came from a transient loss, so a
                                // pause for any other reason stays silent.
                                if (playState.removePauseReason(PlayState.PauseReason.TransientLossOfFocus))
                                    engine.getDecoder().fadeIn();
                            }
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS:
                            CarTunesApp.log(LogLevel.VERBOSE, "AudioFocus: received AUDIOFOCUS_LOSS");
                            hasAudioFocus = false;
                            // Permanent loss stops playback instead of pausing, so there is no
                            // pause reason to resume from.
                            stop();
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            CarTunesApp.log(LogLevel.VERBOSE, "AudioFocus: received AUDIOFOCUS_LOSS_TRANSIENT");
                            pauseFor(PlayState.PauseReason.TransientLossOfFocus);
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            CarTunesApp.log(LogLevel.VERBOSE, "AudioFocus: received AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                            // Only the decoder lowers its volume here. PlayState keeps its status.
                            engine.getDecoder().duck();
                            break;
                        default:
                            CarTunesApp.log(LogLevel.VERBOSE, "Unknown audio focus change code");
                    }
                }
            };
        }
    }

    /**
     * Returns true without asking when focus is already held. When the request is denied, callers
     * skip their action.
     */
    private boolean requestAudioFocus()
    {
        // Request audio focus for playback
        boolean granted = true;
        if (!hasAudioFocus)
        {
            int result = audioManager.requestAudioFocus(focusListener,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN);

            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
            {
                CarTunesApp.log(LogLevel.VERBOSE, "PlayStateController.requestAudioFocus(): AUDIOFOCUS_REQUEST_GRANTED");
                hasAudioFocus = true;
            }
            else
            {
                granted = false;
            }
        }
        return granted;
    }

    public void play()
    {
        CarTunesApp.log(LogLevel.VERBOSE, "PlayStateController.play(), initialized=" + engine.getDecoder().isInitialized());
        // Three cases: with no initialized decoder and an empty queue it starts an infinite
        // playlist; after Completed it skips forward; otherwise it resumes, restoring the saved
        // seek position when the decoder is not initialized, and choosing the play order's next
        // position when nothing is selected.
        if (requestAudioFocus())
        {
            NowPlayingList queue = nowPlaying.getQueue();
            if (!engine.getDecoder().isInitialized() && queue.isEmpty())
            {
                startInfinitePlaylist();
            }
            else if (playState.status == PlayState.Status.Completed)
            {
                skipToNext(true);
            }
            else
            {
                PlaybackTransaction tx = new PlaybackTransaction(engine);

                if (!engine.getDecoder().isInitialized() && queue.getPosition() >= 0)
                {
                    tx.setSeekPosition(engine.getSavedSeekPosition());
                }
                if (queue.getPosition() < 0)
                {
                    tx.setQueuePosition(engine.getPlayOrder().getNextPosition());
                }
                tx.setState(PlayState.Status.Playing);
                tx.commit();
            }
        }
    }

    /**
     * Restarts the current entry at 0.
     */
    void playFromBeginning()
    {
        CarTunesApp.log(LogLevel.VERBOSE,   "PlayStateController.playFromBeginning()");
        PlaybackTransaction tx = new PlaybackTransaction(engine);
        tx.setSeekPosition(0);
        tx.setQueuePosition(nowPlaying.getQueue().getPosition());
        tx.setState(PlayState.Status.Playing);
        tx.commit();
    }

    public void stop()
     {
        CarTunesApp.log(LogLevel.VERBOSE, "PlayStateController.stop()");
        PlaybackTransaction tx = new PlaybackTransaction(engine);
        tx.setState(PlayState.Status.Stopped);
        tx.commit();
    }

    public void swapDecoder()
    {
        CarTunesApp.log(LogLevel.DEBUG, "PlayStateController.swapDecoder()");
        // The playing flag is read before the reload so the new decoder can resume in the same
        // state; failures are only logged.
        boolean isPlaying = this.playState.isPlaying();
        if (engine.isRunning())
        {
            try {
                engine.reloadDecoder(isPlaying);
            } catch (Exception ex) {
                CarTunesApp.logWithThrowable(LogLevel.ERROR, "", ex);
            }
        }
    }

    public void clearQueue(boolean clearPlayOrder)
    {
        CarTunesApp.log(LogLevel.VERBOSE, "PlayStateController.clearQueue()");
        // Stops before clearing so no transaction is left playing an entry that no longer exists.
        stop();
        nowPlaying.getQueue().clear();
        PlaybackTransaction tx = new PlaybackTransaction(engine);
        tx.setQueuePosition(-1);
        tx.markQueueChanged();
        // Keeping the play order suppresses update broadcasts and the service update, and sets
        // manual skip.
        if (!clearPlayOrder)
        {
            tx.markSuppressUpdates();
            tx.markSkipServiceUpdate();
            engine.getPlayOrder().setManualSkip(true);
        }
        tx.commit();
    }

    /**
     * Pauses playback for the default reason of PauseReason.User
     */
    public void pause()
    {
        pauseFor(PlayState.PauseReason.User);
    }

    public void pauseFor(PlayState.PauseReason reason)
    {
        CarTunesApp.log(LogLevel.VERBOSE, "PlayStateController.pause()");
        // A User pause drops the cached focus flag, so the next play requests focus again. Nothing
        // is committed unless playing, so pausing while paused adds no reason.
        if (PlayState.PauseReason.User == reason)
            hasAudioFocus = false;
        if (playState.isPlaying())
        {
            PlaybackTransaction tx = new PlaybackTransaction(engine);
            tx.setPaused(reason);
            tx.commit();
        }
    }

    public void fadeOutAndStop()
    {
        engine.getDecoder().fadeOutAndStop();
    }

    public void previous()
    {
        skipToPrevious(false);
    }

    public void skipToPrevious(boolean forceSkip)
    {
        if (requestAudioFocus())
        {
            if (nowPlaying.getQueue().isEmpty())
            {
                CarTunesApp.log(LogLevel.VERBOSE, "PlayStateController.prev(): No play queue");
            }
            else
            {
                CarTunesApp.log(LogLevel.VERBOSE, "PlayStateController.prev()");
            }
            // Unless forced, "previous" restarts the current track when manual skip is set or
            // the position exceeds 2000.
            if (!forceSkip && (engine.getPlayOrder().isManualSkip()
                    || nowPlaying.getPosition() > 2000))
            {
                playFromBeginning();
            }
            else
            {
                // The play order chooses the previous entry and writes it into the transaction
                // before the state is set to Playing.
                PlaybackTransaction tx = new PlaybackTransaction(engine);
                engine.getPlayOrder().selectPreviousTrack(tx);
                tx.setState(PlayState.Status.Playing);
                tx.commit();
            }
        }
    }

    public void skipToNext(boolean forceSkip)
    {
        if (requestAudioFocus())
        {
            if (nowPlaying.getQueue().isEmpty())
            {
                CarTunesApp.log(LogLevel.VERBOSE, "PlayStateController.next(): No play queue");
            }
            else
            {
                CarTunesApp.log(LogLevel.VERBOSE, "PlayStateController.next()");
                // With manual skip set, "next" restarts the current track instead of advancing.
                if (engine.getPlayOrder().isManualSkip())
                {
                    playFromBeginning();
                }
                else
                {
                    PlaybackTransaction tx = new PlaybackTransaction(engine);
                    // The current status and forceSkip are passed so the play order can decide how
                    // to advance.
                    engine.getPlayOrder().selectNextTrack(tx, playState.status, forceSkip);
                    tx.commit();
                }
            }
        }
    }

    public void playQueuePosition(int queuePosition)
    {
        // In shuffle modes, history is sorted first so that play-order lookups match the ranks.
        if (engine.getPlayOrder().getShuffleMode() != PlayOrder.SHUFFLE_OFF)
        {
            nowPlaying.getQueue().sortHistory();
        }
        PlaybackTransaction tx = new PlaybackTransaction(engine);
        tx.setQueuePosition(queuePosition);
        // Marks history changed because making the entry current adds it to history.
        tx.markHistoryChanged();
        tx.setState(PlayState.Status.Playing);
        tx.commit();
    }

    public void playFromPlayOrder(int playOrder)
    {
        // Fills history and schedules picks up to that play-order index, so the entries before it
        // count as played.
        int queuePosition = nowPlaying.getQueue().queuePositionForPlayOrder(playOrder, true, true);
        PlaybackTransaction tx = new PlaybackTransaction(engine);
        tx.setQueuePosition(queuePosition);
        tx.setState(PlayState.Status.Playing);
        tx.commit();
    }

    public void seekTo(int pos)
    {
        PlaybackTransaction tx = new PlaybackTransaction(engine);
        tx.setSeekPosition(pos);
        tx.commit();
    }

    public void onPlaybackChanged()
    {
        engine.getDecoder().onPlaybackChanged();
        engine.refreshNotification();
    }

    public void resumeAfter(PlayState.PauseReason reason) {
        // Plays as soon as this reason was present, even if other reasons remain in the set.
        if (playState.isPaused() && playState.removePauseReason(reason))
            play();
    }

    /**
     * Plays the desired items
     *
     * @param ids an array of track IDs to use as queue items
     * @param position queue position to start playing
     */
    public void playIds(long[] ids, int position)
    {
        // Reverts the shuffle mode before the queue is replaced.
        engine.getPlayOrder().revertShuffleMode();
        replaceQueue(ids, position);
    }

    private void replaceQueue(long[] ids, int position) {
        PlayOrder playOrder = engine.getPlayOrder();
        PlaybackTransaction tx = new PlaybackTransaction(engine);
        NowPlayingList queue = engine.getNowPlaying().getQueue();
        // The queue is rebuilt only when the IDs differ, so replaying the same list keeps its
        // history and ranks.
        if (!Arrays.equals(ids, queue.getIds())) {
            queue.clear();
            queue.insertIds(tx, ids, 0);
        }
        if (position >= 0)
        {
            tx.setQueuePosition(position);
        }
        else
        {
            // A negative position lets the play order pick a random start index.
            tx.setQueuePosition(playOrder.pickRandomIndex());
        }

        tx.setState(PlayState.Status.Playing);
        tx.commit();
    }

    public void openAndPlay(Uri uri) {
        if (uri == null)
        {
            CarTunesApp.log(LogLevel.DEBUG, "PlayStateController.openAndPlay(uri=null)");
        }
        else
        {
            boolean isDataOnly = true;
            // Only content URIs from the media provider keep the queue; any other URI clears it.
            // The flag is logged under the name isRemote.
            if ("content".equals(uri.getScheme()) && ("media".equals(uri.getAuthority()) || "media".equals(uri.getHost())))
            {
                isDataOnly = false;
            }
            CarTunesApp.logFormatted(LogLevel.DEBUG,
                 "PlayStateController.openAndPlay(uri=%s, scheme=%s, authority=%s, host=%s, isRemote=%b)",
                 uri.toString(), uri.getScheme(), uri.getAuthority(), uri.getHost(), isDataOnly);
            if (isDataOnly)
            {
                engine.getNowPlaying().getQueue().clear();
            }
            stop();
            nowPlaying.openUri(uri);
            // Manual skip keeps next and track end from advancing past the opened item.
            engine.getPlayOrder().setManualSkip(true);
            if (requestAudioFocus())
            {
                PlaybackTransaction tx = new PlaybackTransaction(engine);
                tx.setState(PlayState.Status.Playing);
                tx.markQueueChanged();
                TrackInfo trackInfo = nowPlaying.getCurrentTrack();
                if (trackInfo != null && trackInfo.getPlayingId() >= 0)
                {
                    long[] trackId = { trackInfo.getPlayingId() };
                    int currentPosition = engine.getNowPlaying().getQueue().getPosition();
                    // With no current entry the position is -1, and insertIds treats a negative
                    // index as replacing the whole queue.
                    engine.getNowPlaying().getQueue().insertIds(tx, trackId, currentPosition);
                }
                tx.commit();
            }
        }
    }

    /**
     * addMode 2 inserts right after the current entry, at 0 when none is selected; other modes
     * append. addMode 1 then selects the first added item: with 5 entries and 3 added, size
     * becomes 8 and position 5. Otherwise, index 0 is selected when nothing is current.
     */
    public void enqueue(long[] list, int addMode) {
        NowPlayingList queue = nowPlaying.getQueue();
        PlaybackTransaction tx = new PlaybackTransaction(engine);
        // mode 2 inserts after the current item, other modes append
        if (addMode == 2)
        {
            queue.insertIds(tx, list, queue.getPosition() + 1);
        }
        else
        {
            queue.insertIds(tx, list, queue.size());
        }
        // mode 1 starts playing the first added item
        if (addMode == 1)
        {
            tx.setQueuePosition(queue.size() - list.length);
        }
        else if (queue.getPosition() < 0)
        {
            tx.setQueuePosition(0);
        }
        tx.setPlayWhenReady(true);
        tx.commit();
    }

    public int removeTrack(long trackId)
    {
        PlaybackTransaction tx = new PlaybackTransaction(engine);
        int numremoved = engine.getNowPlaying().getQueue().removeId(tx, trackId);
        // Asks for playback to continue after the removal, on whatever position the removal chose.
        tx.setPlayWhenReady(true);
        tx.commit();
        return numremoved;
    }

    public int removeRange(int firstpos, int lastpos) {
        PlaybackTransaction tx = new PlaybackTransaction(engine);
        int numremoved = engine.getNowPlaying().getQueue().removeRange(tx, firstpos, lastpos);
        tx.setPlayWhenReady(true);
        tx.commit();
        return numremoved;
    }

    public void moveItem(int from, int to)
    {
        // No transaction is passed, so NowPlayingList updates its own position; the queue is then
        // saved and listeners are told directly.
        engine.getNowPlaying().getQueue().moveItem(null, from, to);
        engine.saveQueue(true, true);
        ClientTracker.dispatch(PlayState.PlayStateEvent.QUEUE_CHANGED);
    }

    public void toggleInfinitePlaylist()
    {
        CarTunesApp.log(LogLevel.VERBOSE, "PlayStateController.toggleInfinitePlaylist()");
        PlayOrder playOrder = engine.getPlayOrder();
        // Only SHUFFLE_INFINITE is switched off; any other mode starts an infinite playlist.
        if (playOrder.getShuffleMode() == PlayOrder.SHUFFLE_INFINITE)
        {
            playOrder.setShuffleMode(PlayOrder.SHUFFLE_OFF);
            CarTunesApp.getInstance(context).showToast(R.string.shuffle_off);
        }
        else
        {
            startInfinitePlaylist();
        }
    }


    public void startInfinitePlaylist()
    {
        CarTunesApp.log(LogLevel.VERBOSE, "PlayStateController.startInfinitePlaylist()");
        engine.getPlayOrder().setShuffleMode(PlayOrder.SHUFFLE_INFINITE);
        long[] ids = AlbumArtUrls.getRandomTrackIds(context, true);
        // A start position of -1 makes replaceQueue pick a random start index.
        replaceQueue(ids, -1);
        CarTunesApp.getInstance(context).showToast(R.string.infinite_playlist_on);
    }
}
