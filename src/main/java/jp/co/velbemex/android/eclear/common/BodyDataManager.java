/*
 * Keeps body-measurement records in the default SharedPreferences, each as a JSON string stored
 * under a key built from its Tokyo-time minute, plus a string set that lists those keys, and
 * mirrors the records in memory for the web UI. Building the singleton first migrates records
 * listed under an older key list, then loads every valid key into the in-memory map. Records are
 * written through save(), which derives the key from the record's seconds timestamp, persists the
 * key set and the record, and updates the map. Cloud methods chain through callbacks: records are
 * picked, uploaded and marked synchronized, then everything since a fixed start date is downloaded
 * and local storage is rewritten to match it. CSV export writes the in-memory records to a
 * Shift_JIS file and passes its path to JavaScript.
 */
package jp.co.velbemex.android.eclear.common;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import jp.co.velbemex.android.eclear.R;
import jp.co.velbemex.android.eclear.api.weight.ApiWeightDataDelete;
import jp.co.velbemex.android.eclear.api.weight.ApiWeightDataDownload;
import jp.co.velbemex.android.eclear.api.weight.ApiWeightDataDownloadFromDate;
import jp.co.velbemex.android.eclear.api.weight.ApiWeightDataItem;
import jp.co.velbemex.android.eclear.api.weight.ApiWeightDataUpload;
import jp.co.velbemex.android.eclear.screen.JavaScriptInterface;
import jp.co.dorrato.zzlib.ZzLog;
import jp.co.dorrato.zzlib.util.AppUtil;
import jp.co.dorrato.zzlib.util.DateUtil;
import jp.co.dorrato.zzlib.util.ZzUtil;
import jp.co.dorrato.zzlib.zzapi.ZzApi;
import jp.co.dorrato.zzlib.zzapi.ZzApiResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the shared key set, the in-memory record map and an optional batch editor; every method
 * reads or replaces these three fields.
 */
public class BodyDataManager {

    /**
     * Reports completion of an asynchronous step; errorCode is 0 on success and negative on
     * failure (-1 general, -100 network unreachable, -403 no user ID, -999 unexpected response
     * type).
     */
    public interface Callback {
        void complete(boolean result, int errorCode);
    }

    /**
     * Like Callback, but also hands over the parsed download response, which is null when the
     * request failed or the response had the wrong type.
     */
    public interface DownloadFromCloudCallback {
        void complete(boolean result, int errorCode, ApiWeightDataDownloadFromDate.Response response);
    }

    /**
     * SharedPreference keys of the data key lists
     */
    static public final String PrefKeyDataKeys = "BodyDataListAfterV3.5";
    /**
     * Key of the string set that lists records in the older format, which has only a "date" field
     * (yyyyMMdd) and no "timestamp".
     */
    static public final String PrefKeyOldDataKeys = "BodyDataList";
    /**
     * Receives a copy of the older key set during conversion, after which the older key set itself
     * is removed.
     */
    static public final String PrefKeyOldDataKeysBackup = "BodyDataListV3.3";

    /**
     * Mode values read from the "mode" field of the options passed to syncToCloud.
     */
    static public final int SyncModeUpload = 1; // Local ->Cloud
    static public final int SyncModeDownload = 2; // Cloud -> Local
    static public final int SyncModeMerge = 3; // Local -> Cloud, Cloud -> Local

    /**
     * Mode values read from the "mode" field of the options passed to reset.
     */
    static public final int ResetModeApp = 1;
    static public final int ResetModeCloud = 2;

    /**
     * Created when the class is first used, so the conversion and the load in the constructor run
     * synchronously on whichever thread touches the class first.
     */
    static public BodyDataManager shared = new BodyDataManager();

    /**
     * Every record key ever saved, including keys that fail isValidDataKey; it is read from
     * preferences by this field initializer, before the constructor body runs.
     */
    private Set<String> mDataKeys = new HashSet<>(PreferenceManager.getDefaultSharedPreferences(App.getInstance())
            .getStringSet(PrefKeyDataKeys, new HashSet<String>()));
    /**
     * Holds only records whose keys pass isValidDataKey; the CSV export, the uploads and the cloud
     * merge all work from this map rather than from mDataKeys.
     */
    private Map<String, JSONObject> mAllData = new HashMap<>(); // key:bodyData_yyyyMMdd_HHmm

    /**
     * constructor
     */
    private BodyDataManager() {
        // convert data saved under the old key list
        convertOldData();
        // Runs after conversion, adding every stored record with a valid key to mAllData;
        // reloadData may already have filled it, in which case the same keys are put again.
        loadData();
    }

    /**
     * Rebuilds both collections from what is committed in preferences, so memory matches storage
     * once the conversion's batched commit has completed.
     */
    private void reloadData() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
        mDataKeys = new HashSet<>(pref.getStringSet(PrefKeyDataKeys, new HashSet<String>()));
        mAllData = new HashMap<>();
        loadData();
    }

    /**
     * Converts data saved under the old key list to the current data format
     */
    private void convertOldData() {
        // Each old key names a preference holding one record's JSON; an empty set skips the
        // indicator, the loop and the reload below.
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
        final Set<String> oldDataKeys = pref.getStringSet(PrefKeyOldDataKeys, new HashSet<String>());

        // While mEditor is non-null, save(), saveDataKeys() and saveData() only stage their writes
        // in it, so the whole conversion is written by the single commit after the loop.
        mEditor = PreferenceManager.getDefaultSharedPreferences(App.getInstance())
                .edit();

        if (oldDataKeys.size() > 0) {
            JavaScriptInterface.instance.showIndicator("", "80vw", "50vw", true);
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // For a stored date of 20160403, the record gets the seconds of 2016-04-03 00:00
                // Tokyo time, and save() turns that into the key bodyData_20160403_0000.
                for (String oldDataKey : oldDataKeys) {
                    String oldDisplayData = pref.getString(oldDataKey, null);
                    if (oldDisplayData == null) {
                        ZzLog.i("no data. key =", oldDataKey);
                        continue; // no data
                    }

                    try {
                        JSONObject dataItem = new JSONObject(oldDisplayData);
                        String dateStr = dataItem.optString("date", null);
                        if (dateStr == null) {
                            ZzLog.i("not exists 'date' value. =", oldDataKey);
                            continue;
                        }
                        Date date = DateUtil.getDateFromDateString(dateStr, "yyyyMMdd", TimeZone.getTimeZone("Asia/Tokyo"));
                        if (date == null) {
                            continue; // date error
                        }
                        // Converted to whole seconds because save() and the other readers multiply
                        // "timestamp" by 1000 to get milliseconds.
                        dataItem.put("timestamp", (long)(date.getTime() / 1000.0));
                        dataItem.put("dataVersion", AppUtil.getAppVersionName(App.getInstance()));

                        save(dataItem);
                    }
                    catch (JSONException e) {
                        ZzLog.i("data error. key =", oldDataKey);
                    }

                    // These three steps run inside the loop for every key that is saved or that
                    // fails JSON parsing; keys skipped by an earlier continue never reach them.
                    saveDataKeys();
                    mEditor.putStringSet(PrefKeyOldDataKeysBackup, oldDataKeys); // Back up the old keys
                    mEditor.remove(PrefKeyOldDataKeys); // Remove the old key list
                }

                // Commit all changes at once at the end
                mEditor.commit();
                // Cleared so that saves after conversion commit immediately again.
                mEditor = null;

                if (oldDataKeys.size() > 0) {
                    // generate graph again
                    reloadData();
                    // The scripts are posted to the main looper so that they run on the UI thread,
                    // whatever thread is doing the conversion; the first turns off the web side's
                    // cache so that the graph reload reads fresh data.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            JavaScriptInterface.instance.execScript("BodyDataManager.shared.cacheEnabled = false;");
                            JavaScriptInterface.instance.execScript("graph.reload();");
                        }
                    });
                    JavaScriptInterface.instance.hideIndicator(500);
                }
            }
        });
        // Run on the calling thread: the conversion writes the key set, the data map and the
        // shared editor, so nothing else may read or write them until it is done.
        thread.run();
    }

    /**
     * Get user ID
     *
     * @return user id.
     */
    public String getUserId() {
        // Returns the "user_id" string from the app's user info, or null when there is no user
        // info or it has no such field; the cloud methods treat null as not logged in.
        JSONObject userInfo = App.getUserInfo();
        if (userInfo != null && userInfo.has("user_id")) {
            return userInfo.optString("user_id");
        }
        return null;
    }


    /**
     * Non-null only between its assignment in convertOldData and the end of the conversion; the
     * write helpers check it to decide between batching and committing at once.
     */
    private SharedPreferences.Editor mEditor = null;

    /**
     * Save data key
     */
    private void saveDataKeys() {
        // While a conversion is batching, the set is only staged and is written by that
        // conversion's final commit.
        if (mEditor != null) {
            mEditor.putStringSet(PrefKeyDataKeys, mDataKeys);
        }
        else {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(App.getInstance())
                    .edit();
            editor.putStringSet(PrefKeyDataKeys, mDataKeys);
            editor.commit();
        }
    }

    /**
     * Stores one record's JSON string under its own key, batching or committing the same way
     * saveDataKeys does.
     */
    private void saveData(String strJson, String dataKey) {
        if (mEditor != null) {
            mEditor.putString(dataKey, strJson);
        }
        else {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(App.getInstance())
                    .edit();
            editor.putString(dataKey, strJson);
            editor.commit();
        }
    }


    /**
     * Load all data
     */
    public void loadData() {

        // Adds to mAllData without clearing it, so calling this again overwrites entries with the
        // stored values and keeps any keys that were added since.
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.getInstance());

        for (String dataKey : mDataKeys) {
            String strJson = pref.getString(dataKey, null);
            // A key whose string is missing or is not valid JSON is skipped without logging and
            // stays in mDataKeys.
            if (strJson != null) {

                try {
                    JSONObject jsonObject = new JSONObject(strJson);

                    if (isValidDataKey(dataKey)) {
                        mAllData.put(dataKey, jsonObject);
                    }
                }
                catch (JSONException e) {
                    // data error
                }
            }
        }
    }

    /**
     * Keys dated before 2012/06/18 are not valid.
     *
     * @param dataKey key str
     * @return true or false.
     * @see BodyDataManager#timestampToDataKey(long)
     */
    private boolean isValidDataKey(String dataKey) {
        // The expected length comes from a key formatted for the current time; "bodyData_" plus
        // yyyyMMdd_HHmm makes 22 characters, so older keys such as "BodyDataList" fail on length
        // alone.
        int dataKeyLength = timestampToDataKey(new Date().getTime()).length();
        Date threshold = DateUtil.getDateFromDateString("20120618", "yyyyMMdd", TimeZone.getTimeZone("Asia/Tokyo"));

        // For example bodyData_20120617_2359 is dated before the threshold and is rejected, while
        // bodyData_20160403_1239 is accepted.
        if (dataKey.length() == dataKeyLength) {
            String dateStr = dataKey.substring("bodyData_".length());
            Date d = DateUtil.getDateFromDateString(dateStr, "yyyyMMdd_HHmm", TimeZone.getTimeZone("Asia/Tokyo"));
            return !d.before(threshold);
        }
        else {
            return false;
        }
    }

    /**
     * Create key of corresponding timestamp
     *
     * @param timestamp Unix timestamp(mSec)
     * @return ex)bodyData_20160403_1239
     */
    private String makeDataKeyFromTimestamp(long timestamp) {
        // Formats the time in Tokyo time to the minute, so two timestamps within the same minute
        // share a key and the later save replaces the earlier one.
        String dateStr = DateUtil.getDateStringFromDate(new Date(timestamp), "yyyyMMdd_HHmm", Locale.US, TimeZone.getTimeZone("Asia/Tokyo"));
        return fixDataKey(dateStr);
    }

    /**
     * timestamp(mSec) to key str
     *
     * @param timestamp unix timestamp(mSec)
     * @return key str. ex)bodyData_20160403_1239
     */
    private String timestampToDataKey(long timestamp) {
        // Gives exactly the same result as makeDataKeyFromTimestamp; save and isValidDataKey use
        // this one, while the sync paths use the other.
        String dateStr = DateUtil.getDateStringFromDate(new Date(timestamp), "yyyyMMdd_HHmm", Locale.US, TimeZone.getTimeZone("Asia/Tokyo"));
        return fixDataKey(dateStr);
    }

    private String fixDataKey(String key) {
        return "bodyData_" + key;
    }

    /**
     * Save body data
     *
     * @param dataItem save data
     */
    public void save(JSONObject dataItem) {
        // "timestamp" is stored in seconds; a missing or zero value makes this 0, and the record
        // is dropped without being stored.
        long timestamp = dataItem.optLong("timestamp", 0) * 1000L;
        if (timestamp == 0) {
            return; // data none.
        }
        String strJson = dataItem.toString();
        String dataKey = timestampToDataKey(timestamp);
        // The key set and the record string are both persisted, but only a valid key also enters
        // mAllData, so a record dated before 2012-06-18 stays in storage and never appears in
        // memory.
        if (!mDataKeys.contains(dataKey)) {
            mDataKeys.add(dataKey);
        }

        saveDataKeys();
        saveData(strJson, dataKey);

        if (isValidDataKey(dataKey)) {
            // The map keeps the caller's JSONObject itself, so later put() calls on that object,
            // such as the ones made after an upload, are seen through getAllData.
            mAllData.put(dataKey, dataItem);
        }
    }

    /**
     * Get all data
     * Based on the map format of { bodyData_yyyyMMdd_HHmm: {dataMap} }
     *
     * @return Map data
     */
    public Map<String, JSONObject> getAllData() {
        // Returns the live internal map, so any change a caller makes to it also changes what the
        // upload, sync and export methods read.
        return mAllData;
    }


    public void reset(JSONObject info, final Callback callback) {
        // A missing "mode" gives -1, which matches neither mode and is reported as (false, -1).
        int mode = info.optInt("mode", -1);

        if (mode == ResetModeApp) {
            // Local records are deleted before the download starts, so when the download fails the
            // callback reports failure and local data stays empty.
            clearLocalData();
            // Get cloud data for local regeneration
            downloadFromCloud(new DownloadFromCloudCallback() {
                @Override
                public void complete(boolean result, int errorCode, ApiWeightDataDownloadFromDate.Response response) {
                    if (result) {
                        syncProcV35Later(response);
                    }
                    callback.complete(result, errorCode);
                }
            });
        }
        else if (mode == ResetModeCloud) {
            clearCloudData(new Callback() {
                @Override
                public void complete(boolean result, int errorCode) {
                    if (result) {
                        // upload all local data with a body weight
                        final List<ApiWeightDataItem> uploadData = new ArrayList<>();
                        // Only local records that convert to an upload item with a positive
                        // bodyweight_lb are sent back to the emptied cloud; a null result from
                        // from() is skipped.
                        for (Map.Entry<String,JSONObject> item: mAllData.entrySet()) {
                            ApiWeightDataItem dataItem = ApiWeightDataItem.from(item.getValue());
                            if (dataItem != null) {
                                if (dataItem.bodyweight_lb > 0) {
                                    uploadData.add(dataItem);
                                }
                            }
                        }

                        uploadToCloud(uploadData, new Callback() {
                            @Override
                            public void complete(boolean result, int errorCode) {
                                callback.complete(result, errorCode);
                            }
                        });
                    }
                    else {
                        // The cloud deletion failed, so nothing is uploaded and its error code is
                        // passed on.
                        callback.complete(false, errorCode);
                    }
                }
            });
        }
        else {
            callback.complete(false, -1);
        }

    }


    /**
     * Synchronize body data with the cloud according to the mode.
     * If "date" is given, only the data at that timestamp is uploaded.
     *
     * @param info     Sync options
     * @param callback Process result
     */
    public void syncToCloud(JSONObject info, final Callback callback) {

        int mode = info.optInt("mode", -1);
        boolean forceSync = info.optBoolean("force", false);

        String userId = getUserId();
        // A missing "mode" is read as -1 and rejected here, as is a missing user ID; both report
        // (false, -1).
        if (mode == -1 || userId == null) {
            // It can not be requested unless the user ID is acquired
            callback.complete(false, -1);
            return;
        }

        // Preliminary confirmation of the network situation at this stage
        if (!ZzUtil.canReachNetwork(App.getInstance())) {
            // The network is checked before any data is collected; -100 marks an unreachable
            // network.
            callback.complete(false, -100);
            return;
        }

        // Collect the data to upload
        final List<ApiWeightDataItem> uploadData = new ArrayList<>();
        // Options give times in seconds; an absent field becomes -1 * 1000 = -1000, which fails
        // the >= 0 tests below.
        long timestamp = info.optLong("date", -1) * 1000L;
        long timestampSt = info.optLong("dateSt", -1) * 1000L;
        long timestampEd = info.optLong("dateEd", -1) * 1000L;

        // A do-while(false) runs once; each break leaves after the first matching choice, so a
        // single "date" takes priority over a range, and a range over the full scan.
        do {
            if (timestamp >= 0) {
                // The date must map to the exact Tokyo minute of a stored key; when nothing
                // matches, the upload list stays empty and the upload reports success without
                // sending anything.
                String dataKey = makeDataKeyFromTimestamp(timestamp);
                JSONObject data = mAllData.get(dataKey);
                if (data != null) {
                    ApiWeightDataItem dataItem = ApiWeightDataItem.from(data);
                    if (dataItem != null) {
                        uploadData.add(dataItem);
                    }
                }
                break;
            }

            // A valid date range collects the data whose timestamp falls in it
            if (timestampSt >= 0 && timestampEd >= 0 && timestampSt < timestampEd) {
                for (JSONObject data : mAllData.values()) {
                    long dataTimestamp = data.optLong("timestamp", -1) * 1000L;
                    // Both ends are inclusive; for example, dateSt 100 and dateEd 200 select
                    // records whose timestamps fall from 100 to 200 seconds.
                    if (dataTimestamp >= timestampSt && dataTimestamp <= timestampEd) {
                        ApiWeightDataItem dataItem = ApiWeightDataItem.from(data);
                        if (dataItem != null) {
                            uploadData.add(dataItem);
                        }
                    }
                }
                break;
            }

            // normal
            for (Map.Entry<String, JSONObject> entry : mAllData.entrySet()) {
                // When force is set and the weight is 0, the else branch still applies, so an
                // unsynchronized record with no weight is collected anyway.
                if (forceSync && entry.getValue().optDouble("weight", 0) > 0) {
                    ApiWeightDataItem dataItem = ApiWeightDataItem.from(entry.getValue());
                    if (dataItem != null) {
                        uploadData.add(dataItem);
                    }
                }
                else {
                    // A record with no "synchronized" field counts as false and is uploaded.
                    if (entry.getValue().optBoolean("synchronized") == false) {
                        ApiWeightDataItem dataItem = ApiWeightDataItem.from(entry.getValue());
                        if (dataItem != null) {
                            uploadData.add(dataItem);
                        }
                    }
                }
            }
        } while (false);

        // Download mode fetches cloud data and ignores the collected upload list.
        if (mode == SyncModeUpload) {
            uploadToCloud(uploadData, new Callback() {
                @Override
                public void complete(boolean result, int errorCode) {
                    callback.complete(result, errorCode);
                }
            });
        }
        else if (mode == SyncModeDownload) {
            downloadFromCloud(new DownloadFromCloudCallback() {
                @Override
                public void complete(boolean result, int errorCode, ApiWeightDataDownloadFromDate.Response response) {
                    if (result) {
                        syncProcV35Later(response);
                    }
                    callback.complete(result, errorCode);
                }
            });
        }
        else if (mode == SyncModeMerge) {
            merge(uploadData, new Callback() {
                @Override
                public void complete(boolean result, int errorCode) {
                    callback.complete(result, errorCode);
                }
            });
        }
    }


    /**
     * Upload data to cloud
     *
     * @param uploadData data to upload
     * @param callback   Process result
     */
    public void uploadToCloud(final List<ApiWeightDataItem> uploadData, final Callback callback) {

        // If all data is synchronized, return success here.
        if (uploadData.size() <= 0) {
            callback.complete(true, 0);
            return;
        }

        // The user ID is read again here; syncToCloud has already rejected a null one, but callers
        // of this public method don't pass through that check.
        ApiWeightDataUpload.Param param = new ApiWeightDataUpload.Param(getUserId());
        param.data = uploadData;

        // Weight data upload
        ApiWeightDataUpload api = new ApiWeightDataUpload(param);
        api.succeeded(new ZzApi.onSucceededCallback() {
            @Override
            public void succeeded(ZzApiResponse response) {

                // The response is parsed only once its type is confirmed; any other type is
                // reported as -999.
                if (response instanceof ApiWeightDataUpload.Response) {
                    ApiWeightDataUpload.Response apiResponse = (ApiWeightDataUpload.Response) response;
                    apiResponse.parse();

                    if (!apiResponse.hasError()) {

                        // If upload is successful, update local data
                        for (ApiWeightDataItem item : uploadData) {

                            // log_date is in seconds, and its Tokyo minute gives back the key that
                            // the item was collected under.
                            long timestamp = item.log_date * 1000L;
                            String dataKey = makeDataKeyFromTimestamp(timestamp);

                            JSONObject dataItem = mAllData.get(dataKey);
                            if (dataItem != null) {
                                try {
                                    // Marking the record as synchronized keeps the default scan in
                                    // syncToCloud from sending it again; save() then rewrites it
                                    // under the same key.
                                    dataItem.put("synchronized", true);
                                    dataItem.put("logDate", item.log_date);

                                    // The record is the same object held in mAllData, so memory is
                                    // already updated before save() persists it.
                                    save(dataItem); // Rewriting
                                }
                                catch (JSONException e) {
                                }
                            }
                        } // for

                        callback.complete(true, 0);
                    }
                    else {
                        callback.complete(false, -1);
                    }
                }
                else {
                    // Unexpected response type
                    callback.complete(false, -999);
                }

            }
        });

        api.failed(new ZzApi.onFailedCallback() {
            @Override
            public void failed(ZzApiResponse response) {
                callback.complete(false, -1);
            }
        });

        // Both handlers are attached before exec() starts the request.
        api.exec();

    }


    /**
     * Download data from cloud
     *
     * @param callback Process result
     */
    public void downloadFromCloud(final DownloadFromCloudCallback callback) {
        // dateSt is fixed
        Date dateSt = DateUtil.getDateFromDateString("2012/06/18 00:00", "yyyy/MM/dd HH:mm", TimeZone.getTimeZone("Asia/Tokyo"));
        // The start is converted to whole seconds, so the download covers everything since
        // 2012-06-18 00:00 Tokyo time, the same threshold that isValidDataKey applies.
        String strTimestamp = String.valueOf(dateSt.getTime() / 1000);

        ApiWeightDataDownloadFromDate.Param param = new ApiWeightDataDownloadFromDate.Param(getUserId(), strTimestamp);
        ApiWeightDataDownloadFromDate api = new ApiWeightDataDownloadFromDate(param);

        api.succeeded(new ZzApi.onSucceededCallback() {
            @Override
            public void succeeded(ZzApiResponse response) {
                ZzLog.d("ApiWeightDataDownloadFromDate succeeded");
                // Here the response is parsed before its type is checked, unlike in the upload and
                // delete handlers.
                response.parse();

                if (response instanceof ApiWeightDataDownloadFromDate.Response) {
                    ApiWeightDataDownloadFromDate.Response apiResponse = (ApiWeightDataDownloadFromDate.Response) response;
                    // The API's own result flag and error code are passed on, so a request that
                    // completes can still report failure.
                    callback.complete(apiResponse.result, apiResponse.errorCode, apiResponse);
                }
                else {
                    callback.complete(false, -1, null);
                }
            }
        });

        api.failed(new ZzApi.onFailedCallback() {
            @Override
            public void failed(ZzApiResponse response) {
                ZzLog.d("ApiWeightDataDownloadFromDate failed");
                callback.complete(false, -1, null);
            }
        });

        api.exec();
    }

    /**
     * Upload local data and download cloud data to synchronize
     *
     * @param uploadData data to upload
     * @param callback   Process result
     */
    public void merge(final List<ApiWeightDataItem> uploadData, final Callback callback) {
        // The upload must succeed before the download starts; an upload failure is reported as -1,
        // and its own error code is not passed on.
        uploadToCloud(uploadData, new Callback() {
            @Override
            public void complete(boolean result, int errorCode) {
                if (result) {
                    downloadFromCloud(new BodyDataManager.DownloadFromCloudCallback() {
                        @Override
                        public void complete(boolean result, int errorCode, ApiWeightDataDownloadFromDate.Response response) {
                            // A success with a null response is also reported as failure, so the
                            // merge step only runs with data in hand.
                            if (result && response != null) {
                                syncProcV35Later(response);
                                callback.complete(true, 0);
                            }
                            else {
                                callback.complete(false, errorCode);
                            }
                        }
                    });
                }
                else {
                    callback.complete(false, -1);
                }
            }
        });
    }

    /**
     * Save bulk data acquired from cloud
     *
     * @param response cloud response
     */
    public void syncProcV35Later(ApiWeightDataDownloadFromDate.Response response) {
        // Map of the cloud acquisition results
        Map<String, ApiWeightDataItem> cloudDataMap = new HashMap<String, ApiWeightDataItem>();
        // Items from the same Tokyo minute collapse into one entry, and the later item in the
        // response wins.
        for (ApiWeightDataItem dataItem : response.items) {
            String dataKey = makeDataKeyFromTimestamp(dataItem.log_date * 1000L);
            cloudDataMap.put(dataKey, dataItem);
        }

        // All cloud acquisition results
        Set<String> cloudKeys = cloudDataMap.keySet();

        // local data
        Set<String> localKeys = new HashSet<String>(mAllData.keySet());

        // Overwrite local data whose key matches cloud data
        for (String key : cloudKeys) {
            if (localKeys.contains(key)) {
                // A null result from toLocalData leaves the existing local record as it was.
                JSONObject localItem = cloudDataMap.get(key).toLocalData();
                if (localItem != null) {
                    save(localItem);
                }
            }
        }

        // Save cloud data with no matching on the local side
        for (String key : cloudKeys) {
            if (!localKeys.contains(key)) {
                JSONObject localItem = cloudDataMap.get(key).toLocalData();
                if (localItem != null) {
                    save(localItem);
                }
            }
        }

        // Delete local data not found in the cloud
        for (String key : localKeys) {
            // The removal takes the key out of the key set and out of memory; saveDataKeys then
            // persists the reduced set so that loadData no longer reads it.
            if (!cloudKeys.contains(key)) {
                mDataKeys.remove(key);
                mAllData.remove(key);
            }
        }

        saveDataKeys();
    }

    /**
     * Saves each downloaded item as a local record, overwriting records with the same key; unlike
     * syncProcV35Later, it removes nothing that is missing from the cloud.
     */
    public void syncProc(ApiWeightDataDownload.Response response) {
        for (ApiWeightDataItem dataItem : response.items) {
            String dataKey = makeDataKeyFromTimestamp(dataItem.log_date * 1000L);
            JSONObject localItem = dataItem.toLocalData();

            if (localItem != null) {
                save(localItem);
            }

            // Logs the cloud log_date beside the converted record's log_date field, which shows 0
            // when conversion gave null.
            ZzLog.d("[Cloud Data] | cloud log_date = " + dataItem.log_date + " | local log_date = " + (localItem != null ? localItem.optLong("log_date") : 0L) + " | dataKey = " + dataKey);
        }
    }

    /**
     * Cloud data deletion
     *
     * @param callback Process result
     */
    public void clearCloudData(final Callback callback) {
        if (getUserId() == null) {
            // No user ID gives -403, and no request is made.
            callback.complete(false, -403);  // Forbidden
            return;
        }

        // Confirm network availability before calling API
        if (!ZzUtil.canReachNetwork(App.getInstance())) {
            callback.complete(false, -100);
            return;
        }

        ApiWeightDataDelete.Param param = new ApiWeightDataDelete.Param(getUserId());
        ApiWeightDataDelete api = new ApiWeightDataDelete(param);
        api.succeeded(new ZzApi.onSucceededCallback() {
            @Override
            public void succeeded(ZzApiResponse response) {

                // A type mismatch gives -999, an error in the parsed response gives -1, and a
                // clean response gives (true, 0).
                if (response instanceof ApiWeightDataDelete.Response) {
                    ApiWeightDataDelete.Response apiResponse = (ApiWeightDataDelete.Response) response;
                    apiResponse.parse();

                    if (!apiResponse.hasError()) {
                        callback.complete(true, 0);
                    }
                    else {
                        callback.complete(false, -1);
                    }
                }
                else {
                    // Unexpected response type
                    callback.complete(false, -999);
                }

            }
        });
        api.failed(new ZzApi.onFailedCallback() {
            @Override
            public void failed(ZzApiResponse response) {
                callback.complete(false, -1);
            }
        });

        api.exec();

    }


    /**
     * Local data deletion
     */
    public void clearLocalData() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(App.getInstance())
                .edit();

        // Only keys in mAllData have their strings removed; keys in mDataKeys that failed
        // validation keep their stored strings, although the key set itself is emptied below.
        for (Map.Entry<String, JSONObject> item : mAllData.entrySet()) {
            editor.remove(item.getKey());
        }
        editor.commit();

        mAllData.clear();
        mDataKeys.clear();
        // With no batch in progress this commits the empty set at once, so a restart loads
        // nothing.
        saveDataKeys();
    }


    /**
     * Method for converting cloud data to local data
     *
     * @param dataItem Cloud data
     * @return Local data
     */
    public JSONObject convertCloudToLocal(JSONObject dataItem) {

        JSONObject itemData = new JSONObject();
        try {
            JSONObject userInfo = App.getUserInfo();
            String dateStr = dataItem.optString("log_date", null);
            if (dateStr == null) {
                return null; // date error
            }
            // log_date is in seconds; a value that is not numeric makes Long.valueOf throw
            // NumberFormatException, which the JSONException catch does not handle.
            Date date = new Date(Long.valueOf(dateStr) * 1000L);
            // calculate weight kg. pounds * 0.45359237
            Double weight = ZzUtil.round(2, Double.valueOf(dataItem.optString("bodyweight_lb", "0")) * AppConsts.PoundsToKgRatio);

            itemData.put("date", DateUtil.getDateStringFromDate(date, "yyyyMMdd"));
            itemData.put("dataVersion", AppUtil.getAppVersionName(App.getInstance()));
            itemData.put("synchronized", true);

            // A user-info gender of "0" maps to "1", and any other number maps to "2".
            String genderStr = (Integer.valueOf(userInfo.optString("gender", "0")) == 0) ? "1" : "2";

            itemData.put("gender", genderStr);
            itemData.put("height", Double.valueOf(userInfo.optString("height", "0")));
            itemData.put("profileWeight", Double.valueOf(userInfo.optString("weight", "0")));
            // The returned object has no "timestamp" field, while save() needs one to store a
            // record.
            itemData.put("targetWeight", "");
            itemData.put("birthday", "");

            itemData.put("weight", weight);
            // Both the rounded kilogram weight and the original pound string are kept.
            itemData.put("weightLb", dataItem.optString("bodyweight_lb", "0"));
            itemData.put("bodyFatPercentage", dataItem.optString("body_fat_percentage", ""));
            itemData.put("skeletalMuscleRatio", dataItem.optString("skeletal_muscle_percentage", ""));
            itemData.put("visceralFatLevel", dataItem.optString("visceral_fat_level", ""));
            itemData.put("boneMass", dataItem.optString("estimated_bone_mass", ""));
            itemData.put("basalMetabolicRate", dataItem.optString("basal_metabolism", ""));
            itemData.put("bmi", dataItem.optString("bmi", ""));
        }
        catch (JSONException e) {
            return null;
        }

        return itemData;
    }

    public void outputToCSV(){
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(App.getInstance());
        // Only asks, by local broadcast, for the storage-permission check; the CSV itself is
        // written by checkPermissionCallback.
        manager.sendBroadcast(new Intent(AppConsts.NotificationCheckExternalStoragePermission));
    }

    public void checkPermissionCallback(int requestCode){

        List<String> list = new ArrayList<>();

        File csvFile = createCsvFile();

        try {
            FileOutputStream out = null;

            ZzLog.d(mAllData.keySet().toString());

            List<String> keys = new ArrayList<String>(mAllData.keySet());
            // Keys have the form bodyData_yyyyMMdd_HHmm, so sorting them as strings puts the rows
            // in time order.
            Collections.sort(keys);

            String header = App.getInstance().getResources().getString(R.string.csv_header);
            list.add(header);

            for (int i = 0; i < keys.size(); i++){
                JSONObject thisData =  mAllData.get(keys.get(i));

                // Dates and times are shown in Tokyo time, matching how the keys were built.
                long timestamp = 1000L * thisData.optLong("timestamp");
                String dateStr = DateUtil.getDateStringFromDate(new Date(timestamp), "yyyy/MM/dd", Locale.US, TimeZone.getTimeZone("Asia/Tokyo"));
                String time = DateUtil.getDateStringFromDate(new Date(timestamp), "HH:mm", Locale.US, TimeZone.getTimeZone("Asia/Tokyo"));

                // Truncate values to fixed decimal places
                double weight_kg = new BigDecimal(String.valueOf(thisData.optDouble("weight", 0))).setScale(2, RoundingMode.DOWN).doubleValue();
                double bodyFatPercentage = new BigDecimal(String.valueOf(thisData.optDouble("bodyFatPercentage", 0))).setScale(1, RoundingMode.DOWN).doubleValue();
                double skeletalMuscleRatio = new BigDecimal(String.valueOf(thisData.optDouble("skeletalMuscleRatio", 0))).setScale(1, RoundingMode.DOWN).doubleValue();
                double bmi = new BigDecimal(String.valueOf(thisData.optDouble("bmi", 0))).setScale(1, RoundingMode.DOWN).doubleValue();
                int visceralFatLevel = thisData.optInt("visceralFatLevel");
                // Bone mass is cut to one decimal but printed with two, so 2.87 is written as
                // 2.80.
                double boneMass = new BigDecimal(String.valueOf(thisData.optDouble("boneMass", 0))).setScale(1, RoundingMode.DOWN).doubleValue();
                // The metabolic rate is rounded rather than cut, so 1450.5 becomes 1451.
                long basalMetabolicRate = Math.round(thisData.optDouble("basalMetabolicRate", 0));

                String memo = thisData.optString("memo");
                // Escape double quotes for CSV
                memo = memo.replace("\"", "\"\"");

                String data = dateStr
                        + "," + time
                        + "," + String.format(Locale.US, "%.2f", weight_kg)
                        + "," + String.format(Locale.US, "%.1f", bodyFatPercentage)
                        + "," + String.format(Locale.US, "%.1f", skeletalMuscleRatio)
                        + "," + String.format(Locale.US, "%.1f", bmi)
                        + "," + String.format("%d", visceralFatLevel)
                        + "," + String.format(Locale.US, "%.2f", boneMass)
                        + "," + String.format("%d", basalMetabolicRate)
                        + ",\"" + memo + "\"";

                // Only record data of body weight > 0
                if (weight_kg > 0) {
                    list.add(data);
                }

            }

            out = new FileOutputStream(csvFile);

            // Rows are joined with CRLF and no newline follows the last one; the text is encoded
            // as Shift_JIS, and an unknown charset name would be caught below as an IOException.
            byte[] byteArray = TextUtils.join("\r\n", list).getBytes("SJIS");
            try {
                out.write(byteArray);
            } finally {
                // The stream is closed even when the write throws; the exception then goes on to
                // the outer catch.
                out.close();
            }

            // JavaScript is told only after a successful write; when an exception is caught it is
            // just logged and no script is run.
            String script = String.format("eclear.onCompleteOutputBodyDataToCSV(\"%s\")", csvFile.getAbsolutePath());
            JavaScriptInterface.instance.execScript(script);

        } catch (FileNotFoundException e) {
            ZzLog.d(e.getMessage());
        } catch (IOException e) {
            ZzLog.d(e.getMessage());
        }
    }

    protected File createCsvFile(){
        // Create directory
        File dir = new File(App.getInstance().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + "/csv/");
        // Creates the csv folder under the app's external Documents directory when it is missing;
        // files already in it are left alone.
        dir.mkdirs();

        // Format: ECLEAR_{{yyyyMMdd}}-{{HHmmss}}.csv
        String timestamp = DateUtil.getDateStringFromDate(new Date(), "yyyyMMdd-HHmmss");
        // The name carries the current time to the second, for example ECLEAR_20160403-123900.csv,
        // so exports made in different seconds do not overwrite each other.
        String fileName = "ECLEAR_" + timestamp + ".csv";

        return new File(dir, fileName);
    }
}
