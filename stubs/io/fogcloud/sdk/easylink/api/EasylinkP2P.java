// Plain stand-in for the fogcloud EasyLink SDK's EasylinkP2P (io.fogcloud.sdk.easylink.api), written
// for this app from how it calls it; not the real SDK and sends nothing. The scales are the ones put on
// io.fogcloud.sdk.standin.ScaleNetwork. All callbacks come later, on the main looper:
//   scales on the network (at the start, or put there while it runs) -> onSuccess(CALLBACK_CODE,
//     {"MAC": mac}) for each, then onSuccess(STOP_CODE, ...), and the run is over;
//   none within params.runSecond seconds -> onFailure(TIMEOUT_CODE, ...), and the run is over.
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
    private static final int DEFAULT_RUN_SECOND = 60;

    private final Context context;
    private Run running;

    public EasylinkP2P(Context context) {
        this.context = context;
    }

    public synchronized void startEasyLink(EasyLinkParams params, EasyLinkCallBack callback) {
        if (running != null) {
            running.end();
        }
        if (params == null || callback == null) {
            return;
        }
        int runSecond = params.runSecond > 0 ? params.runSecond : DEFAULT_RUN_SECOND;
        running = new Run(callback, runSecond);
        running.start();
    }

    public synchronized void stopEasyLink(EasyLinkCallBack callback) {
        if (running != null) {
            running.end();
        }
    }

    private synchronized void ended(Run run) {
        if (running == run) {
            running = null;
        }
    }

    private final class Run implements ScaleNetwork.Listener {
        private final EasyLinkCallBack callback;
        private final int runSecond;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private boolean active;

        private final Runnable answer = new Runnable() {
            @Override
            public void run() {
                if (!active) {
                    return;
                }
                List<String> scales = ScaleNetwork.scales();
                if (scales.isEmpty()) {
                    return;
                }
                end();
                for (String mac : scales) {
                    callback.onSuccess(EasyLinkErrCode.CALLBACK_CODE, ScaleNetwork.scaleInfo(mac).toString());
                }
                callback.onSuccess(EasyLinkErrCode.STOP_CODE, "EasyLink finished");
            }
        };

        private final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                if (!active) {
                    return;
                }
                end();
                callback.onFailure(EasyLinkErrCode.TIMEOUT_CODE,
                        "EasyLink timed out: no device answered in " + runSecond + " s");
            }
        };

        Run(EasyLinkCallBack callback, int runSecond) {
            this.callback = callback;
            this.runSecond = runSecond;
        }

        void start() {
            active = true;
            ScaleNetwork.addListener(this);
            handler.postDelayed(timeout, runSecond * 1000L);
            if (!ScaleNetwork.scales().isEmpty()) {
                handler.post(answer);
            }
        }

        void end() {
            active = false;
            handler.removeCallbacks(timeout);
            handler.removeCallbacks(answer);
            ScaleNetwork.removeListener(this);
            ended(this);
        }

        @Override
        public void onScalesChanged() {
            if (active) {
                handler.removeCallbacks(answer);
                handler.post(answer);
            }
        }

        @Override
        public void drop() {
            end();
        }
    }
}
