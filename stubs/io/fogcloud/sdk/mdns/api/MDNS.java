// Plain stand-in for the fogcloud mDNS SDK's MDNS (io.fogcloud.sdk.mdns.api), written for this app from
// how it calls it; not the real SDK and sends nothing. The devices are the scales on
// io.fogcloud.sdk.standin.ScaleNetwork, announcing ScaleNetwork.SERVICE_NAME: a search for that
// service, with scales on the network when it starts, gets each of them once in a call of its own,
// onDevicesFind(0, [{"MAC": mac}]), later on the main looper, as the app's callback reads element 0.
package io.fogcloud.sdk.mdns.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.fogcloud.sdk.mdns.helper.SearchDeviceCallBack;
import io.fogcloud.sdk.standin.ScaleNetwork;

import org.json.JSONArray;

import java.util.List;

public class MDNS {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable running;

    public MDNS(Context context) {
    }

    public synchronized void startSearchDevices(String serviceName, final SearchDeviceCallBack callback) {
        stopSearchDevices(callback);
        final List<String> scales = ScaleNetwork.scales();
        if (!ScaleNetwork.SERVICE_NAME.equals(serviceName) || scales.isEmpty()) {
            return;
        }
        running = new Runnable() {
            @Override
            public void run() {
                running = null;
                for (String mac : scales) {
                    callback.onDevicesFind(0, new JSONArray().put(ScaleNetwork.scaleInfo(mac)));
                }
            }
        };
        handler.post(running);
    }

    public synchronized void stopSearchDevices(SearchDeviceCallBack callback) {
        if (running != null) {
            handler.removeCallbacks(running);
            running = null;
        }
    }
}
