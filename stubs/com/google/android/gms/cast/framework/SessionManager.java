// Stand-in for the Google Cast framework's SessionManager: holds the session on the stand-in Cast device and reports its lifecycle.
package com.google.android.gms.cast.framework;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class SessionManager {
    final List<SessionManagerListener> listeners = new CopyOnWriteArrayList<SessionManagerListener>();
    CastSession current;

    public void addSessionManagerListener(SessionManagerListener<? extends Session> listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeSessionManagerListener(SessionManagerListener<? extends Session> listener) {
        listeners.remove(listener);
    }

    public synchronized CastSession getCurrentCastSession() {
        return current;
    }

    // Connects to the device, or stops casting when connected; callbacks run on the main looper.
    @SuppressWarnings("unchecked")
    void toggleSession() {
        // Unlike Cast, where sessions follow a real receiver, this stub connects at once. It never
        // calls onSessionStartFailed or any resume or suspend callback, and it ends with error 0.
        new Handler(Looper.getMainLooper()).post(() -> {
            CastSession session;
            boolean start;
            synchronized (this) {
                start = current == null;
                session = current = start ? new CastSession() : current;
            }
            if (start) {
                String id = UUID.randomUUID().toString();
                for (SessionManagerListener l : listeners) {
                    l.onSessionStarting(session);
                }
                for (SessionManagerListener l : listeners) {
                    l.onSessionStarted(session, id);
                }
                return;
            }
            for (SessionManagerListener l : listeners) {
                l.onSessionEnding(session);
            }
            synchronized (this) {
                current = null;
            }
            for (SessionManagerListener l : listeners) {
                l.onSessionEnded(session, 0);
            }
        });
    }
}
