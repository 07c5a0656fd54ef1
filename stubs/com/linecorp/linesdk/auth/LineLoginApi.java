// Plain stand-in for the LINE SDK's LineLoginApi (com.linecorp.linesdk.auth), written for this app from
// how it calls it; not the real SDK and talks to no service.
// The login intent opens the stand-in activity LineSignInActivity. getLoginResultFromIntent sees only
// the result intent (not the result code), so the outcome is read from it:
//   no intent (what a canceled activity hands back)                -> CANCEL;
//   EXTRA_RESPONSE_CODE (a LineApiResponseCode name) if present     -> that code;
//   EXTRA_USER_ID, EXTRA_USER_NAME and EXTRA_TOKEN all present      -> SUCCESS;
//   anything else (also SUCCESS lacking one of them)                -> INTERNAL_ERROR.
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.LineProfile;

public final class LineLoginApi {
    /** Result extra (String): the signed-in user's id. */
    public static final String EXTRA_USER_ID = "com.linecorp.linesdk.standin.extra.USER_ID";
    /** Result extra (String): the signed-in user's display name. */
    public static final String EXTRA_USER_NAME = "com.linecorp.linesdk.standin.extra.USER_NAME";
    /** Result extra (String): the access token. */
    public static final String EXTRA_TOKEN = "com.linecorp.linesdk.standin.extra.TOKEN";
    /** Result extra (String, optional): a LineApiResponseCode name, e.g. "CANCEL". */
    public static final String EXTRA_RESPONSE_CODE = "com.linecorp.linesdk.standin.extra.RESPONSE_CODE";
    /** Request extra (String): the channel id the login intent was made for. */
    public static final String EXTRA_CHANNEL_ID = "com.linecorp.linesdk.standin.extra.CHANNEL_ID";

    private LineLoginApi() {
    }

    public static Intent getLoginIntentWithoutLineAppAuth(Context context, String channelId) {
        Intent intent = new Intent(context, LineSignInActivity.class);
        intent.putExtra(EXTRA_CHANNEL_ID, channelId);
        return intent;
    }

    public static LineLoginResult getLoginResultFromIntent(Intent intent) {
        if (intent == null) {
            return new LineLoginResult(LineApiResponseCode.CANCEL, null, null);
        }
        String userId = intent.getStringExtra(EXTRA_USER_ID);
        String userName = intent.getStringExtra(EXTRA_USER_NAME);
        String token = intent.getStringExtra(EXTRA_TOKEN);
        boolean complete = !TextUtils.isEmpty(userId) && !TextUtils.isEmpty(userName) && !TextUtils.isEmpty(token);

        LineApiResponseCode code;
        String named = intent.getStringExtra(EXTRA_RESPONSE_CODE);
        if (named != null) {
            try {
                code = LineApiResponseCode.valueOf(named);
            } catch (IllegalArgumentException e) {
                code = LineApiResponseCode.INTERNAL_ERROR;
            }
        } else {
            code = complete ? LineApiResponseCode.SUCCESS : LineApiResponseCode.INTERNAL_ERROR;
        }
        if (code == LineApiResponseCode.SUCCESS && !complete) {
            code = LineApiResponseCode.INTERNAL_ERROR;
        }
        if (code != LineApiResponseCode.SUCCESS) {
            return new LineLoginResult(code, null, null);
        }
        return new LineLoginResult(code, new LineProfile(userId, userName),
                new LineCredential(new LineAccessToken(token)));
    }
}
