// Plain stand-in for the fogcloud EasyLink SDK's EasyLinkCallBack (io.fogcloud.sdk.easylink.helper),
// written for this app from how it calls it; not the real SDK.
package io.fogcloud.sdk.easylink.helper;

public interface EasyLinkCallBack {
    /** code CALLBACK_CODE: message is a scale's info as JSON; code STOP_CODE: the run is over. */
    void onSuccess(int code, String message);

    /** code TIMEOUT_CODE: no scale answered within runSecond. */
    void onFailure(int code, String message);
}
