// Plain stand-in for Twitter Kit's Twitter (com.twitter.sdk.android.core), written for this app from
// how it calls it; not the real kit and talks to no service.
// The sign-in "service" is the stand-in activity identity.TwitterSignInActivity: its result intent
// says who signed in, with the extras named below (see identity.TwitterAuthClient).
package com.twitter.sdk.android.core;

public final class Twitter {
    /** Result extra (long, or a String of digits): the signed-in user's id. */
    public static final String EXTRA_USER_ID = "com.twitter.standin.extra.USER_ID";
    /** Result extra (String): the signed-in user's screen name. */
    public static final String EXTRA_USER_NAME = "com.twitter.standin.extra.USER_NAME";
    /** Result extra (String): the access token. */
    public static final String EXTRA_TOKEN = "com.twitter.standin.extra.TOKEN";
    /** Request extra (String): the consumer key of the app's TwitterAuthConfig. */
    public static final String EXTRA_CONSUMER_KEY = "com.twitter.standin.extra.CONSUMER_KEY";

    private static volatile TwitterConfig config;

    private Twitter() {
    }

    public static void initialize(TwitterConfig twitterConfig) {
        if (twitterConfig == null) {
            throw new IllegalArgumentException("TwitterConfig must not be null.");
        }
        config = twitterConfig;
    }

    /** The configuration given to initialize, or null before it. */
    public static TwitterConfig getConfig() {
        return config;
    }

    /** Writes through the configured logger, if any. */
    public static void log(int priority, String message) {
        TwitterConfig c = config;
        if (c != null && c.getLogger() != null) {
            c.getLogger().log(priority, "Twitter", message);
        }
    }
}
