// Plain stand-in, written for this app, for the Wi-Fi network the body-composition scales join; it is
// not part of the real fogcloud SDK. It is the one place that says which scales are present:
//   ScaleNetwork.putScaleOnNetwork("AA:BB:CC:00:00:01");   ScaleNetwork.clear();
// EasylinkP2P (EasyLink) and MDNS answer only for the scales here when they start, each as the JSON
// object {"MAC": mac} (scaleInfo), with the MAC exactly as given.
package io.fogcloud.sdk.standin;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class ScaleNetwork {
    /** The mDNS service the scales announce. */
    public static final String SERVICE_NAME = "_easylink._tcp.local.";

    private static final Set<String> scales = new LinkedHashSet<>();

    private ScaleNetwork() {
    }

    /** Puts a scale (its MAC, in the form the page and the cloud use) on the network. */
    public static synchronized void putScaleOnNetwork(String mac) {
        scales.add(mac);
    }

    /** No scale on the network any more. */
    public static synchronized void clear() {
        scales.clear();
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
}
