/*
 * Tests syncBodyData and resetBodyData through the bridge. Each test opens a page and signs in a
 * fresh user in setUp. Phone records are written with saveBodyData, cloud records are seeded by
 * posting straight to the server's upload endpoint as if from another phone, and both sides are
 * then compared by timestamp. The mode parameter chooses the direction: in sync, 1 uploads, 2
 * downloads and 3 does both; in reset, 1 rebuilds the phone from the cloud and 2 rebuilds the
 * cloud from the phone.
 */
package jp.co.velbemex.android.eclear.api;

import static jp.co.velbemex.android.eclear.api.AccountTest.ask;
import static jp.co.velbemex.android.eclear.api.AccountTest.json;
import static jp.co.velbemex.android.eclear.api.AccountTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import jp.co.velbemex.android.eclear.Cloud;
import jp.co.velbemex.android.eclear.Page;
import jp.co.velbemex.android.eclear.common.App;
import jp.co.velbemex.android.eclear.common.BodyDataManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** syncBodyData and resetBodyData through the bridge against the cloud server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BodyDataSyncTest {
    /**
     * T2 is one hour after T1 and T3 two days after. Each value is a timestamp in seconds.
     */
    static final long T1 = 1700000000L, T2 = T1 + 3600, T3 = T1 + 2 * 86400;
    static final String Sync = "eclear.onCompleteSyncBodyDataCallback", Reset = "eclear.onCompleteResetBodyDataCallback";
    @Rule
    public Cloud cloud = new Cloud();
    Page page;
    String userId;

    @Before
    public void setUp() throws Exception {
        page = Page.open();
        userId = signIn(page, "aki@example.com");
    }

    /**
     * Every record weighs 70.0. With synced false it is one the upload still has to send.
     */
    void save(long timestamp, boolean synced) throws Exception {
        page.post("saveBodyData", json("timestamp", timestamp, "weight", 70.0, "synchronized", synced));
    }

    /** A log put in the cloud by another phone. */
    void seed(long logDate) throws Exception {
        // The seeded weight 154.32 lb corresponds to 70.0 kg (70 × 2.20462), so downloaded records
        // can be compared with saved ones.
        String body = json("user_id", userId, "bodyweight_log", new JSONArray().put(json("log_date", logDate, "bodyweight_lb", 154.32))).toString();
        new OkHttpClient().newCall(new Request.Builder().url(cloud.server.baseUrl() + "helloBodyWeightV3/bodyweightuploadv3/")
                .post(RequestBody.create(MediaType.parse("application/json"), body)).build()).execute().close();
    }

    /**
     * Dates come back in the order of the server's log list, and the tests compare them as ordered
     * lists.
     */
    List<Long> cloudDates() throws Exception {
        List<Long> dates = new ArrayList<>();
        JSONArray logs = cloud.server.weightLogs(userId);
        for (int i = 0; i < logs.length(); i++) {
            dates.add(logs.getJSONObject(i).getLong("log_date"));
        }
        return dates;
    }

    /**
     * Finds a phone record by its timestamp field. It returns null when none matches, which the
     * tests use to check absence.
     */
    static JSONObject phone(long timestamp) {
        for (JSONObject data : BodyDataManager.shared.getAllData().values()) {
            if (data.optLong("timestamp") == timestamp) {
                return data;
            }
        }
        return null;
    }

    @Test
    public void uploadDateRangeThenUnsynchronized() throws Exception {
        save(T1, false);
        save(T2, false);
        save(T3, false);
        // The range runs from T1 to T2 + 60 s, so it covers T1 and T2 but not T3, two days later.
        // Only those two reach the cloud, and they are marked synchronized.
        assertEquals(Sync + "(true, 0)", ask(page, "syncBodyData", json("mode", 1, "dateSt", T1, "dateEd", T2 + 60)));
        assertEquals(List.of(T1, T2), cloudDates());
        // The phone's 70.0 kg arrives on the server converted to pounds, within 0.01.
        assertEquals(154.32, cloud.server.weightLogs(userId).getJSONObject(0).getDouble("bodyweight_lb"), 0.01);
        assertEquals(true, phone(T2).getBoolean("synchronized"));

        // Without a range, mode 1 sends the records still unsynchronized, which here is only T3.
        assertEquals(Sync + "(true, 0)", ask(page, "syncBodyData", json("mode", 1)));
        assertEquals(List.of(T1, T2, T3), cloudDates());
    }

    @Test
    public void downloadThenMerge() throws Exception {
        page.post("saveValue", json("key", "userProfile", "value", json("height", 170.0, "weight", 61.5)));
        seed(T1);
        // The download converts 154.32 lb back to 70.0 kg and stamps the record with the profile's
        // weight of 61.5 as profileWeight.
        assertEquals(Sync + "(true, 0)", ask(page, "syncBodyData", json("mode", 2)));
        JSONObject downloaded = phone(T1);
        assertEquals(70.0, downloaded.getDouble("weight"), 0.01);
        assertEquals(61.5, downloaded.getDouble("profileWeight"), 0);

        save(T2, false);
        seed(T3);
        assertEquals(Sync + "(true, 0)", ask(page, "syncBodyData", json("mode", 3)));
        assertEquals(List.of(T1, T2, T3), cloudDates());
        assertEquals(true, phone(T3).getBoolean("synchronized"));
    }

    @Test
    public void resetRebuildsPhoneFromCloudOrCloudFromPhone() throws Exception {
        seed(T1);
        save(T2, false);
        // Reset mode 1 replaces the phone data with the cloud's, so T1 appears and the local T2 is
        // dropped.
        assertEquals(Reset + "(true, 0)", ask(page, "resetBodyData", json("mode", 1)));
        assertNotNull(phone(T1));
        assertNull(phone(T2));

        seed(T3);
        save(T2, false);
        // Reset mode 2 replaces the cloud with the phone: the phone holds T1 from the first reset
        // plus a new T2, so the seeded T3 disappears from the cloud.
        assertEquals(Reset + "(true, 0)", ask(page, "resetBodyData", json("mode", 2)));
        assertEquals(List.of(T1, T2), cloudDates());
    }

    @Test
    public void serverErrorOrUnreachableAnswersPageAndKeepsPhoneData() throws Exception {
        save(T1, true);
        App.saveUserInfo(json("user_id", "99")); // a user the server does not know: error 803
        // The sync callback answers false with code 0 even for a server error, and the phone keeps
        // its records.
        assertEquals(Sync + "(false, 0)", ask(page, "syncBodyData", json("mode", 2)));
        assertNotNull(phone(T1));
        assertEquals(Sync + "(false, 0)", ask(page, "syncBodyData", json("mode", 3)));

        cloud.server.stop();
        assertEquals(Sync + "(false, 0)", ask(page, "syncBodyData", json("mode", 2)));
        assertNotNull(phone(T1));
        // Once the server is unreachable, reset answers -1.
        assertEquals(Reset + "(false, -1)", ask(page, "resetBodyData", json("mode", 1)));
    }
}
