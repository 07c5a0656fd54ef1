// Plain stand-in for the Facebook SDK's CallbackManager (com.facebook), written for this app from how
// it calls it; not the real SDK.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    /** Hands an activity result to the callback registered for its request code; false if none. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
