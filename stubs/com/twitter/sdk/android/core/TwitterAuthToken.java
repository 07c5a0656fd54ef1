// Plain stand-in for Twitter Kit's auth token (com.twitter.sdk.android.core), written for this app
// from how it calls it (session.getAuthToken().token); not the real kit.
package com.twitter.sdk.android.core;

public class TwitterAuthToken {
    public final String token;

    public TwitterAuthToken(String token) {
        this.token = token;
    }
}
