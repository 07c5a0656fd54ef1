/*
 * Drives the app's start-up under Robolectric: the splash activity is built, the main looper is
 * advanced one second, and the intent the splash started is used to build MainActivity, whose web
 * view is then checked for its page, its JavaScript bridge and a value read through Page.waitFor.
 */
package jp.co.velbemex.android.eclear.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;

import jp.co.velbemex.android.eclear.Cloud;
import jp.co.velbemex.android.eclear.Page;
import jp.co.velbemex.android.eclear.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public Cloud cloud = new Cloud();

    /** The launcher shows for a second, then MainActivity opens with the page and the bridge. */
    @Test
    public void splashLeadsToMainActivityWithPageAndBridge() {
        Page.freshSingletons();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Delayed work posted to the main looper runs only when the test clock is advanced, so
        // this step triggers the splash's hand-off that the next assertions check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // Building from the captured intent gives MainActivity the same launch intent the splash
        // produced.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        WebView webView = main.findViewById(R.id.webView);
        assertSame(webView, main.mBinding.webView);
        assertEquals("file:///android_asset/HtmlContents/index.html", shadowOf(webView).getLastLoadedUrl());
        // The bridge must be the very instance held in JavaScriptInterface.instance, registered
        // under the name the page calls.
        assertSame(JavaScriptInterface.instance, shadowOf(webView).getJavascriptInterface("callbackHandler"));
        assertEquals("eclear.appVer = '1.0'", Page.waitFor("eclear.appVer"));
    }
}
