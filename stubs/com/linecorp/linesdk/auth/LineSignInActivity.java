// Plain stand-in for LINE's sign-in screen, written for this app; it is not part of the real SDK.
// LineLoginApi.getLoginIntentWithoutLineAppAuth returns an intent for it; what it hands back (see
// LineLoginApi.EXTRA_*) is the sign-in's outcome. There is no service here, so when it really runs it
// renders nothing and finishes as canceled (no data); tests hand MainActivity the result they want.
package com.linecorp.linesdk.auth;

import android.app.Activity;
import android.os.Bundle;

public class LineSignInActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
