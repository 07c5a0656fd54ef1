/*
 * Wraps the EasyLink library so a caller hands over a Wi-Fi SSID and password and gets results
 * back through a two-method listener. start, which can be delayed onto the main thread, builds the
 * parameters and starts the shared static EasylinkP2P object. stop halts that object. One private
 * library callback forwards successes as parsed JSON and failures as raw codes to the listener,
 * and calls stop itself when the library reports its stop code.
 */
package jp.co.velbemex.android.eclear.common;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import io.fogcloud.sdk.easylink.api.EasylinkP2P;
import io.fogcloud.sdk.easylink.helper.EasyLinkCallBack;
import io.fogcloud.sdk.easylink.helper.EasyLinkErrCode;
import io.fogcloud.sdk.easylink.helper.EasyLinkParams;

import jp.co.dorrato.zzlib.ZzLog;

import org.json.JSONException;
import org.json.JSONObject;

public class EasyLinkWrapper {
	/** 接続タイムアウト（秒）*/
	public static final int timeoutSec =60;
	
	/** エラーコード：接続タイムアウト */
	public static final int ErrorCodeTimeout = 1;
	
	/** EasyLink */
	protected static EasylinkP2P mEasyLink = new EasylinkP2P(App.getInstance());
	
	/** SSID */
	protected String mSsid;
	
	/** パスワード */
	protected String mPassword;
	
	/** コールバックリスナー */
	public interface EasyLinkWrapperCallback {
		/**
		 * EasyLinkの開始が成功したことを通知します。
		 * @param easylinkResult 結果JSON。ラッパーの呼び出し側でほしい項目を抜き出して返します。
		 */
		public void onSucceeded(JSONObject easylinkResult);
		
		/**
		 * EasyLinkの開始が失敗したことを通知します。
		 * @param errorCode エラーコード
		 */
		public void onFailed(int errorCode);
	}
	
	protected EasyLinkWrapperCallback mCallback;
	
	/**
	 * コンストラクター。
	 * @param ssid
	 * @param password
	 * @param callback
	 */
	public EasyLinkWrapper(String ssid, String password, EasyLinkWrapperCallback callback) {
		this.mSsid = ssid;
		this.mPassword = password;
		this.mCallback = callback;
	}
	
	/**
	 * EasyLinkを遅延して開始します。
	 * @param delayTimeMilliseconds EasyLink開始するまでの時間（ミリ秒）
	 */
	public void start(long delayTimeMilliseconds) {
        // Bound to the main looper, so the delayed start runs on the main thread whatever thread
        // called this method.
        Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
			public void run() {
				EasyLinkWrapper.this.start();
			}
		}, delayTimeMilliseconds);
	}
	
	public void start() {
        ZzLog.d(this.getClass().getSimpleName() + " : Start EasyLink.");

        EasyLinkParams easylinkParams = new EasyLinkParams();
        easylinkParams.ssid = this.mSsid;
        easylinkParams.password = this.mPassword;
        easylinkParams.sleeptime = 50;
        easylinkParams.runSecond = timeoutSec;
        
        // EasyLink開始
        mEasyLink.startEasyLink(easylinkParams, mEasyLinkCallBack);
	}
	
    public void stop() {
    	ZzLog.d(this.getClass().getSimpleName() + " : Stop EasyLink");
        mEasyLink.stopEasyLink(mEasyLinkCallBack);
    }
    
    /*
     *  EasyLinkコールバック
     */
    private EasyLinkCallBack mEasyLinkCallBack = new EasyLinkCallBack() {
		// A message that is empty or cannot be parsed as JSON reaches no listener, and the stop
		// check below still runs either way.
		public void onSuccess(int code, String message) {
			ZzLog.d("EasyLink onSuccess. code = " + code + " | message = " + message);
			if (!TextUtils.isEmpty(message)) {
				if (EasyLinkWrapper.this.mCallback != null) {
					try {
						JSONObject json = new JSONObject(message);
						EasyLinkWrapper.this.mCallback.onSucceeded(json);
					} catch (JSONException e) {
					}
				}
			}
			// This ends the run once the library reports its stop code, even when no listener is
			// set.
			if (code == EasyLinkErrCode.STOP_CODE) {
				EasyLinkWrapper.this.stop();
			}
		}

		public void onFailure(int code, String message) {
			ZzLog.d("EasyLink onFailure. code = " + code);
			if (EasyLinkWrapper.this.mCallback != null) {
				EasyLinkWrapper.this.mCallback.onFailed(code);
			}
		}
	};
}
