package jp.co.velbemex.android.eclear;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import jp.co.velbemex.android.eclear.common.BodyDataManager;
import jp.co.velbemex.android.eclear.common.Eclear;
import jp.co.velbemex.android.eclear.screen.JavaScriptInterface;
import jp.co.velbemex.android.eclear.screen.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Test helper: MainActivity opened as Android opens it, with its page loaded (RecordingWebView),
 * the scripts that reach the page, and the bridge called the way the page calls it:
 * callbackHandler.postMessage(JSON).
 */
public class Page {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final WebView webView;

    private Page(ActivityController<MainActivity> controller) {
        this.controller = controller;
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
    }

    public static Page open() {
        return open(new Intent());
    }

    /** Opens MainActivity with the intent, as a new process would: the app's singletons anew. */
    public static Page open(Intent intent) {
        freshSingletons();
        Page page = new Page(Robolectric.buildActivity(MainActivity.class, intent).setup());
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    /** The singletons a new process would build again from the stored state. */
    public static void freshSingletons() {
        clearScripts();
        grantInstallPermissions();
        try {
            Eclear.sharedInstance = new Eclear();
            Constructor<BodyDataManager> constructor = BodyDataManager.class.getDeclaredConstructor();
            constructor.setAccessible(true);
            BodyDataManager.shared = constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The manifest's normal permissions, which Android grants at install. */
    public static void grantInstallPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
    }

    /** Sends a bridge message as the page does; each param is a JSON value (object, string, number). */
    public void post(String method, Object... params) {
        JSONObject message = new JSONObject();
        try {
            message.put("method", method);
            message.put("params", new JSONArray(params));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        JavaScriptInterface bridge = (JavaScriptInterface) shadowOf(webView).getJavascriptInterface("callbackHandler");
        bridge.postMessage(message.toString());
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static List<String> scripts() {
        synchronized (RecordingWebView.scripts) {
            return new ArrayList<>(RecordingWebView.scripts);
        }
    }

    public static void clearScripts() {
        synchronized (RecordingWebView.scripts) {
            RecordingWebView.scripts.clear();
        }
    }

    /** Runs the main looper until a script starting with the prefix reaches the page (10 s at most). */
    public static String waitFor(String prefix) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String script : scripts()) {
                if (script.startsWith(prefix)) {
                    return script;
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        fail("no script " + prefix + " in " + scripts());
        return null;
    }
}
