// Stand-in for the Google Cast framework's RemoteMediaClient: the player of the stand-in Cast device, which fetches the loaded URL and keeps a clock-based position.
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RemoteMediaClient {
    public interface Listener {
        void onStatusUpdated();

        void onMetadataUpdated();

        void onQueueStatusUpdated();

        void onPreloadStatusUpdated();

        void onSendingRemoteMediaRequest();
    }

    MediaInfo mediaInfo;
    int state = MediaStatus.PLAYER_STATE_IDLE;
    int idleReason = MediaStatus.IDLE_REASON_NONE;
    long position;
    long since;
    int loads;
    final Handler handler = new Handler(Looper.getMainLooper());
    final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    final Runnable finish = () -> {
        synchronized (this) {
            if (state == MediaStatus.PLAYER_STATE_PLAYING) {
                update(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_FINISHED, getStreamDuration());
            }
        }
    };

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Cast's load returns a PendingResult and the receiver plays the media. This stub returns
     * nothing and downloads the content URL on a new thread. It turns PLAYING or PAUSED only if
     * that fetch succeeds, else IDLE with IDLE_REASON_ERROR. A later load or stop raises loads, so
     * an older fetch's outcome is dropped.
     */
    public synchronized void load(final MediaInfo info, final boolean autoplay, long startPosition) {
        final int load = ++loads;
        mediaInfo = info;
        update(MediaStatus.PLAYER_STATE_BUFFERING, MediaStatus.IDLE_REASON_NONE, startPosition);
        handler.post(() -> {
            for (Listener l : listeners) {
                l.onMetadataUpdated();
            }
        });
        new Thread(() -> {
            boolean ok = fetch(info.getContentId());
            synchronized (RemoteMediaClient.this) {
                if (load == loads) {
                    update(ok ? (autoplay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED) : MediaStatus.PLAYER_STATE_IDLE,
                            ok ? MediaStatus.IDLE_REASON_NONE : MediaStatus.IDLE_REASON_ERROR, position);
                }
            }
        }).start();
    }

    public synchronized void play() {
        if (state == MediaStatus.PLAYER_STATE_PAUSED) {
            update(MediaStatus.PLAYER_STATE_PLAYING, MediaStatus.IDLE_REASON_NONE, position);
        }
    }

    public synchronized void pause() {
        if (state == MediaStatus.PLAYER_STATE_PLAYING) {
            update(MediaStatus.PLAYER_STATE_PAUSED, MediaStatus.IDLE_REASON_NONE, getApproximateStreamPosition());
        }
    }

    public synchronized void seek(long pos) {
        if (isPlaying() || isPaused()) {
            update(state, MediaStatus.IDLE_REASON_NONE, pos);
        }
    }

    public synchronized void stop() {
        if (mediaInfo != null && state != MediaStatus.PLAYER_STATE_IDLE) {
            loads++;
            update(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_CANCELED, getApproximateStreamPosition());
        }
    }

    public synchronized int getPlayerState() {
        return state;
    }

    public synchronized int getIdleReason() {
        return idleReason;
    }

    public synchronized boolean isPlaying() {
        return state == MediaStatus.PLAYER_STATE_PLAYING;
    }

    public synchronized boolean isPaused() {
        return state == MediaStatus.PLAYER_STATE_PAUSED;
    }

    public synchronized boolean isBuffering() {
        return state == MediaStatus.PLAYER_STATE_BUFFERING;
    }

    public boolean isLoadingNextItem() {
        // This device has no queue, so it never preloads a next item.
        return false;
    }

    public synchronized boolean hasMediaSession() {
        return mediaInfo != null;
    }

    public synchronized MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public synchronized long getStreamDuration() {
        return mediaInfo == null ? 0 : mediaInfo.getStreamDuration();
    }

    /**
     * Here the position is counted locally from elapsedRealtime since the last state change,
     * capped at the duration when one is known, rather than taken from receiver status as in Cast.
     */
    public synchronized long getApproximateStreamPosition() {
        long pos = position + (isPlaying() ? SystemClock.elapsedRealtime() - since : 0);
        long duration = getStreamDuration();
        return duration > 0 ? Math.min(pos, duration) : pos;
    }

    // Moves to a new state at pos, ends the item when its duration is reached and tells the listeners on the main looper.
    private void update(int newState, int reason, long pos) {
        state = newState;
        idleReason = reason;
        position = pos;
        since = SystemClock.elapsedRealtime();
        handler.removeCallbacks(finish);
        long duration = getStreamDuration();
        if (state == MediaStatus.PLAYER_STATE_PLAYING && duration > 0) {
            handler.postDelayed(finish, Math.max(0, duration - pos));
        }
        handler.post(() -> {
            for (Listener l : listeners) {
                l.onStatusUpdated();
            }
        });
    }

    private static boolean fetch(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                while (in.read(buffer) != -1) {
                }
                return true;
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            Log.w("RemoteMediaClient", "cannot fetch " + url, e);
            return false;
        }
    }
}
