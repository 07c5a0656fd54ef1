package jp.co.dorrato.zzlib;

import android.util.Log;

/**
 * ログクラス
 */
public class ZzLog {
	public static String    LOG_TAG  = "ZzLog";
	public static final int LOG_FLAG_NONE = 0;
	public static final int LOG_FLAG_INFO = 1;
	public static final int LOG_FLAG_DEBUG = 2;
	public static final int LOG_FLAG_WARNING = 4;
	public static final int LOG_FLAG_ERROR = 8;
	public static final int LOG_ALL = 0xFFFF;
	public static int                 LOG_FLAG;

	/**
	 * ログ有効·無効フラグのセット
	 * @param flag - <code>LOG_FLAG_*</code> の組み合わせ、または <code>LOG_ALL</code> をセット
	 */
	public static void setLogFlag( int flag ){
		LOG_FLAG = flag;
	}

	/**
	 * ログ有効·無効フラグの取得
	 * @return <code>LOG_FLAG_*</code> の組み合わせ
	 */
	public static int getLogFlag(){
		return LOG_FLAG;
	}


	/**
	 * デフォルトのログタグをセットする
	 * @param tag - デフォルトログタグとして使用する文字列
	 */
	public static void setLogTag( String tag ){
		LOG_TAG = tag;
	}


	/**
	 * ZzLog.e() のショートカット。デフォルトのログタグを使用する。
	 * @see #e(String, String)
	 * @param msg - ログ表示するメッセージ
	 */
	public static void e(String msg){
		e(LOG_TAG, msg);
	}


	/**
	 * Log.e() のゲート関数。ログ有効・無効フラグを参照して文字列を表示するかどうか判断する。
	 * @param tag - Log.e() の tag
	 * @param msg - Log.e() の msg
	 */
	public static void e(String tag, String msg){
		if((getLogFlag() & LOG_FLAG_ERROR) == LOG_FLAG_ERROR){
			Log.e(tag, fixString(msg));
		}
	}

	/**
	 * ZzLog.w() のショートカット。デフォルトのログタグを使用する。
	 * @see #w(String, String)
	 * @param msg - ログ表示するメッセージ
	 */
	public static void w(String msg){
		w(LOG_TAG, msg);
	}


	/**
	 * Log.w() のゲート関数。ログ有効・無効フラグを参照して文字列を表示するかどうか判断する。
	 * @param tag - Log.w() の tag
	 * @param msg - Log.w() の msg
	 */
	public static void w(String tag, String msg){
		if((getLogFlag() & LOG_FLAG_WARNING) == LOG_FLAG_WARNING){
			Log.w(tag, fixString(msg));
		}
	}

	/**
	 * ZzLog.d() のショートカット。デフォルトのログタグを使用する。
	 * @see #d(String, String)
	 * @param msg - ログ表示するメッセージ
	 */
	public static void d(String msg){
		d(LOG_TAG, msg);
	}


	/**
	 * Log.d() のゲート関数。ログ有効・無効フラグを参照して文字列を表示するかどうか判断する。
	 * @param tag - Log.d() の tag
	 * @param msg - Log.d() の msg
	 */
	public static void d(String tag, String msg){
		if((getLogFlag() & LOG_FLAG_DEBUG) == LOG_FLAG_DEBUG){
			Log.d(tag, fixString(msg));
		}
	}

	/**
	 * ZzLog.i() のショートカット。デフォルトのログタグを使用する。
	 * @see #i(String, String)
	 * @param msg - ログ表示するメッセージ
	 */
	public static void i(String msg){
		i(LOG_TAG, msg);
	}


	/**
	 * Log.i() のゲート関数。
	 * ログ有効・無効フラグを参照して文字列を表示するかどうか判断する。
	 * @param tag - Log.i() の tag
	 * @param msg - Log.i() の msg
	 */
	public static void i(String tag, String msg){
		if((getLogFlag() & LOG_FLAG_INFO) == LOG_FLAG_INFO){
			Log.i(tag, fixString(msg));
		}
	}

	public static String fixString(String s) {
		return (s == null) ? "null" : s;
	}
}
