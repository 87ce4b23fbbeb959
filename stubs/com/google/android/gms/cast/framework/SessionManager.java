// Stand-in for the Google Cast framework's SessionManager: holds the session on the stand-in Cast device and reports its lifecycle.
package com.google.android.gms.cast.framework;

import android.content.Context;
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

    // Connects to the device (as picking it in the Cast dialog does); callbacks run on the main looper.
    @SuppressWarnings("unchecked")
    void startSession() {
        new Handler(Looper.getMainLooper()).post(() -> {
            CastSession session;
            synchronized (this) {
                if (current != null) {
                    return;
                }
                session = current = new CastSession();
            }
            String id = UUID.randomUUID().toString();
            for (SessionManagerListener l : listeners) {
                l.onSessionStarting(session);
            }
            for (SessionManagerListener l : listeners) {
                l.onSessionStarted(session, id);
            }
        });
    }

    // Test-only: starts a session as if the user picked the device, for tests that cannot reach the menu item.
    public static void startSessionForTest(Context context) {
        CastContext.getSharedInstance(context).getSessionManager().startSession();
    }
}
