/*
 * Keeps the play queue of track entries, the index of the current entry, a history of entries
 * already made current, and a list of randomly picked entries scheduled to play next. The current
 * index changes through setNowPlayingPosition or through the editing methods, which either adjust
 * it directly or hand the new index to a PlaybackTransaction. Several of these methods end by
 * calling refreshComingUpNext, which asks the PlayOrder for the next index and caches that track's
 * info for the decoder. In shuffle modes, queuePositionForPlayOrder maps a play-order index onto
 * history first and then onto shuffleQueue. engine and playOrder are transient, so they must be
 * set again after deserialization, and setPlayOrder must run before any method that uses
 * playOrder.
 */
package com.selnenix.cartunes.engine;

import com.selnenix.cartunes.CarTunesApp;
import com.selnenix.cartunes.CarTunesApp.LogLevel;
import com.selnenix.cartunes.adapters.TrackInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class NowPlayingList implements Serializable {
    /**
     * Entries in queue order; every position or index used elsewhere in this class refers to this
     * list.
     */
    final List<PlaybackPosition> queue = new ArrayList<PlaybackPosition>();
    /**
     * Entries that have been current, in the order they were added, or in PlaybackPosition's own
     * ordering once sortHistory has run.
     */
    final List<PlaybackPosition> history = new ArrayList<PlaybackPosition>();

    /* Tracks picked at random that have not been played yet, in the order they are scheduled to play */
    final List<PlaybackPosition> shuffleQueue = new ArrayList<PlaybackPosition>();
    /**
     * Index into queue of the current entry, or -1 for none; setNowPlayingPosition can store an
     * out-of-range value, for which getCurrent returns null.
     */
    private int position = -1;
    transient PlaybackEngine engine;
    transient PlayOrder playOrder;
    /**
     * Cached info for the entry at playOrder's next position; its playing ID is compared with the
     * next entry's track ID so the track is queried only when it changes.
     */
    private TrackInfo comingUp;

    /**
     * playOrder stays null until setPlayOrder is called.
     */
    NowPlayingList(PlaybackEngine engine) {
        this.engine = engine;
    }

    void setPlayOrder(PlayOrder playOrder)
    {
        this.playOrder = playOrder;
    }

    public int size() {
        return queue.size();
    }

    public boolean isEmpty() {
        return queue.isEmpty();
    }

    /**
     * Also drops the cached next track, but does not notify the decoder.
     */
    public void clear()
    {
        position = -1;
        comingUp = null;
        history.clear();
        shuffleQueue.clear();
        queue.clear();
    }

    int getPosition()
    {
        return position;
    }

    /**
     * Note that this method will return the currently playing ID even if the queue position was not
     * changed by this method.
     *
     * @param newQueuePosition the 0-based queue position of the track
     * @return the track ID or -1
     */
    long setNowPlayingPosition(int newQueuePosition)
    {
        // An index outside the queue, such as -1, is stored as given and returns -1; history and
        // shuffleQueue stay untouched.
        long ret = -1;
        if (newQueuePosition < 0 || newQueuePosition >= queue.size())
        {
            this.position = newQueuePosition;
        }
        else if (position == newQueuePosition)
        {
            if (getCurrent() != null) ret = getCurrent().trackId;
        }
        else
        {
            this.position = newQueuePosition;
            PlaybackPosition currentItem = getCurrent();
            if (currentItem != null)
            {
                // The new current entry counts as played, so it leaves the scheduled list; going
                // back to an entry already in history keeps its earlier history slot.
                shuffleQueue.remove(currentItem);
                if (!history.contains(currentItem))
                {
                    history.add(currentItem);
                    CarTunesApp.logFormatted(LogLevel.DEBUG,
                            "NowPlayingList.setNowPlayingPosition(newQueuePosition=%d, newHistorySize=%d)",
                              newQueuePosition, history.size());
                }
                else
                {
                    CarTunesApp.logFormatted(LogLevel.DEBUG,
                            "NowPlayingList.setNowPlayingPosition(newQueuePosition=%d, alreadyInHistory @ %d)",
                             newQueuePosition, history.indexOf(currentItem));
                }
                // Stamps the current time as the entry's rank; isRanked checks this stamp, and
                // clearHistory resets it to -1.
                currentItem.setRank(System.currentTimeMillis());
                refreshComingUpNext();
                ret = currentItem.trackId;
            }
        }
        return ret;
    }

    /**
     * comingUp is queried again only when the next track ID changes. The decoder is told
     * onNextItemChanged whenever the upcoming track changes or there is none, but not when it
     * stays the same. With no selection or no engine, comingUp is simply cleared.
     */
    void refreshComingUpNext()
    {
        if (position >= 0 && engine != null)
        {
            // Dereferences playOrder, so setPlayOrder must already have been called.
            int nextQueuePos = playOrder.getNextPosition();
            if (nextQueuePos >= 0 && nextQueuePos < queue.size())
            {
                PlaybackPosition pos = queue.get(nextQueuePos);
                if (comingUp == null || comingUp.getPlayingId() != pos.trackId)
                {
                    this.comingUp = engine.getNowPlaying().queryTrackById(pos.trackId);
                    if (this.comingUp != null)
                    {
                        CarTunesApp.logFormatted(LogLevel.VERBOSE,
                                "NowPlayingList.refreshComingUpNext(nextQueuePos=%d, %s, %s, albumId=%d)",
                                 nextQueuePos, comingUp.getArtistDisplay(),
                                 comingUp.getTitle(), comingUp.getAlbumId());
                    }
                    else
                    {
                        CarTunesApp.log(LogLevel.VERBOSE, "NowPlayingList.refreshComingUpNext(null)");
                    }
                    engine.getDecoder().onNextItemChanged();
                }
            }
            else
            {
                // A next index outside the queue, for example -1 at the end of the list, clears
                // the cache and still notifies the decoder.
                comingUp = null;
                engine.getDecoder().onNextItemChanged();
            }
        }
        else comingUp = null;
    }

    TrackInfo getComingUpNext()
    {
        return comingUp;
    }

    PlaybackPosition getCurrent()
    {
        return position >= 0 && position < queue.size() ? queue.get(position) : null;
    }

    PlaybackPosition getItem(int queuePosition)
    {
        return queuePosition >= 0 && queuePosition < queue.size() ? queue.get(queuePosition) : null;
    }

    private long getIdAt(int pos) {
        return pos >= 0 && pos < queue.size() ? queue.get(pos).trackId : -1;
    }

    /**
     * With shuffle off, the argument is a queue index. Otherwise it is a play-order index
     * translated without filling history, and passing scheduled as true may append random picks to
     * shuffleQueue. Returns null when no entry is found.
     */
    TrackInfo getTrackAt(int queuePosOrPlayOrder, boolean scheduled) {
        long id = -1;
        if (playOrder.getShuffleMode() == PlayOrder.SHUFFLE_OFF)
        {
            id = getIdAt(queuePosOrPlayOrder);
        }
        else
        {
            int pos = queuePositionForPlayOrder(queuePosOrPlayOrder, scheduled, false);

            if (pos >= 0) id = getIdAt(pos);
        }
        return id >= 0 ? engine.getNowPlaying().queryTrackById(id) : null;
    }

    /**
     * Returns -1 when there is no current entry or it is not yet in history.
     */
    int getHistoryPosition() {
        PlaybackPosition currentItem = getCurrent();
        int ret = -1;

        if (currentItem != null)
        {
            ret = history.indexOf(currentItem);
        }
        return ret;
    }

    synchronized void sortHistory()
    {
        CarTunesApp.logFormatted(LogLevel.DEBUG,
                "NowPlayingList.sortHistory(historySize=%d)", history.size());
        // Reordering history changes the play-order to queue mapping, so the next track is
        // refreshed afterwards.
        Collections.sort(history);
        refreshComingUpNext();
    }

    /**
     * Play-order indices below history.size() map to history entries, and larger ones map to
     * shuffleQueue at an offset of history.size(). Example: with 3 history entries, play order 5
     * maps to shuffleQueue index 2. Returns -1 for an empty queue or an index outside 0..size-1.
     * The parameter and the local position hide the fields, so the field is reached as
     * this.playOrder.
     */
    synchronized int queuePositionForPlayOrder(int playOrder, boolean scheduled, boolean fillHistory)
    {
        int queuePosition = -1;
        if (size() <= 0 || playOrder < 0 || playOrder >= queue.size())
        {
            CarTunesApp.logFormatted(LogLevel.DEBUG,
                    "NowPlayingList.queuePositionForPlayOrder(playOrder=%d, -1)", playOrder);
        }
        else if (this.playOrder.getShuffleMode() == PlayOrder.SHUFFLE_OFF)
        {
            queuePosition = playOrder;
        }
        else
        {
            int position = playOrder;
            int historySize = history.size();

            if (position < historySize)
            {
                PlaybackPosition track = history.get(position);
                queuePosition = queue.indexOf(track);
            }
            else
            {
                // Moves entries from the front of shuffleQueue, or fresh random picks, into
                // history until it holds `position` entries. Example: with history at 3 and play
                // order 5, two entries are added and the offset becomes 0.
                if (fillHistory) {
                    while (history.size() < position) {
                        PlaybackPosition track;
                        if (shuffleQueue.size() > 0) {
                            track = shuffleQueue.remove(0);
                        } else {
                            track = pickRandomItem();
                        }
                        track.setRank(System.currentTimeMillis());
                        history.add(track);
                        try {
                            Thread.sleep(2); /* To make sure items have different ranks */
                        } catch (Exception ex) {
                        }
                    }
                    historySize = history.size();
                }
                int index = position - historySize;
                // When scheduling, the list is extended with random picks so that the offset
                // exists. Example: with shuffleQueue of size 1 and offset 2, two picks are added.
                if (scheduled && index >= shuffleQueue.size()) {
                    CarTunesApp.logFormatted(LogLevel.DEBUG,
                            "NowPlayingList.queuePositionForPlayOrder(GENERATING TO playOrder=%d FROM mScheduledShuffleList.size()=%d)",
                             playOrder, shuffleQueue.size());
                    // Fills shuffleQueue up to the offset index, so no more tracks are picked
                    // than that slot needs.
                    while (shuffleQueue.size() <= index) {
                        shuffleQueue.add(pickRandomItem());
                    }
                }
                // Without scheduling, an offset past the end of shuffleQueue leaves the result at
                // -1.
                if (index >= 0 && index < shuffleQueue.size()) {
                    PlaybackPosition track = shuffleQueue.get(index);
                    queuePosition = queue.indexOf(track);
                }
            }
        }
        return queuePosition;
    }

    private PlaybackPosition pickRandomItem()
    {
        // queue.get throws IndexOutOfBoundsException if the returned index lies outside the queue.
        int pos = playOrder.pickRandomUnplayedTrack();
        return queue.get(pos);
    }

    int countPlayable()
    {
        int playable = 0;
        for (PlaybackPosition item : queue)
            playable = isPlayable(item) ? playable + 1 : playable;
        return playable;
    }

    /**
     * An entry counts as playable only when it has no rank and is not already scheduled; null is
     * never playable.
     */
    boolean isPlayable(PlaybackPosition item)
    {
        return item != null && !item.isRanked() && !shuffleQueue.contains(item);
    }

    /**
     * Unlike countPlayable, this also counts unranked entries that are sitting in shuffleQueue.
     */
    int countUnplayed()
    {
        int unplayed = 0;
        for (PlaybackPosition item : queue)
            unplayed = !item.isRanked() ? unplayed + 1 : unplayed;
        return unplayed;
    }

    /**
     * Every entry becomes unranked, while position and the cached next track stay unchanged.
     */
    synchronized void clearHistory()
    {
        CarTunesApp.log(LogLevel.DEBUG, "NowPlayingList.clearHistory()");
        for (PlaybackPosition item : queue)
            item.setRank(-1);
        history.clear();
        shuffleQueue.clear();
    }

    /**
     * Copies the IDs under the same lock as the synchronized editing methods.
     */
    long[] getIds() {
        synchronized (this) {
            long[] list = new long[queue.size()];
            for (int i=0; i<list.length; i++)
                list[i] = queue.get(i).trackId;
            return list;
        }
    }

    /**
     * A negative queuePosition replaces the whole queue and resets position to -1 through clear().
     * An index past the end appends. Otherwise the IDs are inserted there, and position shifts
     * when the insert lands at or before it. Example: with position 4, inserting 2 IDs at index 4
     * moves position to 6, so the same entry stays current.
     */
    synchronized void insertIds(PlaybackTransaction tx, long[] ids, int queuePosition)
    {
        if (ids == null || ids.length == 0)
            return;

        // Only reached when there are IDs to add; null or empty input returns before this.
        playOrder.setManualSkip(false);
        List<PlaybackPosition> addList = new ArrayList<PlaybackPosition>(ids.length);
        for (int i=0; i<ids.length; i++) {
            // Each ID gets a new entry, so the same track can appear more than once.
            addList.add(new PlaybackPosition(ids[i]));
        }
        if (queuePosition < 0) {
            clear();
            queue.addAll(addList);
        } else if (queuePosition > queue.size()) {
            queue.addAll(queue.size(), addList);
        } else {
            if (position >= 0 && queuePosition <= position)
                position += ids.length;
            queue.addAll(queuePosition, addList);
        }
        if (tx != null) tx.markQueueChanged();
        refreshComingUpNext();
    }

    synchronized void moveItem(PlaybackTransaction tx, int from, int to)
    {
        if (from < 0 || from >= queue.size())
            return;
        if (to >= queue.size())
            to = queue.size() - 1;

        // Example: with position 2, moving an entry from 0 to 3 shifts the current entry up, so
        // newposition becomes 1.
        PlaybackPosition item = queue.remove(from);
        queue.add(to, item);
        int newposition = -1;
        if (from < to)
        {
            // moving an item down the list
            if (position == from) {
                newposition = to;
            } else if (position >= from && position <= to) {
                // the item we're currently playing shifted up
                newposition = position - 1;
            }
        }
        else if (to < from)
        {
            // moving an item up the list
            if (position == from) {
                newposition = to;
            } else if (position >= to && position <= from) {
                // the item we're currently playing shifted down
                newposition = position + 1;
            }
        }
        // With a transaction, newposition is passed on as computed, -1 included. Without one,
        // position changes only when the move affected it.
        if (tx != null)
        {
            tx.setQueuePosition(newposition);
            tx.markQueueChanged();
        }
        else if (newposition >= 0)
        {
            position = newposition;
        }
        refreshComingUpNext();
    }

    /**
     * Removes every entry with the ID one at a time. The i-- re-examines the index that the
     * following entry slides into.
     */
    int removeId(PlaybackTransaction tx, long removeId)
    {
        int matches = 0;
        for (int i = 0; i < queue.size(); i++)
        {
            PlaybackPosition entry = queue.get(i);
            if (entry.trackId == removeId)
            {
                matches += removeRange(tx, i, i);
                i--;
            }
        }
        if (matches > 0 && tx != null)
            tx.markQueueChanged();
        refreshComingUpNext();
        return matches;
    }

    /**
     * Bounds are clamped to the queue, and lastpos < firstpos removes nothing and returns 0. A
     * current entry inside the range yields firstpos as the new index; one after the range is
     * shifted back by the count removed. Example: position 7 with 2..4 removed becomes 4.
     */
    synchronized int removeRange(PlaybackTransaction tx, int firstpos, int lastpos)
    {
        int numremoved = 0;
        if (lastpos >= firstpos)
        {
            if (firstpos < 0) firstpos = 0;
            if (lastpos >= queue.size()) lastpos = queue.size() - 1;
            Integer newposition = null;
            if (firstpos <= position && position <= lastpos)
            {
                newposition = firstpos;
            }
            else if (position > lastpos)
            {
                position -= lastpos - firstpos + 1;
            }
            // subList is a view, so history and shuffleQueue drop the same entries first, and
            // clearing the view then removes them from queue.
            List<PlaybackPosition> section = queue.subList(firstpos, lastpos + 1);
            history.removeAll(section);
            shuffleQueue.removeAll(section);
            section.clear();
            numremoved = lastpos - firstpos + 1;

            if (tx != null) tx.markQueueChanged();
            // An emptied queue means no selection, and a position left past the end falls back to
            // 0.
            if (queue.size() == 0)
                newposition = -1;
            else if (position >= queue.size())
                newposition = 0;
            if (tx != null && newposition != null)
                tx.setQueuePosition(newposition);
            else if (newposition != null)
                position = newposition;
            refreshComingUpNext();
        }
        return numremoved;
    }

    /**
     * readState expects the history data to hold one rank per queue entry, in queue order.
     */
    synchronized void writeState(StringBuilder sbQueue, StringBuilder sbHistory) {
        for (PlaybackPosition item : queue)
            item.serialize(sbQueue, sbHistory);
    }

    /**
     * IDs are appended to the existing queue, and invalid data empties it. The second pass assigns
     * ranks by index, ignores values past the queue end, and adds only entries with a positive
     * rank to history.
     */
    synchronized void readState(String queueData, String historyData) {
        if (queueData == null || queueData.length() == 0)
            return;
        PlaybackPosition.parse(queueData, new PlaybackPosition.ValueCallback() {
            @Override
            public void onValue(long trackId) {
                queue.add(new PlaybackPosition(trackId));
            }

            @Override
            public void onInvalid() {
                queue.clear();
            }
        });
        if (queue.size() == 0)
            return;
        if (historyData == null || historyData.length() == 0)
            return;
        PlaybackPosition.parse(historyData, new PlaybackPosition.ValueCallback() {
            int index = 0;

            @Override
            public void onValue(long rank) {
                if (index >= 0 && index < queue.size()) {
                    PlaybackPosition item = queue.get(index);
                    if (item != null) {
                        item.setRank(rank);
                        if (rank > 0)
                            history.add(item);
                    }
                }
                index++;
            }

            @Override
            public void onInvalid() {
                queue.clear();
            }
        });
        // Sorting also refreshes the cached next track.
        sortHistory();
    }
}
