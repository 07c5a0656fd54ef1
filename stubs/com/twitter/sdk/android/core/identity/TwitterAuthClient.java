// Plain stand-in for Twitter Kit's TwitterAuthClient (com.twitter.sdk.android.core.identity), written
// for this app from how it calls it; not the real kit and talks to no service.
// authorize starts the stand-in activity TwitterSignInActivity for a result with REQUEST_CODE. The
// result, handed over by onActivityResult:
//   RESULT_OK with Twitter.EXTRA_USER_ID (long or digits), EXTRA_USER_NAME and EXTRA_TOKEN -> the
//     session becomes TwitterCore's active session, then success;
//   RESULT_CANCELED -> failure, message ending in "canceled.";
//   anything else (also RESULT_OK lacking one of them) -> failure.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {
    /** The request code the sign-in activity is started with. */
    public static final int REQUEST_CODE = 140;

    private Callback<TwitterSession> pending;

    public TwitterAuthClient() {
    }

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        if (activity == null) {
            throw new IllegalArgumentException("Activity must not be null.");
        }
        if (callback == null) {
            throw new IllegalArgumentException("Callback must not be null.");
        }
        TwitterConfig config = Twitter.getConfig();
        if (config == null || config.getTwitterAuthConfig() == null) {
            fail(callback, Log.ERROR, "Authorization failed, Twitter is not initialized.");
            return;
        }
        pending = callback;
        Intent intent = new Intent(activity, TwitterSignInActivity.class);
        intent.putExtra(Twitter.EXTRA_CONSUMER_KEY, config.getTwitterAuthConfig().getConsumerKey());
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || pending == null) {
            return;
        }
        Callback<TwitterSession> callback = pending;
        pending = null;

        if (resultCode == Activity.RESULT_CANCELED) {
            fail(callback, Log.INFO, "Authorization failed, request was canceled.");
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            fail(callback, Log.ERROR, "Authorization failed (result code " + resultCode + ").");
            return;
        }
        Bundle extras = data != null ? data.getExtras() : null;
        Long userId = userId(extras);
        String userName = extras != null ? extras.getString(Twitter.EXTRA_USER_NAME) : null;
        String token = extras != null ? extras.getString(Twitter.EXTRA_TOKEN) : null;
        if (userId == null || TextUtils.isEmpty(userName) || TextUtils.isEmpty(token)) {
            fail(callback, Log.ERROR, "Authorization failed, the result carries no user id, name or token.");
            return;
        }
        TwitterSession session = new TwitterSession(new TwitterAuthToken(token), userId, userName);
        TwitterCore.getInstance().getSessionManager().setActiveSession(session);
        callback.success(new Result<>(session));
    }

    private static Long userId(Bundle extras) {
        if (extras == null) {
            return null;
        }
        Object value = extras.get(Twitter.EXTRA_USER_ID);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                return Long.parseLong(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static void fail(Callback<TwitterSession> callback, int priority, String message) {
        Twitter.log(priority, message);
        callback.failure(new TwitterException(message));
    }
}
