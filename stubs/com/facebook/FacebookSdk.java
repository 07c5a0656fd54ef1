// Plain stand-in for the Facebook SDK's FacebookSdk (com.facebook), written for this app from how
// it calls it; it is not the real SDK and talks to no service.
// The sign-in "service" is the stand-in activity FacebookSignInActivity: its result intent says who
// signed in, with the extras named below.
package com.facebook;

public final class FacebookSdk {
    /** First request code of the stand-in's own range; the sign-in uses it. */
    public static final int REQUEST_CODE_OFFSET = 0xFB00;
    /** Request codes from REQUEST_CODE_OFFSET on, this many, are the stand-in's. */
    public static final int REQUEST_CODE_COUNT = 100;
    /** The request code the sign-in activity is started with. */
    public static final int LOGIN_REQUEST_CODE = REQUEST_CODE_OFFSET;

    /** Result extra (String): the signed-in user's id. */
    public static final String EXTRA_USER_ID = "com.facebook.standin.extra.USER_ID";
    /** Result extra (String): the signed-in user's name. */
    public static final String EXTRA_USER_NAME = "com.facebook.standin.extra.USER_NAME";
    /** Result extra (String): the access token. */
    public static final String EXTRA_TOKEN = "com.facebook.standin.extra.TOKEN";
    /** Request extra (ArrayList of String): the read permissions asked for. */
    public static final String EXTRA_PERMISSIONS = "com.facebook.standin.extra.PERMISSIONS";

    private FacebookSdk() {
    }

    public static boolean isFacebookRequestCode(int requestCode) {
        return requestCode >= REQUEST_CODE_OFFSET && requestCode < REQUEST_CODE_OFFSET + REQUEST_CODE_COUNT;
    }
}
