/*
 * Checks what checkBluetoothPermission and checkLocationPermission send to the page for each state
 * of Bluetooth, the fine location permission and the location service. setUp reports Bluetooth LE
 * as present and location and GPS as on, and turns Bluetooth on after the page opens. Each test
 * then changes just the state it needs. A denied or cancelled step shows an alert whose message
 * names what is missing, and the tests read that message through Robolectric's latest-dialog
 * shadow. Permission answers are fed back through onRequestPermissionsResult and activity results
 * through receiveResult.
 */
package jp.co.velbemex.android.eclear.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import jp.co.velbemex.android.eclear.Cloud;
import jp.co.velbemex.android.eclear.Page;
import jp.co.velbemex.android.eclear.R;
import jp.co.velbemex.android.eclear.common.Eclear;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

/** checkBluetoothPermission, checkLocationPermission: Bluetooth on, location permission, location on. */
@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
    @Rule
    public Cloud cloud = new Cloud();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created with the test instance, so setUp and the tests share one shadow of the location
     * manager.
     */
    private final ShadowLocationManager location = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    private Page page;

    @Before
    public void setUp() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        location.setLocationEnabled(true);
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        page = Page.open();
        // The adapter is reached through Eclear.sharedInstance once the page is open.
        shadowOf(Eclear.sharedInstance.mBluetoothAdapter).setEnabled(true);
    }

    private String lastDialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Checks the code of the last permission request, then answers it with a single result value
     * for the permissions it asked for.
     */
    private void answerPermission(int expectedCode, int result) {
        PermissionsRequest request = shadowOf(page.activity).getLastRequestedPermission();
        assertEquals(expectedCode, request.requestCode);
        page.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {result});
    }

    @Test
    public void allGrantedGivesTrue() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        page.post("checkBluetoothPermission");
        page.post("checkLocationPermission");
        // Both answers arrive right away when nothing is missing, so the scripts are read without
        // waiting.
        assertTrue(Page.scripts().contains("eclear.checkBluetoothPermissionCallback(true);"));
        assertTrue(Page.scripts().contains("eclear.checkLocationPermissionCallback(true);"));
    }

    @Test
    public void bluetoothOffAsksToEnableIt() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(Eclear.sharedInstance.mBluetoothAdapter).setEnabled(false);
        page.post("checkBluetoothPermission");
        IntentForResult request = shadowOf(page.activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // With Bluetooth off, the check starts the enable request with code 4096. Cancelling it
        // shows the Bluetooth notice and answers false.
        assertEquals(4096, request.requestCode);
        shadowOf(page.activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.permission_required_ble), lastDialogMessage());
        assertTrue(Page.scripts().contains("eclear.checkBluetoothPermissionCallback(false);"));

        Page.clearScripts();
        page.post("checkBluetoothPermission");
        // Accepting the enable request answers true.
        shadowOf(page.activity).receiveResult(shadowOf(page.activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertTrue(Page.scripts().contains("eclear.checkBluetoothPermissionCallback(true);"));
    }

    @Test
    public void locationPermissionAsked() {
        page.post("checkBluetoothPermission");
        // Without the location permission, even the Bluetooth check asks for it, with code 100.
        // The location check uses code 101, and each denial brings its own notice.
        answerPermission(100, PackageManager.PERMISSION_DENIED);
        assertEquals(app.getString(R.string.permission_required_location), lastDialogMessage());
        page.post("checkLocationPermission");
        answerPermission(101, PackageManager.PERMISSION_DENIED);
        assertEquals(app.getString(R.string.permission_required_location_wifi_ssid), lastDialogMessage());
        // A denial sends no callback at all, only the dialog.
        assertTrue(Page.scripts().stream().noneMatch(s -> s.contains("PermissionCallback")));

        page.post("checkLocationPermission");
        answerPermission(101, PackageManager.PERMISSION_GRANTED);
        assertTrue(Page.scripts().contains("eclear.checkLocationPermissionCallback(true);"));
    }

    @Test
    public void locationServiceOffShowsTheNotice() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The permission is granted but the location service is off.
        location.setLocationEnabled(false);
        page.post("checkBluetoothPermission");
        assertEquals(app.getString(R.string.location_off_message), lastDialogMessage());
        // The notice's positive button opens the location source settings once the main looper
        // runs the click.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(page.activity).getNextStartedActivity().getAction());

        page.post("checkLocationPermission");
        assertEquals(app.getString(R.string.location_off_message2), lastDialogMessage());
        // The location check's notice has its positive button hidden, and neither check sends a
        // callback while location is off.
        assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        assertTrue(Page.scripts().stream().noneMatch(s -> s.contains("PermissionCallback")));
    }
}
