// Plain stand-in for Twitter Kit's Logger (com.twitter.sdk.android.core), written for this app from
// how it calls it; not the real kit.
package com.twitter.sdk.android.core;

public interface Logger {
    void log(int priority, String tag, String message);
}
