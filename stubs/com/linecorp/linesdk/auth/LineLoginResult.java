// Plain stand-in for the LINE SDK's LineLoginResult (com.linecorp.linesdk.auth), written for this app
// from how it calls it; not the real SDK.
package com.linecorp.linesdk.auth;

import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.LineProfile;

public class LineLoginResult {
    private final LineApiResponseCode responseCode;
    private final LineProfile lineProfile;
    private final LineCredential lineCredential;

    LineLoginResult(LineApiResponseCode responseCode, LineProfile lineProfile, LineCredential lineCredential) {
        this.responseCode = responseCode;
        this.lineProfile = lineProfile;
        this.lineCredential = lineCredential;
    }

    public LineApiResponseCode getResponseCode() {
        return responseCode;
    }

    /** The signed-in user's profile; null unless the response code is SUCCESS. */
    public LineProfile getLineProfile() {
        return lineProfile;
    }

    /** The credential; null unless the response code is SUCCESS. */
    public LineCredential getLineCredential() {
        return lineCredential;
    }
}
