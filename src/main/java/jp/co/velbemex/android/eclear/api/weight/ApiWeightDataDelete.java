/*
 * Sends a request to delete weight data for one user. Param adds the URI-encoded user id to the
 * body built by EclearApi.Param. Response only runs the base parsing, so callers read the result
 * through the fields of the base response.
 */
package jp.co.velbemex.android.eclear.api.weight;

import android.net.Uri;

import jp.co.velbemex.android.eclear.api.common.EclearApi;
import jp.co.dorrato.zzlib.zzapi.ZzApiParam;

import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 体重データをサーバーから削除するapi
 *
 */
public class ApiWeightDataDelete extends EclearApi {

  @Override
  public String endpoint(){
    return "helloBodyWeight/bodyweigthdelete/";
  }

  public ApiWeightDataDelete(ZzApiParam param){
    super(param);
  }

  /**
   * body param
   */
  public static class Param extends EclearApi.Param{
    public String user_id;

    public Param(String user_id){
      this.user_id = user_id;
    }

    public JSONObject buildParam() throws JSONException{
      JSONObject base = super.buildParam();
      // Uri.encode percent-escapes reserved characters in the id before it goes into the JSON
      // body.
      base.put("user_id", Uri.encode(user_id));
      return base;
    }
  }

  /**
   * Response
   *
   */
  public static class Response extends EclearApi.Response{
    public Response(Request request, okhttp3.Response response){
      super(request, response);
    }
    public void parse(){
      super.parse();
    }
  }
}
