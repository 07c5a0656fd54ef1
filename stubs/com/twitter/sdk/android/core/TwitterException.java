// Plain stand-in for Twitter Kit's TwitterException (com.twitter.sdk.android.core), written for this
// app from how it calls it; not the real kit.
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {
    public TwitterException(String message) {
        super(message);
    }
}
