package com.selnenix.cartunes.cast;

import com.google.android.gms.cast.framework.c_2;
import com.google.android.gms.cast.framework.e;
import com.google.android.gms.cast.framework.g;

/**
 * Provides a named no-op hook for every callback, so subclasses override only the ones they need.
 * Each short-named override casts the session to c_2 and forwards to its hook, so a session of
 * another type throws ClassCastException.
 */
public class CastSessionAdapter implements g {
    public void onSessionStarted(c_2 sessionInfo) {
    }

    public void onSessionEnded(c_2 session, int error) {
    }

    public void onSessionStartedWithId(c_2 sessionInfo, String sessionId) {
    }

    public void onSessionSuspended(c_2 session, boolean wasIdled) {
    }

    public void onSessionStartFailed(c_2 session, int error) {
    }

    public void onSessionResuming(c_2 session) {
    }

    public void onSessionResumedWithId(c_2 sessionInfo, String sessionId) {
    }

    public void onSessionSuspendFailed(c_2 session, int error) {
    }

    public void onSessionResumeFailed(c_2 session, int error) {
    }

    /**
     * The a overloads differ only by their second parameter: String goes to started-with-id,
     * boolean to suspended, and int to ended.
     */
    @Override
    public void a(e session) {
        this.onSessionStarted((c_2)session);
    }

    @Override
    public void a(e session, String sessionId) {
        this.onSessionStartedWithId((c_2)session, sessionId);
    }

    @Override
    public void a(e session, boolean wasIdled) {
        this.onSessionSuspended((c_2)session, wasIdled);
    }

    @Override
    public void b(e session) {
        this.onSessionResuming((c_2)session);
    }

    @Override
    public void a(e session, int error) {
        this.onSessionEnded((c_2)session, error);
    }

    @Override
    public void b(e session, String sessionId) {
        this.onSessionResumedWithId((c_2)session, sessionId);
    }

    @Override
    public void b(e session, int error) {
        this.onSessionStartFailed((c_2)session, error);
    }

    @Override
    public void c(e session, int error) {
        this.onSessionSuspendFailed((c_2)session, error);
    }

    @Override
    public void d(e session, int error) {
        this.onSessionResumeFailed((c_2)session, error);
    }
}
