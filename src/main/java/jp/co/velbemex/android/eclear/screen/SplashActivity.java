/*
 * Splash screen that shows its layout, waits 1000 ms, then opens MainActivity and closes itself,
 * and switches to immersive full screen whenever its window gets focus. The private helpers follow
 * one pattern with the ZzApi classes: build a Param, wrap it in the API object, register a success
 * callback and a failure callback, then call exec. The callbacks parse the response and only write
 * debug logs. These cover the weight data delete, registration status, device registration and
 * activation status calls.
 */
package jp.co.velbemex.android.eclear.screen;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Date;

import jp.co.velbemex.android.eclear.R;
import jp.co.velbemex.android.eclear.api.device.ApiScaleDeviceRegister;
import jp.co.velbemex.android.eclear.api.device.ApiScaleGetActivateStatus;
import jp.co.velbemex.android.eclear.api.device.ApiScaleGetRegisterStatus;
import jp.co.velbemex.android.eclear.api.weight.ApiWeightDataDelete;
import jp.co.velbemex.android.eclear.common.App;
import jp.co.dorrato.zzlib.ZzLog;
import jp.co.dorrato.zzlib.zzapi.ZzApi;
import jp.co.dorrato.zzlib.zzapi.ZzApiResponse;

import org.json.JSONObject;

/**
 * スプラッシュ画面
 */
public class SplashActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // レイアウト描画
        setContentView(R.layout.activity_splash);

        // １秒タイマー
        Handler handler = new Handler(Looper.getMainLooper());
        // Posting to the main looper runs the runnable on the UI thread, where startActivity and
        // finish are called.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // メイン画面へ（待機画面から）
                Intent activityIntent = new Intent(getApplicationContext(), MainActivity.class);
                // finish() right after startActivity removes the splash from the back stack, so
                // Back from MainActivity does not return here.
                startActivity(activityIntent);

                // 自分を殺す
                finish();
            }
        }, 1000);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Applied on each focus gain, so the flags are set again when focus comes back from
        // another window.
        if(hasFocus) {
            fullScreen();
        }
    }

    protected void fullScreen() {
        View decorView = getWindow().getDecorView();
        // The LAYOUT flags let content draw behind the system bars, the HIDE and FULLSCREEN flags
        // hide them, and IMMERSIVE_STICKY lets a swipe show the bars for a moment without clearing
        // these flags.
        int uiOption = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOption);
    }

    private void dev() {
        JSONObject userInfo = App.getUserInfo();
        String user_id;
        if (userInfo != null) {
            // optString returns the null fallback when user_id is missing.
            user_id = userInfo.optString("user_id", null);
        }
    }

    /**
     * 計測データクリア
     */
    private void clearWeightData(String deviceSerialNumber) {
        ApiWeightDataDelete.Param param = new ApiWeightDataDelete.Param(deviceSerialNumber);

        ApiWeightDataDelete apiWeightDataDelete = new ApiWeightDataDelete(param);


        // Both callbacks are registered before exec so that either result reaches them.
        apiWeightDataDelete.succeeded(new ZzApi.onSucceededCallback() {
            @Override
            public void succeeded(final ZzApiResponse zzApiResponse) {
                ApiWeightDataDelete.Response response = (ApiWeightDataDelete.Response) zzApiResponse;
                // Called through the base reference, but it is the same object as response, so
                // errorCode and errorText are read after parsing.
                zzApiResponse.parse();
                // A call can succeed at the transport level and still report an error in its body.
                if (response.hasError()) {
                    ZzLog.d("ApiWeightDataDelete succeeded. but has error. code = " + response.errorCode + " | " + response.errorText);
                } else {
                    ZzLog.d("ApiWeightDataDelete succeeded. no error.");
                }
            }
        });
        apiWeightDataDelete.failed(new ZzApi.onFailedCallback() {
            @Override
            public void failed(ZzApiResponse zzApiResponse) {
                ZzLog.d("ApiWeightDataDelete failed.");
            }
        });

        apiWeightDataDelete.exec();
    }

    /**
     * 登録ステイタスを確認
     */
    private void checkDeviceRegistrationStatus(String user_id, String lang, String macAddress) {
        ApiScaleGetRegisterStatus.Param param = new ApiScaleGetRegisterStatus.Param(user_id, lang, macAddress);

        ApiScaleGetRegisterStatus apiScaleGetRegisterStatus = new ApiScaleGetRegisterStatus(param);

        apiScaleGetRegisterStatus.succeeded(new ZzApi.onSucceededCallback() {
            @Override
            public void succeeded(final ZzApiResponse zzApiResponse) {
                ApiScaleGetRegisterStatus.Response response = (ApiScaleGetRegisterStatus.Response) zzApiResponse;
                // parse must run before activated_date is read.
                response.parse();
                String registrationDate = response.activated_date;
                // isEmpty covers both null and an empty string.
                if (!TextUtils.isEmpty(registrationDate)) {
                    // The value is epoch seconds; times 1000 gives the milliseconds Date needs, so
                    // 90 becomes 90000 ms. Text that is not a number makes Long.valueOf throw.
                    Date date = new Date(Long.valueOf(registrationDate) * 1000);
                    ZzLog.d("==================================================\nMacAddress = " + macAddress + "\nregistrationDate = " + date.toString() + "\n==================================================");
                }
                ZzLog.d("ApiScaleGetRegisterStatus : succeeded");
            }
        });
        apiScaleGetRegisterStatus.failed(new ZzApi.onFailedCallback() {
            @Override
            public void failed(ZzApiResponse zzApiResponse) {
                ZzLog.d("ApiScaleGetRegisterStatus : failed");
            }
        });

        apiScaleGetRegisterStatus.exec();
    }

    /**
     * デバイス登録
     */
    private void deviceRegistration(String user_id, String lang, String macAddress) {
        ApiScaleDeviceRegister.Param param = new ApiScaleDeviceRegister.Param(user_id, lang, macAddress, true);

        ApiScaleDeviceRegister apiScaleDeviceRegister = new ApiScaleDeviceRegister(param);

        apiScaleDeviceRegister.succeeded(new ZzApi.onSucceededCallback() {
            @Override
            public void succeeded(final ZzApiResponse zzApiResponse) {
                // The parsed result is not read here; only the outcome is logged.
                zzApiResponse.parse();
                ZzLog.d("ApiScaleDeviceRegister : succeeded");
            }
        });
        apiScaleDeviceRegister.failed(new ZzApi.onFailedCallback() {
            @Override
            public void failed(ZzApiResponse zzApiResponse) {
                ZzLog.d("ApiScaleDeviceRegister : failed");
            }
        });

        apiScaleDeviceRegister.exec();
    }

    /**
     * 有効期限チェック
     */
    private void checkActivationStatus(String macAddress) {
        ApiScaleGetActivateStatus.Param param = new ApiScaleGetActivateStatus.Param(macAddress);

        ApiScaleGetActivateStatus apiScaleGetActivateStatus = new ApiScaleGetActivateStatus(param);

        apiScaleGetActivateStatus.succeeded(new ZzApi.onSucceededCallback() {
            @Override
            public void succeeded(final ZzApiResponse zzApiResponse) {
                ZzLog.d("ApiScaleGetActivateStatus : succeeded");
                // The cast runs only for the expected response type; any other type logs nothing
                // further.
                if (zzApiResponse instanceof ApiScaleGetActivateStatus.Response) {
                    ApiScaleGetActivateStatus.Response response = (ApiScaleGetActivateStatus.Response) zzApiResponse;
                    response.parse();

                    String activatedDate = response.activated_date;
                    if (activatedDate != null) {
                        // epochで帰ってくるのでミリ秒になおす
                        Date date = new Date(Long.valueOf(activatedDate) * 1000);
                        ZzLog.d("==================================================\nMacAddress = " + macAddress + "\nactivatedDate = " + date.toString() + "\n==================================================");
                    }

                    // A server-reported error is checked first, so the validity check runs only on
                    // an error-free response.
                    if (response.hasError()) {
                        ZzLog.d("checkActivationStatus : Error");
                    } else {
                        if (response.isValidActivatedDate()) {
                            // 有効期限内
                            ZzLog.d("checkActivationStatus : ValidActivatedDate");
                        } else {
                            // 有効期限切れ
                            ZzLog.d("checkActivationStatus : InvalidActivatedDate");
                        }
                    }
                }
            }
        });
        apiScaleGetActivateStatus.failed(new ZzApi.onFailedCallback() {
            @Override
            public void failed(ZzApiResponse zzApiResponse) {
                ZzLog.d("ApiScaleGetActivateStatus : failed");
            }
        });

        apiScaleGetActivateStatus.exec();
    }
}
