// Plain stand-in for the Facebook sign-in screen, written for this app; it is not part of the real
// SDK. LoginManager.logInWithReadPermissions starts it for a result; what it hands back (see
// FacebookSdk.EXTRA_*) is the sign-in's outcome. There is no service here, so when it really runs it
// renders nothing and finishes as canceled; tests hand MainActivity the result they want instead.
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

public class FacebookSignInActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
