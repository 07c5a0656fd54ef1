// Plain stand-in for the Facebook SDK's LoginManager (com.facebook.login), written for this app from
// how it calls it; not the real SDK and talks to no service.
// logInWithReadPermissions starts the stand-in activity com.facebook.FacebookSignInActivity for a
// result with FacebookSdk.LOGIN_REQUEST_CODE. The result, handed to the registered CallbackManager:
//   RESULT_OK with FacebookSdk.EXTRA_USER_ID, EXTRA_USER_NAME and EXTRA_TOKEN -> onSuccess;
//   RESULT_CANCELED -> onCancel; anything else (also RESULT_OK lacking one of them) -> onError.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.CallbackManagerImpl;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.FacebookSignInActivity;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Sends sign-in through a local activity instead of the SDK's login screens:
 * logInWithReadPermissions starts FacebookSignInActivity for a result, and registerCallback has
 * the CallbackManager pass that result to onLoginResult, which turns it into exactly one onCancel,
 * onError or onSuccess.
 */
public class LoginManager {
    private static LoginManager instance;

    private AccessToken currentAccessToken;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        if (!(callbackManager instanceof CallbackManagerImpl)) {
            throw new FacebookException("Unexpected CallbackManager, please use the provided Factory.");
        }
        ((CallbackManagerImpl) callbackManager).registerCallback(FacebookSdk.LOGIN_REQUEST_CODE,
                new CallbackManagerImpl.ResultHandler() {
                    @Override
                    public boolean onActivityResult(int resultCode, Intent data) {
                        return onLoginResult(resultCode, data, callback);
                    }
                });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(activity, FacebookSignInActivity.class);
        ArrayList<String> asked = new ArrayList<>();
        if (permissions != null) {
            asked.addAll(permissions);
        }
        intent.putStringArrayListExtra(FacebookSdk.EXTRA_PERMISSIONS, asked);
        activity.startActivityForResult(intent, FacebookSdk.LOGIN_REQUEST_CODE);
    }

    /**
     * Clears only this class's own token; unlike the SDK's logOut, it resets no shared current
     * access token or profile.
     */
    public void logOut() {
        currentAccessToken = null;
    }

    private boolean onLoginResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (resultCode == Activity.RESULT_CANCELED) {
            if (callback != null) {
                callback.onCancel();
            }
            return true;
        }
        if (resultCode != Activity.RESULT_OK) {
            if (callback != null) {
                callback.onError(new FacebookException("Sign-in failed (result code " + resultCode + ")."));
            }
            return true;
        }
        Bundle extras = data != null ? data.getExtras() : null;
        String userId = extra(extras, FacebookSdk.EXTRA_USER_ID);
        String userName = extra(extras, FacebookSdk.EXTRA_USER_NAME);
        String token = extra(extras, FacebookSdk.EXTRA_TOKEN);
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(userName) || TextUtils.isEmpty(token)) {
            if (callback != null) {
                callback.onError(new FacebookException("Sign-in result carries no user id, name or token."));
            }
            return true;
        }
        currentAccessToken = new AccessToken(token, userId, userName);
        if (callback != null) {
            callback.onSuccess(new LoginResult(currentAccessToken));
        }
        return true;
    }

    private static String extra(Bundle extras, String key) {
        if (extras == null) {
            return null;
        }
        Object value = extras.get(key);
        return value != null ? String.valueOf(value) : null;
    }
}
