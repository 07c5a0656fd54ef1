/*
 * Fetches a user's weight records, optionally limited to a time range, and turns them into
 * ApiWeightDataItem objects. Param sends the encoded user id, and adds the encoded start and end
 * times only when they are set. After the base parse fills jsonData, Response.parse reads its
 * "content" array into dataList and builds items from it. Call parse before reading either field,
 * because both stay null until it runs.
 */
package jp.co.velbemex.android.eclear.api.weight;

import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import jp.co.velbemex.android.eclear.api.common.EclearApi;
import jp.co.dorrato.zzlib.zzapi.ZzApiParam;

import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ユーザーの体重記録を取得する。
 *
 */
public class ApiWeightDataDownload  extends EclearApi {

  @Override
  public String endpoint() {
    return "helloBodyWeightV3/bodyweightdownloadv3/";
  }
  public ApiWeightDataDownload(ZzApiParam param){
    super(param);
  }

  /**
   * Request param
   *
   */
  public static class Param extends EclearApi.Param {
    /**
     * ユーザーid
     */
    public String user_id;

    /**
     * 範囲取得時の開始日時
     */
    public String start_time;

    /**
     * 範囲取得時の終了日時
     */
    public String end_time;

    /**
     * 条件付き取得
     * @param user_id ユーザーID
     * @param start_time 開始日
     * @param end_time 終了日
     */
    public Param(String user_id, String start_time, String end_time){
      this.user_id = user_id;
      this.start_time = start_time;
      this.end_time = end_time;
    }

    public JSONObject buildParam() throws JSONException {
      JSONObject base = super.buildParam();
      base.put("user_id", Uri.encode(user_id));
      // TextUtils.isEmpty treats null and "" alike, so either one leaves the key out and leaves
      // that end of the range open.
      if (!TextUtils.isEmpty(start_time)) base.put("start_time", Uri.encode(start_time));
      if (!TextUtils.isEmpty(end_time)) base.put("end_time", Uri.encode(end_time));
      return base;
    }

  }

  public static class Response extends EclearApi.Response{
    public JSONArray dataList;
    public List<ApiWeightDataItem> items;

    public Response(Request request, okhttp3.Response response){
      super(request, response);
    }

    /**
     * JSONDataからデータのパース
     */
    @Override
    public void parse(){
      super.parse();
      // optJSONArray returns null when "content" is missing or not an array. Replacing it with an
      // empty array lets the loop run zero times, so items ends up empty rather than null.
      dataList = jsonData.optJSONArray("content");
      if (dataList==null) dataList = new JSONArray();

      items = new ArrayList<ApiWeightDataItem> ();
      int l = dataList.length();
      for (int i=0; i<l; i++){
        JSONObject obj = dataList.optJSONObject(i);
        // Entries that are not JSON objects, such as numbers or JSON null, are skipped, so items
        // can hold fewer entries than dataList.
        if (obj==null) continue;
        items.add(new ApiWeightDataItem(obj));
      }

    }
  }
}
