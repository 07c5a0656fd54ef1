// Plain stand-in for the Facebook SDK's AccessToken (com.facebook), written for this app from how it
// calls it; not the real SDK. It also keeps the signed-in user's id and name, which the stand-in
// GraphRequest answers "me" with.
package com.facebook;

public class AccessToken {
    private final String token;
    private final String userId;
    private final String userName;

    public AccessToken(String token, String userId, String userName) {
        this.token = token;
        this.userId = userId;
        this.userName = userName;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    String getUserName() {
        return userName;
    }
}
