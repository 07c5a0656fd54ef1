/*
 * Runs the page's snsLogin for Facebook, Twitter and LINE, answering each service's sign-in screen
 * with an intent that carries user id, name and token extras. signIn clears scripts, posts the
 * service name, hands resultCode and data back to the started activity and returns the completion
 * script. Success is answered as true with 0 and cancel as false with 1. The Cloud rule's server
 * shows the stored user record and how many updates it received.
 */
package jp.co.velbemex.android.eclear.screen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.FacebookSdk;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.twitter.sdk.android.core.Twitter;

import jp.co.velbemex.android.eclear.Cloud;
import jp.co.velbemex.android.eclear.Page;
import jp.co.velbemex.android.eclear.common.App;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** snsLogin: the service's sign-in screen, then register (805 counts) -> login -> update when changed. */
@RunWith(RobolectricTestRunner.class)
public class SnsLoginTest {
    /**
     * The success answer: true with code 0.
     */
    private static final String Succeeded = "eclear.onCompleteSNSLoginCallback(true, 0)";
    @Rule
    public Cloud cloud = new Cloud();
    private Page page;

    @Before
    public void setUp() throws Exception {
        page = Page.open();
    }

    /** Signs in through the page; the sign-in screen hands back resultCode and data as Android would. */
    private String signIn(String service, int resultCode, Intent data) {
        Page.clearScripts();
        page.post("snsLogin", service);
        Intent started = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        shadowOf(page.activity).receiveResult(started, resultCode, data);
        return Page.waitFor("eclear.onCompleteSNSLoginCallback");
    }

    /**
     * Puts id, name and token under the service's extra names in that order, so each keys array
     * below lists id, name, token.
     */
    private static Intent result(String[] keys, String id, String name, String token) {
        return new Intent().putExtra(keys[0], id).putExtra(keys[1], name).putExtra(keys[2], token);
    }

    private static final String[] FacebookKeys = {FacebookSdk.EXTRA_USER_ID, FacebookSdk.EXTRA_USER_NAME, FacebookSdk.EXTRA_TOKEN};
    private static final String[] TwitterKeys = {Twitter.EXTRA_USER_ID, Twitter.EXTRA_USER_NAME, Twitter.EXTRA_TOKEN};
    private static final String[] LineKeys = {LineLoginApi.EXTRA_USER_ID, LineLoginApi.EXTRA_USER_NAME, LineLoginApi.EXTRA_TOKEN};

    @Test
    public void facebookSignsIn() {
        assertEquals(Succeeded, signIn("facebook", Activity.RESULT_OK, result(FacebookKeys, "fb1", "Fay", "tf")));
        // The id is stored in the user info under a per-service field, facebook_id here and
        // twitter_id for Twitter.
        assertEquals("fb1", App.getUserInfo().optString("facebook_id"));
    }

    @Test
    public void twitterSignsIn() {
        assertEquals(Succeeded, signIn("twitter", Activity.RESULT_OK, result(TwitterKeys, "42", "tom", "tt")));
        assertEquals("42", App.getUserInfo().optString("twitter_id"));
    }

    @Test
    public void canceledSignInReportsCancel() {
        // A cancelled screen with no data is answered false with code 1.
        assertEquals("eclear.onCompleteSNSLoginCallback(false, 1)", signIn("twitter", Activity.RESULT_CANCELED, null));
    }

    /** A second sign-in is answered 805 by register and logs in; an update goes only when something changed. */
    @Test
    public void lineSignsInAndUpdatesOnlyWhatChanged() {
        assertEquals(Succeeded, signIn("line", Activity.RESULT_OK, result(LineKeys, "U1", "Lin", "t1")));
        assertEquals(Succeeded, signIn("line", Activity.RESULT_OK, result(LineKeys, "U1", "Lin", "t1")));
        // The repeated sign-in with the same name and token sends no user update.
        assertEquals(0, cloud.server.userUpdates());

        // A new token triggers an update, and both the server record and the phone's user info
        // then hold it as token_l.
        assertEquals(Succeeded, signIn("line", Activity.RESULT_OK, result(LineKeys, "U1", "Lin", "t2")));
        JSONObject user = cloud.server.user(App.getUserInfo().optString("user_id"));
        assertEquals("t2", user.optString("token_l"));
        assertEquals("t2", App.getUserInfo().optString("token_l"));
    }
}
