// Plain stand-in for Twitter Kit's DefaultLogger (com.twitter.sdk.android.core), written for this app
// from how it calls it; not the real kit. Writes to android.util.Log from the given level on.
package com.twitter.sdk.android.core;

import android.util.Log;

public class DefaultLogger implements Logger {
    private final int level;

    public DefaultLogger(int level) {
        this.level = level;
    }

    @Override
    public void log(int priority, String tag, String message) {
        if (priority >= level) {
            Log.println(priority, tag, String.valueOf(message));
        }
    }
}
