// Plain stand-in for the LINE SDK's access token (com.linecorp.linesdk), written for this app from how
// it calls it; not the real SDK.
package com.linecorp.linesdk;

public class LineAccessToken {
    private final String accessToken;

    public LineAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
