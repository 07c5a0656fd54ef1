/*
 * Tests the Wi-Fi scale's account calls against the cloud server: registering a user number for a
 * scale address, the scale check that syncBodyData runs when bcm is true, and unpairing. The
 * server's scaleUser lookup and App's stored scale info are both checked after each step. The
 * final part stores a scale on the phone that the server no longer knows, to show how sync and
 * unpair answer then.
 */
package jp.co.velbemex.android.eclear.api;

import static jp.co.velbemex.android.eclear.api.AccountTest.ask;
import static jp.co.velbemex.android.eclear.api.AccountTest.json;
import static jp.co.velbemex.android.eclear.api.AccountTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import jp.co.velbemex.android.eclear.Cloud;
import jp.co.velbemex.android.eclear.Page;
import jp.co.velbemex.android.eclear.common.App;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Wi-Fi scale's account calls: user number, the scale check of syncBodyData, unpair. */
@RunWith(RobolectricTestRunner.class)
public class ScaleAccountTest {
    static final String Mac = "AA:BB:CC:DD:EE:FF", Sync = "eclear.onCompleteSyncBodyDataCallback", Unpair = "eclear.onCompletedUnpairBodyCompositionMeter";
    @Rule
    public Cloud cloud = new Cloud();

    @Test
    public void userNoScaleCheckAndUnpair() throws Exception {
        Page page = Page.open();
        String userId = signIn(page, "yui@example.com");
        // With force false, the number "2" is registered to this user on the server and stored
        // locally as UN.
        assertEquals("eclear.onCompletedSetBodyCompositionMeterUserNo(true, 0)", ask(page, "setBodyCompositionMeterUserNo", json("device", Mac, "userNo", "2", "force", false)));
        assertEquals(userId, cloud.server.scaleUser(Mac, "2"));
        assertEquals("2", App.getBodyCompositionMeterInfo().getString("UN"));
        // With bcm true, a registered scale makes the sync answer true with code 0.
        assertEquals(Sync + "(true, 0)", ask(page, "syncBodyData", json("mode", 1, "bcm", true)));

        assertEquals(Unpair + "(true, 0)", ask(page, "unpairBodyCompositionMeter"));
        assertNull(cloud.server.scaleUser(Mac, "2"));
        assertNull(App.getBodyCompositionMeterInfo());

        // the phone still keeps a scale the server no longer has registered (901)
        App.saveBodyCompositionMeterInfo(json("MAC", Mac, "UN", "2"));
        // The sync still succeeds but reports -1 for the missing scale. An unpair then succeeds
        // and clears the phone's copy.
        assertEquals(Sync + "(true, -1)", ask(page, "syncBodyData", json("mode", 1, "bcm", true)));
        assertEquals(Unpair + "(true, 0)", ask(page, "unpairBodyCompositionMeter"));
        assertNull(App.getBodyCompositionMeterInfo());
    }
}
