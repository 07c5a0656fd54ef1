// Plain stand-in for Twitter Kit's SessionManager (com.twitter.sdk.android.core), written for this app
// from how it calls it; not the real kit. Keeps the active session in memory.
package com.twitter.sdk.android.core;

public class SessionManager<T> {
    private volatile T activeSession;

    public T getActiveSession() {
        return activeSession;
    }

    public void setActiveSession(T session) {
        if (session == null) {
            throw new IllegalArgumentException("Session must not be null!");
        }
        activeSession = session;
    }

    public void clearActiveSession() {
        activeSession = null;
    }
}
