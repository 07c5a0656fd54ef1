/*
 * Tests the account bridge calls (signup, login, profile update, account linkage, data check,
 * delete, logout) and the news badge, driving a page opened by Page.open against the cloud server
 * that the Cloud rule supplies. Each call goes through ask, which clears the recorded scripts,
 * posts the method, and returns the first onComplete script the page receives. App's stored user,
 * profile and scale info are checked next to the server's own records. BodyDataSyncTest and
 * ScaleAccountTest import json, ask and signIn from here, so changing their behaviour changes
 * those tests too.
 */
package jp.co.velbemex.android.eclear.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.velbemex.android.eclear.Cloud;
import jp.co.velbemex.android.eclear.Page;
import jp.co.velbemex.android.eclear.common.App;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Account calls and the news badge, through the bridge against the cloud server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * The rule's server is reached through cloud.server, both to read back what the app sent and
     * to seed or stop it.
     */
    @Rule
    public Cloud cloud = new Cloud();

    /**
     * Builds an object from alternating key and value arguments. A key that is not a String fails
     * the cast, and an odd argument count throws ArrayIndexOutOfBoundsException when the last key
     * has no value.
     */
    static JSONObject json(Object... keysAndValues) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return o;
    }

    /** Calls the bridge as the page does; returns the eclear.onComplete... reply that reaches the page. */
    static String ask(Page page, String method, Object... params) {
        // Clearing first makes sure the reply waited for is this call's and not an earlier call's
        // callback that is still recorded.
        Page.clearScripts();
        page.post(method, params);
        return Page.waitFor("eclear.onComplete");
    }

    /** Signs up and logs in through the bridge; returns the user id. */
    static String signIn(Page page, String mail) throws JSONException {
        // Both replies are ignored, so a failed signup or login shows up only when getUserInfo
        // returns null below and getString throws.
        ask(page, "signup", json("name", "Hana", "email", mail, "password", "pw"));
        ask(page, "login", json("email", mail, "pass", "pw"));
        return App.getUserInfo().getString("user_id");
    }

    @Test
    public void signupAndLogin() throws Exception {
        Page page = Page.open();
        JSONObject mail = json("name", "Hana", "email", "hana@example.com", "password", "pw");
        assertEquals("eclear.onCompleteSignUpCallback(true, 0)", ask(page, "signup", mail));
        // The same mail address a second time is refused with code 805.
        assertEquals("eclear.onCompleteSignUpCallback(false, 805)", ask(page, "signup", mail));
        // A wrong password answers false with code 0, not an error code, and leaves no user
        // stored, which the next assert checks.
        assertEquals("eclear.onCompleteLoginCallback(false, 0)", ask(page, "login", json("email", "hana@example.com", "pass", "x")));
        assertNull(App.getUserInfo());
        assertEquals("eclear.onCompleteLoginCallback(true, 0)", ask(page, "login", json("email", "hana@example.com", "pass", "pw")));
        assertEquals("hana@example.com", App.getUserInfo().getString("mailaddress"));
    }

    @Test
    public void updateUserProfileThenLoginSyncsProfile() throws Exception {
        Page page = Page.open();
        String userId = signIn(page, "ken@example.com");
        // The profile goes into the page's saved values first, because updateUserProfile takes no
        // parameters and uploads what is stored there.
        page.post("saveValue", json("key", "userProfile", "value", json("height", 172.5, "weight", 61.5, "gender", 2, "birthday", "1985-4-3")));
        assertEquals("eclear.onCompleteUpdateUserProfileCallback(true, 0)", ask(page, "updateUserProfile"));
        JSONObject user = cloud.server.user(userId);
        assertEquals(61.5, user.getDouble("weight"), 0);
        // The page's gender 2 arrives on the server as 1, so the upload maps the value instead of
        // copying it.
        assertEquals(1, user.getInt("gender"));
        assertEquals(172.5, App.getUserInfo().getDouble("height"), 0);

        // Only weight changes locally. After the login, the local 60.0 replaces the server's 61.5,
        // the other fields come from the server, and the birthday "1985-4-3" comes back
        // zero-padded as "1985-04-03".
        page.post("saveValue", json("key", "userProfile", "value", json("weight", 60.0)));
        ask(page, "login", json("email", "ken@example.com", "pass", "pw"));
        JSONObject profile = App.getUserProfile();
        assertEquals(172.5, profile.getDouble("height"), 0);
        assertEquals(60.0, profile.getDouble("weight"), 0);
        assertEquals(2, profile.getInt("gender"));
        assertEquals("1985-04-03", profile.getString("birthday"));
    }

    @Test
    public void accountLinkageOpensUrlWithUserParams() throws Exception {
        Page page = Page.open();
        String userId = signIn(page, "ren@example.com");
        assertEquals("eclear.onCompleteAccountLinkageCallback(true)", ask(page, "accountLinkage"));
        // The linkage opens a browser view intent on the application, not on the activity, so it
        // is read from the application's shadow.
        Intent intent = shadowOf(page.activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        Uri uri = intent.getData();
        // lparam: "E" + the user id in 10 digits, interleaved with a hash and rotated (AccountLinkage.cryptId)
        String l = uri.getQueryParameter("lparam");
        // This reverses the rotation: the characters from index 9 on are moved ahead of those at
        // indexes 1 to 8, with "E" put back in front.
        String interleaved = "E" + l.substring(9) + l.substring(1, 9);
        // "(.)." keeps every other character, which removes the interleaved hash characters.
        // substring(1) drops the "E", and the ten-digit id parsed as an int equals the user id.
        assertEquals(Integer.parseInt(userId), Integer.parseInt(interleaved.replaceAll("(.).", "$1").substring(1)));
        // Only the form of hparam is checked: 44 characters, each a word character, a dot or a
        // dash.
        assertTrue(uri.getQueryParameter("hparam").matches("[\\w.-]{44}"));
    }

    @Test
    public void checkExistenceOfDataThenDeleteAccount() throws Exception {
        Page page = Page.open();
        String userId = signIn(page, "sora@example.com");
        assertEquals("eclear.onCompleteCheckExistenceOfData(false, false, 0)", ask(page, "checkExistenceOfData"));
        // One step log on the server makes the first flag of the reply true. The second flag stays
        // false.
        cloud.server.addStepLog(userId, 1700000000L);
        assertEquals("eclear.onCompleteCheckExistenceOfData(true, false, 0)", ask(page, "checkExistenceOfData"));

        // A scale is stored so that deleteAccount can be seen to forget it along with the user.
        App.saveBodyCompositionMeterInfo(json("MAC", "AA:BB:CC:DD:EE:FF", "UN", "1"));
        assertEquals("eclear.onCompleteDeleteAccountCallback(true, 0)", ask(page, "deleteAccount"));
        assertNull(cloud.server.user(userId));
        assertNull(App.getUserInfo());
        assertNull(App.getBodyCompositionMeterInfo());
    }

    @Test
    public void logoutForgetsUserAndScale() throws Exception {
        Page page = Page.open();
        signIn(page, "mio@example.com");
        App.saveBodyCompositionMeterInfo(json("MAC", "AA:BB:CC:DD:EE:FF", "UN", "1"));
        page.post("logout");
        assertNull(App.getUserInfo());
        assertNull(App.getBodyCompositionMeterInfo());
    }

    @Test
    public void signedOutAndOfflineReplies() throws Exception {
        Page page = Page.open();
        // Pairs of bridge method and the start of its callback. The reply's error code is appended
        // by the loops below.
        String[] calls = {"deleteAccount", "onCompleteDeleteAccountCallback(false", "updateUserProfile", "onCompleteUpdateUserProfileCallback(false",
                "checkExistenceOfData", "onCompleteCheckExistenceOfData(false, false", "resetBodyData", "onCompleteResetBodyDataCallback(false",
                "unpairBodyCompositionMeter", "onCompletedUnpairBodyCompositionMeter(false", "login", "onCompleteLoginCallback(false",
                "setBodyCompositionMeterUserNo", "onCompletedSetBodyCompositionMeterUserNo(false"};
        JSONObject params = json("mode", 2);
        // i < 10 covers only the first five pairs. While signed out these answer -403, and login
        // and setBodyCompositionMeterUserNo are left out of that check.
        for (int i = 0; i < 10; i += 2) {
            assertEquals("eclear." + calls[i + 1] + ", -403)", ask(page, calls[i], params));
        }
        // A stored user gets past the signed-in check, and removing the active network makes all
        // seven calls answer -100.
        App.saveUserInfo(json("user_id", "1"));
        shadowOf((ConnectivityManager) page.activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        for (int i = 0; i < calls.length; i += 2) {
            assertEquals("eclear." + calls[i + 1] + ", -100)", ask(page, calls[i], params));
        }
        // the sync callback reports the scale status, not the error
        assertEquals("eclear.onCompleteSyncBodyDataCallback(false, 0)", ask(page, "syncBodyData", params));
    }

    @Test
    public void newsBadgeOnceADayAndOnRestart() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
        // The server's last news date and the stored one are both 2000, with no new news flagged,
        // so opening the page reports the badge off as false.
        cloud.server.setNewsLastDate(2000);
        prefs.edit().putLong("newsUpdateDate", 2000).putBoolean("isNewNewsData", false).commit();
        Page page = Page.open();
        assertEquals("eclear.onNewsBadgeStatusOffCallback(false)", Page.waitFor("eclear.onNews"));

        cloud.server.setNewsLastDate(3000);
        Page.clearScripts();
        // A restart on the same day does not ask again, so the newer server date 3000 is not seen.
        page.controller.pause().stop().restart();
        assertEquals("eclear.onNewsBadgeStatusOffCallback(false)", Page.waitFor("eclear.onNews"));
        assertEquals(2000, prefs.getLong("newsUpdateDate", 0)); // asked once a day only

        Date threeDaysAgo = new Date(System.currentTimeMillis() - 3 * 86400000L);
        // Moving the stored day three days back makes the next restart ask again. It then stores
        // 3000 and reports true.
        prefs.edit().putString("todaylocalDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(threeDaysAgo)).commit();
        Page.clearScripts();
        page.controller.pause().stop().restart();
        assertEquals("eclear.onNewsBadgeStatusOffCallback(true)", Page.waitFor("eclear.onNews"));
        assertEquals(3000, prefs.getLong("newsUpdateDate", 0));
    }
}
