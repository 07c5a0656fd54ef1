package jp.co.velbemex.android.eclear;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;

import cloudserver.CloudServer;
import jp.co.velbemex.android.eclear.screen.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command (mvn test -Dtest=StartApp; the normal test run leaves it out): starts
 * the cloud server stand-in, points the app at it, and starts the app under Robolectric as Android
 * would: App, the launcher SplashActivity, and after its second MainActivity with its page. Prints
 * what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        CloudServer server = CloudServer.start(0);
        System.setProperty("eclear.server", server.baseUrl());
        System.out.println("cloud server stand-in: " + server.baseUrl());
        System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
        Page.freshSingletons();

        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        System.out.println("screen: " + splash.getClass().getName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("after 1 s: splash finished = " + splash.isFinishing() + ", next = " + next.getComponent().getClassName());

        Activity main = Robolectric.buildActivity(loadClass(next), next).setup().get();
        WebView webView = main.findViewById(R.id.webView);
        System.out.println("screen: " + main.getClass().getName());
        System.out.println("page: " + shadowOf(webView).getLastLoadedUrl());
        Page.waitFor("eclear.onNewsBadgeStatusOffCallback");
        for (String script : Page.scripts()) {
            System.out.println("script evaluated: " + script);
        }
        server.stop();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> loadClass(Intent intent) throws ClassNotFoundException {
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }
}
