/*
 * Drives Wi-Fi scale registration, the network search and the Wi-Fi status call through the page
 * bridge. ScaleNetwork holds static scales the app can find, and the Cloud rule's server records
 * activation and which user each scale and user number belong to. Registration with activation is
 * set up with a logged-in user, the scale on the network and an activated record on the server.
 * The test then moves the main looper clock one activation-check interval before expecting
 * success. Without a scale, registration fails once the EasyLink timeout has passed.
 */
package jp.co.velbemex.android.eclear.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.fogcloud.sdk.standin.ScaleNetwork;
import jp.co.velbemex.android.eclear.Cloud;
import jp.co.velbemex.android.eclear.Page;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** The Wi-Fi scale: registration (EasyLink, activation check, register), the mDNS search, the Wi-Fi status. */
@RunWith(RobolectricTestRunner.class)
public class ScaleRegistrationTest {
    /**
     * The MAC is the device id sent to registration and the key that the server and the saved
     * scale info use.
     */
    private static final String Mac = "C8:93:46:00:00:01";
    private static final String Succeeded = "eclear.onSucceededBcmRegistrationCallback()";
    @Rule
    public Cloud cloud = new Cloud();
    private Page page;

    @Before
    public void setUp() throws Exception {
        // ScaleNetwork keeps its scales across tests, so it is emptied before and after each one.
        ScaleNetwork.clear();
        page = Page.open();
    }

    @After
    public void tearDown() {
        ScaleNetwork.clear();
    }

    /** Signs up and logs in through the page; returns the user id. */
    private String logIn() throws Exception {
        page.post("signup", new JSONObject("{name: 'Sam', email: 'sam@example.com', password: 'pw'}"));
        Page.waitFor("eclear.onCompleteSignUpCallback(true");
        page.post("login", new JSONObject("{email: 'sam@example.com', pass: 'pw'}"));
        Page.waitFor("eclear.onCompleteLoginCallback(true");
        // Clearing the scripts keeps the sign-up and login answers out of the waits that follow.
        Page.clearScripts();
        return App.getUserInfo().getString("user_id");
    }

    /**
     * withoutActivation chooses whether the activation check is skipped. userNo is passed as a
     * string, and ssid and password are the Wi-Fi values passed with the request.
     */
    private void startRegistration(boolean withoutActivation) throws Exception {
        page.post("startBodyCompositionMeterRegistration", new JSONObject().put("withoutActivation", withoutActivation)
                .put("device", Mac).put("userNo", "2").put("ssid", "home").put("password", "secret"));
    }

    /**
     * Moves Robolectric's main looper clock forward, running every delayed task that falls due in
     * that span.
     */
    private static void idleFor(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void scaleOnTheNetworkIsActivatedAndRegistered() throws Exception {
        String userId = logIn();
        ScaleNetwork.putScaleOnNetwork(Mac);
        cloud.server.activate(Mac, System.currentTimeMillis() / 1000);

        startRegistration(false);
        // The interval is in milliseconds and idleFor takes seconds, so dividing by 1000 advances
        // exactly one check interval.
        idleFor(BodyCompositionMeterRegistration.checkActivationStatusInterval / 1000);

        assertEquals(Succeeded, Page.waitFor("eclear.onSucceededBcmRegistrationCallback"));
        // The server now ties the scale and user number 2 to the logged-in user, and the phone
        // keeps the scale under MAC and UN.
        assertEquals(userId, cloud.server.scaleUser(Mac, "2"));
        JSONObject saved = App.getBodyCompositionMeterInfo();
        assertEquals(Mac, saved.getString("MAC"));
        assertEquals("2", saved.getString("UN"));
    }

    @Test
    public void noScaleFailsAfterEasyLinkTimesOut() throws Exception {
        startRegistration(false);
        // timeoutSec is already in seconds. With no scale on the network, the failure is reported
        // and nothing is saved.
        idleFor(EasyLinkWrapper.timeoutSec);

        assertEquals("eclear.onFailedBcmRegistrationCallback()", Page.waitFor("eclear.onFailedBcm"));
        assertNull(App.getBodyCompositionMeterInfo());
    }

    @Test
    public void withoutActivationRegistersAtOnce() throws Exception {
        String userId = logIn();
        // No scale is put on the network and no time passes, yet registration succeeds straight
        // away.
        startRegistration(true);

        assertEquals(Succeeded, Page.waitFor("eclear.onSucceededBcmRegistrationCallback"));
        assertEquals(userId, cloud.server.scaleUser(Mac, "2"));
        assertEquals(Mac, App.getBodyCompositionMeterInfo().getString("MAC"));
    }

    @Test
    public void searchReportsEachScaleFound() {
        String second = "C8:93:46:00:00:02";
        ScaleNetwork.putScaleOnNetwork(Mac);
        ScaleNetwork.putScaleOnNetwork(second);
        page.post("searchBodyCompositionMeter");

        String found = "eclear.onFoundBodyCompositionMeterCallback";
        // Only the first found answer is awaited. The test expects the second one to be sent by
        // then, in the order the scales were put on the network.
        Page.waitFor(found);
        List<String> scripts = new ArrayList<>();
        // Other scripts the search sends are ignored; only found answers are compared.
        for (String script : Page.scripts()) {
            if (script.startsWith(found)) {
                scripts.add(script);
            }
        }
        assertEquals(Arrays.asList(found + "({\"macAddress\":\"" + Mac + "\"})",
                found + "({\"macAddress\":\"" + second + "\"})"), scripts);
    }

    @Test
    public void wifiStatusReportsTheConnectedNetwork() {
        Context app = App.getInstance();
        // Location permission, GPS, a connected Wi-Fi network and the SSID home are all set up
        // before the call.
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID("home");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);

        page.post("getWifiStatus");

        // The answer is a bare function, not under eclear, with the SSID given without surrounding
        // quotes.
        assertEquals("notifyWifiStatus({\"online\":true,\"wifi\":true,\"ssid\":\"home\"})", Page.waitFor("notifyWifiStatus"));
    }
}
