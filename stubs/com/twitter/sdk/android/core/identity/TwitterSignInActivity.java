// Plain stand-in for Twitter's sign-in screen, written for this app; it is not part of the real kit.
// TwitterAuthClient.authorize starts it for a result; what it hands back (see Twitter.EXTRA_*) is the
// sign-in's outcome. There is no service here, so when it really runs it renders nothing and finishes
// as canceled; tests hand MainActivity the result they want instead.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.os.Bundle;

public class TwitterSignInActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
