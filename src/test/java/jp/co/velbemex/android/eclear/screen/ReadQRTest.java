/*
 * Checks that readQR starts the capture screen for a result and that the page learns the scan
 * result or a cancel. scan posts readQR and asserts the started activity and IntentIntegrator's
 * request code. It returns the started request so each test can hand back a result for it.
 */
package jp.co.velbemex.android.eclear.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.google.zxing.client.android.Intents;
import com.google.zxing.integration.android.IntentIntegrator;

import jp.co.velbemex.android.eclear.Cloud;
import jp.co.velbemex.android.eclear.Page;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** readQR: the scanner started through IntentIntegrator, its result or cancel handed to the page. */
@RunWith(RobolectricTestRunner.class)
public class ReadQRTest {
    @Rule
    public Cloud cloud = new Cloud();

    private static IntentForResult scan(Page page) {
        page.post("readQR");
        IntentForResult started = shadowOf(page.activity).getNextStartedActivityForResult();
        // The scanner screen must be CaptureActivityAnyOrientation, started with
        // IntentIntegrator.REQUEST_CODE.
        assertEquals(CaptureActivityAnyOrientation.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(IntentIntegrator.REQUEST_CODE, started.requestCode);
        return started;
    }

    @Test
    public void scanResultReachesThePage() {
        Page page = Page.open();
        IntentForResult started = scan(page);
        // The scanned text travels in the Intents.Scan.RESULT extra; success is answered as true,
        // false and the text.
        Intent data = new Intent().putExtra(Intents.Scan.RESULT, "ABC-123");
        shadowOf(page.activity).receiveResult(started.intent, Activity.RESULT_OK, data);
        assertEquals("eclear.onCompleteReadQRCallback(true, false, \"ABC-123\")", Page.waitFor("eclear.onCompleteReadQRCallback"));
    }

    @Test
    public void cancelReportsError500OnlyWithoutCameraPermission() {
        Page page = Page.open();
        shadowOf(page.activity).receiveResult(scan(page).intent, Activity.RESULT_CANCELED, null);
        // A cancel is answered false, true; without the camera permission the page is also told
        // showError(500).
        assertTrue(Page.waitFor("eclear.onCompleteReadQRCallback").startsWith("eclear.onCompleteReadQRCallback(false, true"));
        assertTrue(Page.scripts().contains("showError(500)"));

        // Earlier scripts are cleared so the second check sees only the second cancel.
        Page.clearScripts();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(page.activity).receiveResult(scan(page).intent, Activity.RESULT_CANCELED, null);
        Page.waitFor("eclear.onCompleteReadQRCallback");
        // With the camera permission granted, a cancel no longer shows the error.
        assertFalse(Page.scripts().contains("showError(500)"));
    }
}
