// Plain stand-in for the fogcloud mDNS SDK's SearchDeviceCallBack (io.fogcloud.sdk.mdns.helper),
// written for this app from how it calls it; not the real SDK. Callers subclass it and override what
// they need.
package io.fogcloud.sdk.mdns.helper;

import org.json.JSONArray;

public abstract class SearchDeviceCallBack {
    public void onSuccess(int code, String message) {
    }

    public void onFailure(int code, String message) {
    }

    /** deviceArray: one JSON object per device found, each with its "MAC". */
    public void onDevicesFind(int code, JSONArray deviceArray) {
    }
}
