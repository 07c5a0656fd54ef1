// Plain stand-in for the LINE SDK's credential (com.linecorp.linesdk), written for this app from how
// it calls it; not the real SDK.
package com.linecorp.linesdk;

public class LineCredential {
    private final LineAccessToken accessToken;

    public LineCredential(LineAccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public LineAccessToken getAccessToken() {
        return accessToken;
    }
}
