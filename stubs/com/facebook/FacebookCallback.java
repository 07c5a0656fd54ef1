// Plain stand-in for the Facebook SDK's FacebookCallback (com.facebook), written for this app from how
// it calls it; not the real SDK.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
