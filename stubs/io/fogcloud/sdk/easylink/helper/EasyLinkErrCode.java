// Plain stand-in for the fogcloud EasyLink SDK's EasyLinkErrCode (io.fogcloud.sdk.easylink.helper),
// written for this app from how it uses the codes; not the real SDK. TIMEOUT_CODE is 1, the value the
// app's EasyLinkWrapper.ErrorCodeTimeout expects.
package io.fogcloud.sdk.easylink.helper;

public final class EasyLinkErrCode {
    /** onSuccess: a scale joined and answered; the message is its info as JSON. */
    public static final int CALLBACK_CODE = 0;
    /** onFailure: runSecond passed with no scale answering. */
    public static final int TIMEOUT_CODE = 1;
    /** onSuccess: the run is over (after the scales answered). */
    public static final int STOP_CODE = 2;

    private EasyLinkErrCode() {
    }
}
