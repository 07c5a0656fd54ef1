// Plain stand-in for Twitter Kit's Result (com.twitter.sdk.android.core), written for this app from
// how it calls it; not the real kit.
package com.twitter.sdk.android.core;

public class Result<T> {
    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
