/*
 * Runs ZzApi calls asynchronously through OkHttp. For each api it builds and enqueues the request,
 * then on completion builds the api's response object and passes it to succeeded or failed. A
 * network failure goes to failed with a null Response. Any HTTP reply goes to succeeded, whatever
 * its status. One client serves each exec batch.
 */
package jp.co.dorrato.zzlib.zzapi;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ZzApiTask {

	/**
	 * A HashSet, so one api instance passed twice runs only once.
	 */
	protected Set<ZzApi> mApis;

	public ZzApiTask(Set<ZzApi> apis) {
		mApis = new HashSet<>();
		mApis.addAll(apis);
	}

	public ZzApiTask(ZzApi singleApi) {
		mApis = new HashSet<>();
		mApis.add(singleApi);
	}

	public void exec() {
		OkHttpClient client = new OkHttpClient();
		for (ZzApi api : mApis) {
			Request request = api.createRequest();
			// An override of createRequest may return null; such an api is skipped and gets no
			// callback.
			if (request == null) {
				continue;
			}
			final ZzApi executingApi = api;
			client.newCall(request).enqueue(new Callback() {

				@Override
				public void onFailure(Call call, IOException e) {
					onComplete(false, call, null);
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					onComplete(true, call, response);
				}

				public void onComplete(Boolean isSuccess, Call call, Response response) {
					ZzApiResponse apiResponse = null;
					try {
						// If reflection fails, apiResponse stays null and the callback receives
						// null.
						apiResponse = executingApi.responseClass().getDeclaredConstructor(Request.class, Response.class).newInstance(call.request(), response);
						// ここでレスポンスボディを先に読み込んでおく
						apiResponse.getResponseBodyString();
					} catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
					}

					// isSuccess means only that a reply arrived, so a 500 reply still reaches
					// succeeded.
					if (isSuccess) {
						executingApi.succeeded(apiResponse);
					} else {
						executingApi.failed(apiResponse);
					}
				}
			});
		}
	}
}
