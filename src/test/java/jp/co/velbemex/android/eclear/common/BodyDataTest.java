/*
 * Drives body-data storage and CSV export through the page bridge under Robolectric. Each test
 * opens a Page, posts named calls with JSON arguments, and checks the JavaScript the app sends
 * back, either read from Page.scripts or awaited with Page.waitFor. Saved entries carry a
 * timestamp in seconds and come back from loadBodyData as one JSON object keyed
 * bodyData_yyyyMMdd_HHmm. Page.open and Page.freshSingletons start the app again over the same
 * default SharedPreferences, so data has to come back through storage. The CSV test answers the
 * storage permission request before any file is written, then checks the Shift_JIS bytes, the
 * share dialog's answers and both share intents.
 */
package jp.co.velbemex.android.eclear.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;

import jp.co.velbemex.android.eclear.Cloud;
import jp.co.velbemex.android.eclear.Page;
import jp.co.velbemex.android.eclear.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Body data on the phone (save, load, the old key list converted) and its CSV (file, share). */
@RunWith(RobolectricTestRunner.class)
public class BodyDataTest {
    @Rule
    public Cloud cloud = new Cloud();

    /**
     * Seconds since the epoch: 2024-01-01 00:00 UTC is 1704067200, and adding 12600 s gives 03:30
     * UTC, which is 12:30 at UTC+9, hence the key bodyData_20240101_1230 the tests read back.
     */
    private static final long T1 = 1704079800L; // 2024/01/01 12:30 in Tokyo

    /**
     * Clears earlier scripts so the wait cannot match an older load answer. It then takes the JSON
     * argument between the first '(' and the last ')' of the callback, so parentheses inside the
     * data do not cut it short.
     */
    private static JSONObject loaded(Page page) throws Exception {
        Page.clearScripts();
        page.post("loadBodyData");
        String script = Page.waitFor("eclear.onCompleteLoadBodyDataCallback(");
        return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
    }

    /**
     * Timestamps are epoch seconds, not milliseconds; callers chain further put calls onto the
     * returned object.
     */
    private static JSONObject entry(long timestamp) throws Exception {
        return new JSONObject().put("timestamp", timestamp);
    }

    @Test
    public void savedEntriesLoadAfterRestartFromJune2012() throws Exception {
        Page page = Page.open();
        page.post("saveBodyData", entry(T1).put("weight", 60.5));
        page.post("saveBodyData", entry(1339902000L).put("weight", 70)); // 2012/06/17, before the threshold

        page = Page.open(); // a new process
        JSONObject data = loaded(page);
        // Only the 2024 entry comes back; the 2012 entry was saved but is left out of the load.
        assertEquals(1, data.length());
        assertEquals(60.5, data.getJSONObject("bodyData_20240101_1230").getDouble("weight"), 0);
    }

    @Test
    public void oldKeyListConvertedAtFirstUse() throws Exception {
        Page page = Page.open();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
        // The three old keys cover three cases. old1 has a date and a value, oldNoDate has a value
        // without a date, and oldMissing has no stored value at all; only old1 is expected to
        // survive conversion.
        HashSet<String> oldKeys = new HashSet<>(Arrays.asList("old1", "oldNoDate", "oldMissing"));
        prefs.edit().putStringSet(BodyDataManager.PrefKeyOldDataKeys, oldKeys)
                .putString("old1", "{\"date\":\"20240101\",\"weight\":61}")
                .putString("oldNoDate", "{\"weight\":62}").commit();

        Page.freshSingletons(); // the process starts again with the old list
        // The graph reload script signals that the start-up conversion has finished, so the
        // preference checks below run after it.
        Page.waitFor("graph.reload()");
        // The old key list is removed and the same set is kept under the backup key.
        assertNull(prefs.getStringSet(BodyDataManager.PrefKeyOldDataKeys, null));
        assertEquals(oldKeys, prefs.getStringSet(BodyDataManager.PrefKeyOldDataKeysBackup, null));

        JSONObject data = loaded(page);
        assertEquals(1, data.length());
        // An old entry has a date but no time, so its key and timestamp use midnight: 20240101
        // gives bodyData_20240101_0000 and 1704067200 - 32400 = 1704034800.
        JSONObject converted = data.getJSONObject("bodyData_20240101_0000");
        assertEquals(61, converted.getInt("weight"));
        assertEquals(1704034800L, converted.getLong("timestamp")); // 2024/01/01 00:00 in Tokyo
    }

    @Test
    public void longOldKeyListIsWhollyConvertedBeforeTheFirstLoad() throws Exception {
        Page page = Page.open();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit();
        HashSet<String> oldKeys = new HashSet<>();
        // Only the date part is formatted, so the time of day that Calendar.getInstance keeps does
        // not matter. Adding one day per pass yields 1000 distinct dates starting at 2020-01-01.
        Calendar day = Calendar.getInstance();
        day.set(2020, Calendar.JANUARY, 1);
        for (int i = 0; i < 1000; i++, day.add(Calendar.DAY_OF_MONTH, 1)) {
            // Locale.US keeps the digits ASCII whatever the default locale is.
            String date = new SimpleDateFormat("yyyyMMdd", Locale.US).format(day.getTime());
            oldKeys.add("old" + date);
            editor.putString("old" + date, "{\"date\":\"" + date + "\",\"weight\":61}");
        }
        editor.putStringSet(BodyDataManager.PrefKeyOldDataKeys, oldKeys).commit();

        Page.freshSingletons();
        // There is no wait for graph.reload here: the first load right after the restart must
        // already see all 1000 converted entries.
        assertEquals(1000, loaded(page).length());
    }

    @Test
    public void csvWrittenAfterPermissionAndShared() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Page page = Page.open();
        Page.waitFor("eclear.onNews"); // the start's news answer comes before the CSV's
        // The memo holds non-ASCII text and double quotes, which the CSV must encode as Shift_JIS
        // and escape.
        page.post("saveBodyData", entry(T1).put("weight", 72.6).put("bodyFatPercentage", 20.16)
                .put("skeletalMuscleRatio", 30.0).put("bmi", 22.39).put("visceralFatLevel", 5)
                .put("boneMass", 2.55).put("basalMetabolicRate", 1300.6).put("memo", "朝食後 \"軽め\""));
        // This day has no weight and produces no CSV row, so the file holds only the header and
        // one row.
        page.post("saveBodyData", entry(T1 + 86400).put("memo", "no weight"));

        Page.clearScripts();
        page.post("outputBodyDataToCSV");
        // Without the storage permission the call only asks for it, with request code 3001, and
        // sends nothing to the page until the answer comes.
        assertEquals(3001, shadowOf(page.activity).getLastRequestedPermission().requestCode);
        assertTrue(Page.scripts().isEmpty());
        page.activity.onRequestPermissionsResult(3001,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        String script = Page.waitFor("eclear.onCompleteOutputBodyDataToCSV(");
        // The file path is the quoted string argument of the completion callback.
        String path = script.substring(script.indexOf('"') + 1, script.lastIndexOf('"'));
        String header = app.getString(R.string.csv_header);
        // The expected values show the formatting. 72.6 becomes 72.60, while 20.16 becomes 20.1
        // and 22.39 becomes 22.3, so those are cut, not rounded. 2.55 becomes 2.50, 1300.6 rounds
        // to 1301, and the memo is quoted with its inner quotes doubled.
        String row = "2024/01/01,12:30,72.60,20.1,30.0,22.3,5,2.50,1301,\"朝食後 \"\"軽め\"\"\"";
        // Lines are joined by CRLF with no line break after the last row, and the bytes are
        // decoded as Shift_JIS.
        assertEquals(header + "\r\n" + row,
                new String(Files.readAllBytes(new File(path).toPath()), Charset.forName("Shift_JIS")));

        // granted already: written at once
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Page.clearScripts();
        page.post("outputBodyDataToCSV");
        // With the permission already granted, the answer is the first script and comes at once.
        // Only the directory part of the earlier path is compared.
        assertTrue(Page.scripts().get(0).startsWith("eclear.onCompleteOutputBodyDataToCSV(\"" + path.substring(0, path.lastIndexOf('/'))));

        // Each pair is a dialog button and the number the page receives for it: positive 1,
        // negative -1, neutral 0.
        int[][] buttons = {{DialogInterface.BUTTON_POSITIVE, 1}, {DialogInterface.BUTTON_NEGATIVE, -1}, {DialogInterface.BUTTON_NEUTRAL, 0}};
        for (int[] button : buttons) {
            Page.clearScripts();
            page.post("csvShareAction", new JSONObject().put("message", "Share?").put("positiveButtonTitle", "File")
                    .put("negativeButtonTitle", "Cancel").put("neutralButtonTitle", "Text"));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("File", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            dialog.getButton(button[0]).performClick();
            // Idling the main looper runs the work the click posted, so the callback has been sent
            // before the check.
            shadowOf(Looper.getMainLooper()).idle();
            // Each click yields exactly one script, and the dialog is closed afterwards.
            assertEquals(Arrays.asList("eclear.onSelectedCsvShareActionCallback(" + button[1] + ")"), Page.scripts());
            assertFalse(dialog.isShowing());
        }

        // Share mode 0 sends the file itself, through a content URI of the app's file provider,
        // with read access granted to the receiver.
        page.post("csvShare", path, 0);
        Intent file = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, file.getAction());
        Uri uri = file.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("jp.co.velbemex.android.eclear.fileprovider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith(new File(path).getName()));
        assertTrue((file.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Share mode 1 sends the CSV as text. It has the same header and row, but each line ends
        // in a single LF, the last one included, unlike the CRLF file.
        page.post("csvShare", path, 1);
        Intent text = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, text.getAction());
        assertEquals(header + "\n" + row + "\n", text.getStringExtra(Intent.EXTRA_TEXT));
    }
}
