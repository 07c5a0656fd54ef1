/*
 * Asks the server for the latest log date of one user. getLastLogDate builds the request, runs it
 * and reports through a java.util.Observer with a null Observable. The observer gets the parsed
 * Response on success, or the response's errorCode when that response reports an error. It gets
 * -999 when the success callback receives some other response type, and -1 when the request fails.
 * Response.parse reads "log_last_date" from the "content" object.
 */
package jp.co.velbemex.android.eclear.api.weight;

import android.net.Uri;

import java.util.Observer;

import jp.co.velbemex.android.eclear.api.common.EclearApi;
import jp.co.dorrato.zzlib.zzapi.ZzApi;
import jp.co.dorrato.zzlib.zzapi.ZzApiParam;
import jp.co.dorrato.zzlib.zzapi.ZzApiResponse;

import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiWeightDataLastDate extends EclearApi {
  @Override
  public String endpoint() {
    return "helloBodyWeight/bodyweigthlastdate/";
  }

  public static void getLastLogDate(String user_id, final Observer observer){
    final ApiWeightDataLastDate.Param p = new ApiWeightDataLastDate.Param(user_id);
    new ApiWeightDataLastDate(p).succeeded(new ZzApi.onSucceededCallback() {
      @Override
      public void succeeded(ZzApiResponse response) {
        if (response instanceof ApiWeightDataLastDate.Response){
          ApiWeightDataLastDate.Response res = (ApiWeightDataLastDate.Response)response;
          // parse runs before hasError and before the observer sees the object, so lastLogDate is
          // already filled when the observer reads it.
          res.parse();
          if (!res.hasError()) {
            // Because the first argument is always null, observers tell the cases apart by the
            // type of the second argument: a Response or a numeric code.
            observer.update(null, res);
          }else{
            observer.update(null, res.errorCode);
          }
        }else{
          observer.update(null, -999);
        }
      }
    }).failed(new ZzApi.onFailedCallback() {
      @Override
      public void failed(ZzApiResponse response) {
        observer.update(null, -1);
      }
    }).exec();
  }

  public ApiWeightDataLastDate(ZzApiParam param){
    super(param);
  }

  public static class Param extends EclearApi.Param{
    public String user_id;

    public Param(String user_id){
      this.user_id = user_id;
    }

    public JSONObject buildParam() throws JSONException {
      JSONObject base = super.buildParam();
      base.put("user_id", Uri.encode(user_id));
      return base;
    }
  }

  public static class Response extends EclearApi.Response{
    public long lastLogDate = 0;

    public Response(Request request, okhttp3.Response response){
      super(request, response);
    }

    public void parse(){
      super.parse();
      JSONObject content = jsonData.optJSONObject("content");
      if (content==null) {
        // A missing content object gives 0, the same value as a missing "log_last_date" key, so
        // callers cannot tell these two cases apart.
        lastLogDate = 0;
      }else{
        lastLogDate = content.optLong("log_last_date", 0);
      }
    }
  }
}
