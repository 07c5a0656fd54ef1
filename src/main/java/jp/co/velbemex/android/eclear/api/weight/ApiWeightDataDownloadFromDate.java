/*
 * Fetches a user's weight records relative to an update time, with the same parse flow as the
 * range download. Param always sends the encoded user id and update_time, even when update_time is
 * empty, unlike the optional range keys. Response.parse turns the "content" array into
 * ApiWeightDataItem objects.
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
 * 指定した更新日時を基準にユーザーの体重記録を取得する。
 */
public class ApiWeightDataDownloadFromDate  extends EclearApi {

  @Override
  public String endpoint() {
    return "helloBodyWeightV3/bodyweightdownloadforudtimev3/";
  }
  public ApiWeightDataDownloadFromDate(ZzApiParam param){
    super(param);
  }

  /**
   * Request param
   *
   */
  public static class Param extends EclearApi.Param {
    public String user_id;
    public String update_time;

    public Param(String user_id, String update_time){
      this.user_id = user_id;
      this.update_time = update_time;
    }

    public JSONObject buildParam() throws JSONException {
      JSONObject base = super.buildParam();
      base.put("user_id", Uri.encode(user_id));
      base.put("update_time", Uri.encode(update_time));
      return base;
    }
  }

  public static class Response extends EclearApi.Response{
    public JSONArray dataList;
    public List<ApiWeightDataItem> items;

    public Response(Request request, okhttp3.Response response){
      super(request, response);
    }

    @Override
    public void parse(){
      super.parse();
      dataList = jsonData.optJSONArray("content");
      // When "content" is missing, it becomes an empty array, so items ends up as an empty list
      // rather than null.
      if (dataList==null) dataList = new JSONArray();

      items = new ArrayList<ApiWeightDataItem> ();
      int l = dataList.length();
      for (int i=0; i<l; i++){
        JSONObject obj = dataList.optJSONObject(i);
        // Non-object entries are dropped, so items.size() can be smaller than dataList.length().
        if (obj==null) continue;
        items.add(new ApiWeightDataItem(obj));
      }
    }
  }
}
