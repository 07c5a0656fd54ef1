// Plain stand-in for the LINE SDK's LineApiResponseCode (com.linecorp.linesdk), written for this app
// from how it calls it; not the real SDK.
package com.linecorp.linesdk;

public enum LineApiResponseCode {
    SUCCESS,
    CANCEL,
    INTERNAL_ERROR
}
