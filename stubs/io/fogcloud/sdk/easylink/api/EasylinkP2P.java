// Plain stand-in for the fogcloud EasyLink SDK's EasylinkP2P (io.fogcloud.sdk.easylink.api), written
// for this app from how it calls it; not the real SDK and sends nothing. The scales are the ones on
// io.fogcloud.sdk.standin.ScaleNetwork when a run starts. The callbacks come later, on the main looper:
//   scales on the network -> onSuccess(CALLBACK_CODE, {"MAC": mac}) for each, then
//     onSuccess(STOP_CODE, ...), and the run is over;
//   none -> after params.runSecond seconds onFailure(TIMEOUT_CODE, ...), and the run is over.
// stopEasyLink ends a run quietly; a new start ends the one running.
package io.fogcloud.sdk.easylink.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.fogcloud.sdk.easylink.helper.EasyLinkCallBack;
import io.fogcloud.sdk.easylink.helper.EasyLinkErrCode;
import io.fogcloud.sdk.easylink.helper.EasyLinkParams;
import io.fogcloud.sdk.standin.ScaleNetwork;

import java.util.List;

public class EasylinkP2P {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable running;

    public EasylinkP2P(Context context) {
    }

    public synchronized void startEasyLink(final EasyLinkParams params, final EasyLinkCallBack callback) {
        stopEasyLink(callback);
        final List<String> scales = ScaleNetwork.scales();
        running = new Runnable() {
            @Override
            public void run() {
                running = null;
                if (scales.isEmpty()) {
                    callback.onFailure(EasyLinkErrCode.TIMEOUT_CODE,
                            "EasyLink timed out: no device answered in " + params.runSecond + " s");
                    return;
                }
                for (String mac : scales) {
                    callback.onSuccess(EasyLinkErrCode.CALLBACK_CODE, ScaleNetwork.scaleInfo(mac).toString());
                }
                callback.onSuccess(EasyLinkErrCode.STOP_CODE, "EasyLink finished");
            }
        };
        handler.postDelayed(running, scales.isEmpty() ? params.runSecond * 1000L : 0);
    }

    public synchronized void stopEasyLink(EasyLinkCallBack callback) {
        if (running != null) {
            handler.removeCallbacks(running);
            running = null;
        }
    }
}
