// Plain stand-in for the fogcloud mDNS SDK's MDNS (io.fogcloud.sdk.mdns.api), written for this app from
// how it calls it; not the real SDK and sends nothing. The devices are the scales put on
// io.fogcloud.sdk.standin.ScaleNetwork, announcing ScaleNetwork.SERVICE_NAME. While a search for that
// service runs, onDevicesFind(0, [{"MAC": mac}, ...]) is called on the main looper with every scale on
// the network: at the start if there are any, then each time the set of scales changes.
package io.fogcloud.sdk.mdns.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.fogcloud.sdk.mdns.helper.SearchDeviceCallBack;
import io.fogcloud.sdk.standin.ScaleNetwork;

import org.json.JSONArray;

public class MDNS {
    private static final int FOUND_CODE = 0;

    private final Context context;
    private Search running;

    public MDNS(Context context) {
        this.context = context;
    }

    public synchronized void startSearchDevices(String serviceName, SearchDeviceCallBack callback) {
        if (running != null) {
            running.end();
        }
        if (callback == null) {
            return;
        }
        running = new Search(serviceName, callback);
        running.start();
    }

    public synchronized void stopSearchDevices(SearchDeviceCallBack callback) {
        if (running != null) {
            running.end();
        }
    }

    private synchronized void ended(Search search) {
        if (running == search) {
            running = null;
        }
    }

    private final class Search implements ScaleNetwork.Listener {
        private final boolean scaleService;
        private final SearchDeviceCallBack callback;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private boolean active;

        private final Runnable report = new Runnable() {
            @Override
            public void run() {
                if (active) {
                    JSONArray devices = ScaleNetwork.scaleInfos();
                    callback.onDevicesFind(FOUND_CODE, devices);
                }
            }
        };

        Search(String serviceName, SearchDeviceCallBack callback) {
            this.scaleService = ScaleNetwork.SERVICE_NAME.equals(serviceName);
            this.callback = callback;
        }

        void start() {
            active = true;
            if (!scaleService) {
                return;
            }
            ScaleNetwork.addListener(this);
            if (!ScaleNetwork.scales().isEmpty()) {
                handler.post(report);
            }
        }

        void end() {
            active = false;
            handler.removeCallbacks(report);
            ScaleNetwork.removeListener(this);
            ended(this);
        }

        @Override
        public void onScalesChanged() {
            if (active) {
                handler.removeCallbacks(report);
                handler.post(report);
            }
        }

        @Override
        public void drop() {
            end();
        }
    }
}
