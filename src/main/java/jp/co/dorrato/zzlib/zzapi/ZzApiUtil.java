/*
 * Supplies the default headers applied by ZzApi.onSetHttpHeader: a user agent built from app and
 * device info, a fixed language and a custom header. Reassigning the static format changes every
 * later user agent.
 */
package jp.co.dorrato.zzlib.zzapi;

import jp.co.velbemex.android.eclear.common.App;
import jp.co.dorrato.zzlib.util.ZzUtil;

import okhttp3.Request;

public class ZzApiUtil {

	public static String userAgentFormat = "%APPNAME%/%VERSION% (Android/%MODEL%/%OSVERSION%)";

	/**
	 * Uses plain text replacement, so the format "%APPNAME%/%VERSION%" with app name Foo and
	 * version 1.2 becomes "Foo/1.2"; placeholders missing from the format are skipped.
	 */
	public String userAgent() {

		String format = userAgentFormat;

		String appName = ZzUtil.getAppName(App.getInstance());
		String appVersion = ZzUtil.getAppVersionName(App.getInstance());
		String osVersion = ZzUtil.getApiLevelString();
		String modelName = ZzUtil.getModel();

		format = format.replace("%APPNAME%", appName);
		format = format.replace("%VERSION%", appVersion);
		format = format.replace("%MODEL%", modelName);
		format = format.replace("%OSVERSION%", osVersion);

		return format;
	}

	public void setHttpHeader(Request.Builder builder) {
		// header() replaces any earlier value for the name rather than adding a second one.
		builder.header("USER-AGENT", userAgent());
		builder.header("ACCEPT-LANGUAGE", acceptLanguage());
		builder.header("X-Custom-Header", "TEST");
	}

	public String acceptLanguage() {
		return "ja";
	}
}
