// Plain stand-in, written for this app, for the Wi-Fi network the body-composition scales join; it is
// not part of the real fogcloud SDK. It is the one place that says which scales are present:
//   ScaleNetwork.putScaleOnNetwork("AA:BB:CC:00:00:01");   // a scale in setup mode, then on the net
//   ScaleNetwork.takeScaleOffNetwork(mac);  ScaleNetwork.clear();
// EasylinkP2P (EasyLink) and MDNS answer only for the scales put here, each as the JSON object
// {"MAC": mac} (scaleInfo), with the MAC exactly as given.
package io.fogcloud.sdk.standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class ScaleNetwork {
    /** The mDNS service the scales announce. */
    public static final String SERVICE_NAME = "_easylink._tcp.local.";

    /** What a running EasyLink session or mDNS search is told. Internal to the stand-in SDK. */
    public interface Listener {
        /** The set of scales changed. Called on the caller's thread; post to deliver. */
        void onScalesChanged();

        /** clear() was called: stop quietly, report nothing more. */
        void drop();
    }

    private static final Set<String> scales = new LinkedHashSet<>();
    private static final List<Listener> listeners = new ArrayList<>();

    private ScaleNetwork() {
    }

    /** Puts a scale (its MAC, in the form the page and the cloud use) on the network. */
    public static void putScaleOnNetwork(String mac) {
        if (mac == null || mac.isEmpty()) {
            throw new IllegalArgumentException("mac must not be empty");
        }
        synchronized (ScaleNetwork.class) {
            if (!scales.add(mac)) {
                return;
            }
        }
        notifyListeners();
    }

    /** Takes a scale off the network. */
    public static void takeScaleOffNetwork(String mac) {
        synchronized (ScaleNetwork.class) {
            if (!scales.remove(mac)) {
                return;
            }
        }
        notifyListeners();
    }

    /** No scale on the network any more; EasyLink sessions and searches running now go silent. */
    public static void clear() {
        List<Listener> dropped;
        synchronized (ScaleNetwork.class) {
            scales.clear();
            dropped = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (Listener l : dropped) {
            l.drop();
        }
    }

    /** The MACs of the scales on the network, in the order they were put there. */
    public static synchronized List<String> scales() {
        return new ArrayList<>(scales);
    }

    /** What a scale reports about itself. */
    public static JSONObject scaleInfo(String mac) {
        JSONObject info = new JSONObject();
        try {
            info.put("MAC", mac);
        } catch (JSONException ignore) {
        }
        return info;
    }

    /** scaleInfo of every scale on the network. */
    public static JSONArray scaleInfos() {
        JSONArray array = new JSONArray();
        for (String mac : scales()) {
            array.put(scaleInfo(mac));
        }
        return array;
    }

    public static synchronized void addListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static synchronized void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    private static void notifyListeners() {
        List<Listener> current;
        synchronized (ScaleNetwork.class) {
            current = new ArrayList<>(listeners);
        }
        for (Listener l : current) {
            l.onScalesChanged();
        }
    }
}
