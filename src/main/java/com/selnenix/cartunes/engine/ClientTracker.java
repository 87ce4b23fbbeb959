/*
 * Keeps a registry of playback listeners through weak references and sends play-state events and
 * general refreshes to those still alive. Adding and removing run under the class lock, and each
 * change refreshes the engine's notification. dispatch and notifyUpdated loop over a snapshot copy
 * and call listeners outside the lock.
 */
package com.selnenix.cartunes.engine;

import com.selnenix.cartunes.CarTunesApp;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ClientTracker {
    /**
     * Weak references keep registration from holding a listener in memory. An entry whose listener
     * was collected stays here until removeListener prunes it, and the other methods skip it.
     */
    static List<WeakReference<PlaybackListener>> clients = new ArrayList();

    /**
     * Counts only entries whose listener is still reachable, so the result can be lower than
     * clients.size().
     */
    static synchronized int countListeners() {
        int count = 0;
        List<WeakReference<PlaybackListener>> copy = clients;
        if (copy.size() != 0) {
            for (WeakReference<PlaybackListener> cb : copy) {
                if (cb.get() != null) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Registering the same listener twice stores two entries, and it then gets each callback
     * twice. When an engine already exists, the new listener is brought up to date at once, before
     * the notification refresh.
     */
    public static synchronized void addListener(PlaybackListener listener) {
        if (listener != null) {
            clients.add(new WeakReference(listener));
            if (PlaybackEngine.getInstance() != null) {
                listener.onServiceConnected();
                listener.onRefresh();
            }
            refreshEngine();
        }
    }

    public static synchronized void removeListener(PlaybackListener listener) {
        if (listener != null) {
            Iterator<WeakReference<PlaybackListener>> iter = clients.iterator();
            while (iter.hasNext()) {
                WeakReference<PlaybackListener> reference = iter.next();
                // Besides the matching listener, this drops every entry whose listener was
                // collected, so any removal also cleans up the list.
                if ((reference.get() == null) || (listener.equals(reference.get()))) {
                    iter.remove();
                }
            }
            refreshEngine();
        }
    }

    /**
     * Callbacks run on the calling thread outside the class lock, so a listener may add or remove
     * listeners from inside onPlayStateChanged.
     */
    static void dispatch(final PlayState.PlayStateEvent e) {
        CarTunesApp.log(CarTunesApp.LogLevel.VERBOSE, "MediaPlaybackEventManager.send(): " + e.name());

        for (WeakReference<PlaybackListener> reference : snapshot()) {
            PlaybackListener listener = reference.get();
            if (listener != null) {
                listener.onPlayStateChanged(e);
            }
        }
    }

    static void notifyUpdated() {
        for (WeakReference<PlaybackListener> reference : snapshot()) {
            PlaybackListener listener = reference.get();
            if (listener != null) {
                listener.onServiceConnected();
                listener.onRefresh();
            }
        }
    }

    /**
     * A copy taken under the lock that add and remove hold, so listeners added or removed during
     * a callback or on another thread neither break nor skip the pass.
     */
    private static synchronized List<WeakReference<PlaybackListener>> snapshot() {
        return new ArrayList<>(clients);
    }

    private static void refreshEngine() {
        PlaybackEngine instance = PlaybackEngine.getInstance();
        if (instance != null) {
            instance.refreshNotification();
        }
    }
}
