// Plain stand-in for the fogcloud EasyLink SDK's EasyLinkParams (io.fogcloud.sdk.easylink.helper),
// written for this app from how it uses it; not the real SDK.
package io.fogcloud.sdk.easylink.helper;

public class EasyLinkParams {
    /** The Wi-Fi network the scale is to join. */
    public String ssid;
    /** Its password. */
    public String password;
    /** Pause between sends, in milliseconds (kept; the stand-in sends nothing). */
    public int sleeptime;
    /** How long EasyLink runs before it fails with EasyLinkErrCode.TIMEOUT_CODE, in seconds. */
    public int runSecond;
}
