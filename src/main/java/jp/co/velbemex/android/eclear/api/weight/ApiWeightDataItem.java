/*
 * Holds one weight measurement and converts it between three shapes. The server record uses
 * snake_case keys and weight in pounds, the model node uses camelCase keys and weight in
 * kilograms, and the local log entry adds user profile values. The JSON constructor reads a
 * downloaded record, and toJSONObject builds the record for upload. from maps a model node into
 * the API fields, and toLocalData builds the local entry. Every field defaults to zero or the
 * empty string, so absent keys read as those values.
 */
package jp.co.velbemex.android.eclear.api.weight;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.velbemex.android.eclear.common.App;
import jp.co.velbemex.android.eclear.common.AppConsts;
import jp.co.dorrato.zzlib.util.AppUtil;
import jp.co.dorrato.zzlib.util.DateUtil;
import jp.co.dorrato.zzlib.util.ZzUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * apiで取得したデータと、clear内部で扱うデータでフォーマットが違う.
 * weightLb,weightKgには変換して入れるようにto-toJSON系を作る
 *
 */
public class ApiWeightDataItem {

  /**
   * Unix time in seconds; toLocalData multiplies it by 1000 to get the milliseconds that Date
   * expects.
   */
  public long log_date = 0;//in seconds
  public double bodyweight_lb = 0;//in lb.
  public double body_fat_percentage = 0;
  public int visceral_fat_level = 0;
  public double estimated_bone_mass = 0;
  public double skeletal_muscle_percentage = 0;
  public int basal_metabolism = 0;
  public double bmi = 0;
  public String memo = "";
  public int update_date = 0;

  public ApiWeightDataItem(){
  }

  public ApiWeightDataItem(JSONObject obj){
    // optLong returns 0 when the key is missing or not numeric, the same as the field default.
    log_date  =obj.optLong("log_date");
    bodyweight_lb = obj.optDouble("bodyweight_lb", 0);
    bmi = obj.optDouble("bmi", 0);
    visceral_fat_level = obj.optInt("visceral_fat_level",0);
    estimated_bone_mass = obj.optDouble("estimated_bone_mass", 0);
    body_fat_percentage = obj.optDouble("body_fat_percentage", 0);
    skeletal_muscle_percentage = obj.optDouble("skeletal_muscle_percentage", 0);
    basal_metabolism = obj.optInt("basal_metabolism", 0);
    memo = obj.optString("memo", "");
    update_date = obj.optInt("update_date", 0);
  }

  /**
   * JSONObjectにする
   */
  public JSONObject toJSONObject(){
    JSONObject item = new JSONObject();
    try {
      item.put("log_date", log_date);
      // A zero weight counts as no measurement. Only log_date, a JSON null bodyweight_lb and
      // update_date are sent, and the other body values and memo are left out. For example, an
      // item with weight 0 and bmi 22 uploads without its bmi.
      if (bodyweight_lb==0) {
        item.put("bodyweight_lb", JSONObject.NULL);
      }else{
        item.put("bodyweight_lb", bodyweight_lb);
        item.put("body_fat_percentage", body_fat_percentage);
        item.put("visceral_fat_level", visceral_fat_level);
        item.put("bmi", bmi);
        item.put("skeletal_muscle_percentage", skeletal_muscle_percentage);
        item.put("basal_metabolism", basal_metabolism);
        item.put("estimated_bone_mass", estimated_bone_mass);
        item.put("memo", memo);
      }
      item.put("update_date", update_date);
    } catch (JSONException je) {
    }
    return item;
  }

  /**
   * Model node と APIのKeyは違う為.
   */
  public static ApiWeightDataItem from(JSONObject node){
    // The fallback is -1, so a node without a timestamp gives an item whose log_date is -1.
    Long id = node.optLong("timestamp", -1);
    if (id == null) return null;

    ApiWeightDataItem item = new ApiWeightDataItem();
    item.log_date = id;
    // The node holds weight in kilograms, and multiplying by KgToPoundsRatio stores pounds, as the
    // API fields expect. A missing weight stays 0, which toJSONObject later sends as null.
    item.bodyweight_lb = node.optDouble("weight", 0) * AppConsts.KgToPoundsRatio;
    item.bmi = node.optDouble("bmi", 0);
    item.visceral_fat_level = node.optInt("visceralFatLevel",0);
    item.estimated_bone_mass = node.optDouble("boneMass", 0);
    item.body_fat_percentage = node.optDouble("bodyFatPercentage", 0);
    item.skeletal_muscle_percentage = node.optDouble("skeletalMuscleRatio", 0);
    item.basal_metabolism = node.optInt("basalMetabolicRate", 0);
    item.memo = node.optString("memo", "");
    item.update_date = node.optInt("updateDate", 0);
    return item;
  }

  /**
   * @return このクラスが含む計測値のローカルデータ形式でのオブジェクト
   */
  public JSONObject toLocalData() {
    // User info is required, and without it the method returns null. A missing profile only makes
    // profileWeight, targetWeight and birthday fall back to 0 or the empty string.
    JSONObject profile = App.getUserProfile();
    JSONObject info = App.getUserInfo();
    if (info == null) return null;
    if (profile==null) profile = new JSONObject();

    // ログデータに変換
    JSONObject result = new JSONObject();
    try {
      Date logDate = new Date(log_date * 1000);
      // Pounds are converted back to kilograms with PoundsToKgRatio and passed through
      // ZzUtil.round with 2. weightLb below keeps the unrounded pound value.
      double weightKg = ZzUtil.round(2, bodyweight_lb * AppConsts.PoundsToKgRatio);
      result.put("logDate", log_date);      //unix sec
      result.put("timestamp", log_date);    //unix sec
      // The calendar day is always taken in the Asia/Tokyo zone, whatever the device zone is. For
      // example, a measurement at 20:00 UTC is stored under the following day's yyyyMMdd string.
      result.put("date", DateUtil.getDateStringFromDate(logDate, "yyyyMMdd", Locale.US, TimeZone.getTimeZone("Asia/Tokyo")));
      result.put("dataVersion", AppUtil.getAppVersionName(App.getInstance()));
      result.put("synchronized", true);
      // A gender of 0 in the user info, or no gender at all, maps to "1", and any other value maps
      // to "2".
      result.put("gender", info.optInt("gender",0)==0 ? "1":"2");// male or female
      result.put("height", info.optDouble("height", 0));
      result.put("profileWeight", profile.optDouble("weight",0));
      result.put("targetWeight",profile.optDouble("targetWeight",0));
      result.put("birthday", profile.optString("birthday"));
      result.put("weight", weightKg);
      result.put("weightLb", bodyweight_lb);
      result.put("bodyFatPercentage", body_fat_percentage);
      result.put("skeletalMuscleRatio", skeletal_muscle_percentage);
      result.put("visceralFatLevel", visceral_fat_level);
      result.put("boneMass", estimated_bone_mass);
      result.put("basalMetabolicRate", basal_metabolism);
      result.put("bmi", bmi);
      result.put("memo", memo);

    } catch (JSONException e) {
      // Any JSON failure returns null rather than a partly filled entry. Callers therefore get
      // null both here and when user info is missing.
      result = null;
    }
    return result;
  }
}
