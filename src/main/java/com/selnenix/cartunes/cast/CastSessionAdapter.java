package com.selnenix.cartunes.cast;

import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManagerListener;

/**
 * Provides a named no-op hook for every callback, so subclasses override only the ones they need.
 * Each short-named override casts the session to c_2 and forwards to its hook, so a session of
 * another type throws ClassCastException.
 */
public class CastSessionAdapter implements SessionManagerListener {
    public void onSessionStarted(CastSession sessionInfo) {
    }

    public void onSessionEnded(CastSession session, int error) {
    }

    public void onSessionStartedWithId(CastSession sessionInfo, String sessionId) {
    }

    public void onSessionSuspended(CastSession session, boolean wasIdled) {
    }

    public void onSessionStartFailed(CastSession session, int error) {
    }

    public void onSessionResuming(CastSession session) {
    }

    public void onSessionResumedWithId(CastSession sessionInfo, String sessionId) {
    }

    public void onSessionSuspendFailed(CastSession session, int error) {
    }

    public void onSessionResumeFailed(CastSession session, int error) {
    }

    /**
     * The a overloads differ only by their second parameter: String goes to started-with-id,
     * boolean to suspended, and int to ended.
     */
    @Override
    public void onSessionStarting(Session session) {
        this.onSessionStarted((CastSession)session);
    }

    @Override
    public void onSessionStarted(Session session, String sessionId) {
        this.onSessionStartedWithId((CastSession)session, sessionId);
    }

    @Override
    public void onSessionResumed(Session session, boolean wasIdled) {
        this.onSessionSuspended((CastSession)session, wasIdled);
    }

    @Override
    public void onSessionEnding(Session session) {
        this.onSessionResuming((CastSession)session);
    }

    @Override
    public void onSessionStartFailed(Session session, int error) {
        this.onSessionEnded((CastSession)session, error);
    }

    @Override
    public void onSessionResuming(Session session, String sessionId) {
        this.onSessionResumedWithId((CastSession)session, sessionId);
    }

    @Override
    public void onSessionEnded(Session session, int error) {
        this.onSessionStartFailed((CastSession)session, error);
    }

    @Override
    public void onSessionResumeFailed(Session session, int error) {
        this.onSessionSuspendFailed((CastSession)session, error);
    }

    @Override
    public void onSessionSuspended(Session session, int error) {
        this.onSessionResumeFailed((CastSession)session, error);
    }
}
