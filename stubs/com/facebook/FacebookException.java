// Plain stand-in for the Facebook SDK's FacebookException (com.facebook), written for this app from
// how it calls it; not the real SDK.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
