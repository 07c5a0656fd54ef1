/*
 * Uploads a batch of weight records for one user. Callers add ApiWeightDataItem objects to
 * Param.data after construction. buildParam serializes each item with toJSONObject into a
 * "bodyweight_log" array next to the encoded user id, and Response only runs the base parsing.
 */
package jp.co.velbemex.android.eclear.api.weight;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import jp.co.velbemex.android.eclear.api.common.EclearApi;
import jp.co.dorrato.zzlib.zzapi.ZzApiParam;

import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ログをアップロードする。
 *
 */
public class ApiWeightDataUpload extends EclearApi {
  @Override
  public String endpoint() {
    return "helloBodyWeightV3/bodyweightuploadv3/";
  }

  public ApiWeightDataUpload(ZzApiParam param) {
    super(param);
  }

  /**
   * body param
   */
  public static class Param extends EclearApi.Param {
    public String user_id;
    public List<ApiWeightDataItem> data;

    public Param(String user_id) {
      // data starts as an empty list, so an upload with no items added sends an empty array
      // instead of failing on null.
      data = new ArrayList<ApiWeightDataItem>();
      this.user_id = user_id;
    }

    public JSONObject buildParam() throws JSONException {
      JSONObject base = super.buildParam();
      JSONArray jAry = new JSONArray();
      for (ApiWeightDataItem d : this.data) {
        // An item with zero weight goes out with a null bodyweight_lb and none of its other body
        // values, as toJSONObject builds it.
        jAry.put(d.toJSONObject());
      }
      base.put("user_id", Uri.encode(user_id));
      base.put("bodyweight_log", jAry);
      return base;
    }
  }

  public static class Response extends EclearApi.Response{
    public Response(Request request, okhttp3.Response response){
      super(request, response);
    }
    public void parse(){
      super.parse();
    }
  }
}
