/*
 * Wraps the request and response of one call. ZzApiTask builds it reflectively through the
 * (Request, Response) constructor, so subclasses must keep that signature. The body is read once
 * and cached.
 */
package jp.co.dorrato.zzlib.zzapi;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

//レスポンスクラス
public abstract class ZzApiResponse {

	protected Request mRequest;
	protected Response mResponse;
	protected String mResponseBody;

	public ZzApiResponse(Request request, Response response) {
		mRequest = request;
		mResponse = response;
	}

	public Request getRequest() {
		return mRequest;
	}

	public Response getResponse() {
		return mResponse;
	}

	/**
	 * Returns -1 when there is no response, as after a network failure.
	 */
	public Integer getStatusCode() {
		Integer statusCode = -1;

		if (mResponse != null) {
			statusCode = mResponse.code();
		}

		return statusCode;
	}

	/**
	 * An OkHttp body can be read only once, so the first read is cached and later calls return the
	 * same string. The value stays null if the read fails.
	 */
	public String getResponseBodyString() {
		if (mResponseBody == null && mResponse != null) {
			try {
				mResponseBody = mResponse.body().string();
			} catch (IOException e) {
			}
		}

		return mResponseBody;
	}

	public void parse() {
	}

	/**
	 * Returns fallback for a null object or for a key that is missing or JSON null, so a JSON null
	 * never comes back as text.
	 */
	public String optString(JSONObject jsonObject, String key, String fallback) {

		if (jsonObject == null || jsonObject instanceof JSONObject == false) {
			return fallback;
		}

		if (jsonObject.isNull(key) == true) {
			return fallback;
		}

		return jsonObject.optString(key, fallback);
	}
}
