/*
 * Robolectric tests that drive MainActivity's bridge the way the page does, then check what
 * reaches the page or the system. The Cloud rule starts a local server and points the app at it.
 * Each test opens a Page, posts bridge messages, and inspects the scripts the app evaluated or the
 * activities it started.
 */
package jp.co.velbemex.android.eclear;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Page storage (saveValue, getValue), log and openURL, through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class PageStorageTest {
    /**
     * The rule runs once per test, so each test gets its own server, and the override property is
     * cleared afterwards.
     */
    @Rule
    public Cloud cloud = new Cloud();

    @Test
    public void savedValuesComeBackToThePageInTheirLiteralForm() throws Exception {
        Page page = Page.open();
        // One entry per JSON type: a string containing both quote kinds, an integer, a fraction
        // and a boolean.
        Object[][] entries = {{"s", "Ann's \"goal\""}, {"i", 3}, {"f", 1.5}, {"b", true}};
        for (Object[] entry : entries) {
            page.post("saveValue", new JSONObject().put("key", entry[0]).put("value", entry[1]));
        }
        // All saves come first so that each getValue reads a stored value; the expected list
        // follows the order of the entries.
        for (Object[] entry : entries) {
            page.post("getValue", new JSONObject().put("key", entry[0]));
        }
        List<String> values = new ArrayList<>();
        for (String script : Page.scripts()) {
            // Other scripts the app sends to the page are ignored; only value notifications are
            // compared.
            if (script.startsWith("eclear.notifyValue")) {
                values.add(script);
            }
        }
        // Quotes in a stored text stay inside the script's string literal.
        assertEquals(Arrays.asList("eclear.notifyValue(\"s\",\"Ann's \\\"goal\\\"\")", "eclear.notifyValue(\"i\",3)",
                "eclear.notifyValue(\"f\",1.5)", "eclear.notifyValue(\"b\",true)"), values);
    }

    @Test
    public void openUrlStartsABrowserAndLogStartsNothing() {
        Page page = Page.open();
        // The log message is posted first, so the final null check shows that it started no
        // activity.
        page.post("log", "a line from the page");
        page.post("openURL", "https://example.com/news");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://example.com/news"), intent.getData());
        // Null here shows that openURL started exactly one activity and log started none.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
