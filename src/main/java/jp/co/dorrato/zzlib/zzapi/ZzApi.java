/*
 * Describes one HTTP API call as an abstract base class. Subclasses supply the URL builder, the
 * HTTP method and the endpoint. createRequest assembles an OkHttp Request from these, plus the
 * shared headers, optional auth data and a caller hook. exec hands the call to ZzApiTask, which
 * later sends the result to the succeeded or failed callback. The callback setters return this, so
 * they can be chained before exec.
 */
package jp.co.dorrato.zzlib.zzapi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

public abstract class ZzApi {

	/**
	 * Shared by every ZzApi instance and created lazily by apiUtil(), so assigning it first
	 * replaces the default for all calls.
	 */
	public static ZzApiUtil mApiUtil;

	protected ZzApiParam mParam;

	public ZzApi(ZzApiParam param) {
		mParam = param;
	}

	protected onSucceededCallback mSucceededCallback;

	/**
	 * Returns this so registration chains, e.g. api.succeeded(cb).failed(cb2).exec().
	 */
	public ZzApi succeeded(onSucceededCallback callback) {
		mSucceededCallback = callback;
		return this;
	}

	/**
	 * Invoked by ZzApiTask once a response arrives; with no callback registered the result is
	 * dropped.
	 */
	public void succeeded(ZzApiResponse response) {
		if (mSucceededCallback != null) {
			mSucceededCallback.succeeded(response);
		}
	}

	public static interface onSucceededCallback {
		void succeeded(ZzApiResponse response);
	}

	protected onFailedCallback mFailedCallback;

	public ZzApi failed(onFailedCallback callback) {
		mFailedCallback = callback;
		return this;
	}

	public void failed(ZzApiResponse response) {
		if (mFailedCallback != null) {
			mFailedCallback.failed(response);
		}
	}

	public static interface onFailedCallback {
		void failed(ZzApiResponse response);
	}

	protected onPrepareCallback mPrepareCallback;

	public ZzApi prepare(onPrepareCallback callback) {
		mPrepareCallback = callback;
		return this;
	}

	public static interface onPrepareCallback {
		void prepare(Request.Builder builder);
	}

	/**
	 * Each call builds a fresh task, which enqueues the request, so the callbacks run
	 * asynchronously on OkHttp's callback thread and not on the caller's.
	 */
	public void exec() {
		new ZzApiTask(this).exec();
	}

	/**
	 * The prepare callback runs last, so it can override any header or auth data set by the
	 * earlier steps.
	 */
	public Request createRequest() {
		Request.Builder builder = new Request.Builder();

		// method (GET and HEAD carry no body)
		boolean noBody = HttpMethod.GET.equals(httpMethod()) || HttpMethod.HEAD.equals(httpMethod());
		// OkHttp's builder throws if GET or HEAD gets a body and if POST or PUT gets none, so a
		// body is built only for methods other than GET and HEAD.
		builder.method(httpMethod(), noBody ? null : makeRequestBody());

		// url
		builder.url(requestURL());

		// http header
		onSetHttpHeader(builder);

		// auth data
		if (isNeededAuthData()) {
			onSetAuthData(builder);
		}

		// prepare
		if (mPrepareCallback != null) {
			mPrepareCallback.prepare(builder);
		}

		return builder.build();
	}

	public String requestURL() {
		return makeApiURLString(endpoint());
	}

	/**
	 * In JSON mode the body is mParam.toJSON(), or {} when there is no param. Otherwise each toMap
	 * entry becomes a form field, and a null param gives an empty form.
	 */
	public RequestBody makeRequestBody() {
		if (isJSONParam() == true) {
			final MediaType MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
			if (mParam != null) {
				return RequestBody.create(MEDIA_TYPE, mParam.toJSON().toString());
			} else {
				return RequestBody.create(MEDIA_TYPE, (new JSONObject()).toString());
			}
		} else {
			FormBody.Builder formBuilder = new FormBody.Builder();
			if (mParam != null) {
				for (Map.Entry<String, String> entry : mParam.toMap().entrySet()) {
					formBuilder.add(entry.getKey(), entry.getValue());
				}
			}
			return formBuilder.build();
		}
	}

	/**
	 * Subclasses override this to return true to switch makeRequestBody to a JSON body.
	 */
	public boolean isJSONParam() {
		return false;
	}

	public List<Integer> responseCodesForAbort() {
		return new ArrayList<>();
	}

	public void onSetHttpHeader(Request.Builder builder) {
		apiUtil().setHttpHeader(builder);
	}

	public void onSetAuthData(Request.Builder builder) {
		return;
	}

	/**
	 * Receives endpoint() through requestURL and must return the full URL that OkHttp will call.
	 */
	public abstract String makeApiURLString(String endPoint);

	public abstract String httpMethod();

	public abstract String endpoint();

	/**
	 * When this returns true, createRequest calls onSetAuthData after the common headers are set.
	 */
	public Boolean isNeededAuthData() {
		return false;
	}

	public Long timeoutInterval() {
		return 30 * 1000L;
	}

	public String userAgent() {
		return apiUtil().userAgent();
	}

	public int cachePolicy() {
		return 0;
	}

	public String acceptLanguage() {
		return apiUtil().acceptLanguage();
	}

	public String contentType() {
		return "application/x-www-form-urlencoded";
	}

	public Integer responseCodeOK() {
		return 200;
	}

	/**
	 * Creates the shared util on the first call and returns that same instance afterwards.
	 */
	public ZzApiUtil apiUtil() {
		if (mApiUtil == null) {
			mApiUtil = new ZzApiUtil();
		}
		return mApiUtil;
	}

	public Class<ZzApiResponse> responseClass() {
		return ZzApiResponse.class;
	}

	public String urlEncode(String text) {
		return "";
	}

	public static class HttpMethod {

		public static final String POST = "POST";

		public static final String GET = "GET";

		public static final String DELETE = "DELETE";

		public static final String HEAD = "HEAD";

		public static final String PUT = "PUT";
	}
}
