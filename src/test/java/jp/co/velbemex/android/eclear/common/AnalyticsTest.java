/*
 * Tests logEvent and logScreen by reading the hits that the analytics tracker logs under
 * GoogleAnalytics.LOG_TAG. Each log message is "hit " followed by the hit as JSON. A profile event
 * sends one hit per field and then a total, while a screen call sends one screen view.
 */
package jp.co.velbemex.android.eclear.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.List;

import jp.co.velbemex.android.eclear.Cloud;
import jp.co.velbemex.android.eclear.Page;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** logEvent and logScreen: the hits App's tracker sends (the stand-in logs each one). */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    @Rule
    public Cloud cloud = new Cloud();

    /**
     * The logs come from ShadowLog, so only hits logged under that tag during this test are
     * counted.
     */
    private static List<ShadowLog.LogItem> hits() {
        return ShadowLog.getLogsForTag(GoogleAnalytics.LOG_TAG);
    }

    @Test
    public void profileEventSendsAHitPerItemAndATotal() throws Exception {
        Page page = Page.open();
        page.post("logEvent", new JSONObject("{eventId: 4, params: {profile: {gender: 1, height: 170.5,"
                + " weight: 60, targetWeight: 55, bodyType: 2, birthday: '1990-01-02'}}}"));

        List<ShadowLog.LogItem> hits = hits();
        String[] actions = {"Sex", "Height", "Weight", "TargetWeight", "BodyType", "Birthday", "Total"};
        assertEquals(actions.length, hits.size());
        for (int i = 0; i < actions.length; i++) {
            // The "hit " prefix is cut off before the rest is parsed as JSON.
            JSONObject hit = new JSONObject(hits.get(i).msg.substring("hit ".length()));
            assertEquals("ProfileNew", hit.getString("category"));
            assertEquals(actions[i], hit.getString("action"));
        }
        // The total's label lists gender, height, weight, target weight, birthday and then body
        // type. The weights are written as 60.0 and 55.0 although they were given as integers.
        assertTrue(hits.get(6).msg, hits.get(6).msg.contains("\"label\":\"1,170.5,60.0,55.0,1990-01-02,2\""));
    }

    @Test
    public void screenSendsAScreenView() {
        Page page = Page.open();
        // Screen number 2 is sent as the screen name EmsMain.
        page.post("logScreen", 2);

        assertEquals(1, hits().size());
        String hit = hits().get(0).msg;
        assertTrue(hit, hit.contains("\"hitType\":\"screenview\"") && hit.contains("\"screenName\":\"EmsMain\""));
    }
}
