// Plain stand-in for Twitter Kit's Callback (com.twitter.sdk.android.core), written for this app from
// how it calls it; not the real kit.
package com.twitter.sdk.android.core;

public abstract class Callback<T> {
    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
