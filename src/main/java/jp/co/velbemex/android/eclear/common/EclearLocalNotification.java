/*
 * Keeps daily reminder settings and schedules matching system alarms for them. All settings live
 * in one JSON object stored under the "alarmSetting" key in the default SharedPreferences, mapping
 * each uuid to an object of time, mode and type strings. set() is the entry point: it checks for
 * duplicates, saves through save(), and then cancels or registers alarms through
 * createAlarmClockInfo(). That method turns a Param into a PendingIntent whose request code
 * depends only on type and time. Because of this, an alarm can be cancelled only by rebuilding it
 * from the same type and time it was registered with, so old settings are always read before they
 * are overwritten.
 */
package jp.co.velbemex.android.eclear.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class EclearLocalNotification {

    // Notification ID
    public static final int NotificationIdForNone = 20497;
    public static final int NotificationIdForWeight = 20498;
    public static final int NotificationIdForExercise = 20499;

    // Intent extra key
    public static final String IntentExtraKeyType = "type";
    /**
     * Keys of the int extras that createAlarmClockInfo puts on the broadcast: mode and type carry
     * rawValue, while hour and minute carry the values parsed from the time text.
     */
    public static final String IntentExtraKeyMode = "mode";
    public static final String IntentExtraKeyHour = "hour";
    public static final String IntentExtraKeyMinute = "minute";

    /**
     * Created lazily by getInstance() and shared by all static methods that need the instance
     * helpers.
     */
    private static EclearLocalNotification mInstance;

    /** Request Code. */
    public static final int RequestCodeForNone = 10000;
    /**
     * Base request code for each type; createAlarmClockInfo adds the minute of the day, so each
     * type/time pair gets its own PendingIntent.
     */
    public static final int RequestCodeForWeight = 20000;
    public static final int RequestCodeForExercise = 30000;

    /**
     * 通知種別を表す
     */
    public static class Type {
        /**
         * コンストラクタ
         * @param raw 種別を表す値
         */
        public Type(int raw) {
            this.rawValue = raw;
        }

        @Override
        public String toString() {
            // These strings are what save() stores and what isDuplicated() compares; any unknown
            // rawValue prints as "none".
            if (rawValue == none.rawValue) {
                return "none";
            } else if (rawValue == weight.rawValue) {
                return "weight";
            } else if (rawValue == exercise.rawValue) {
                return "exercise";
            } else {
                return "none";
            }
        }

        /** 種別を表す値 */
        public int   rawValue;
        /**
         * Fixed rawValues 1 to 3, which are also the values sent in the type extra.
         */
        public static final Type none     = new Type(1);
        public static final Type weight   = new Type(2);
        public static final Type exercise = new Type(3);

        /**
         * 種別の文字列から{@link Type}を生成する
         * @param raw 種別の文字列
         * @return {@link Type}
         */
        public static Type fromString(String raw) {
            // raw must be non-null. Each call returns a new instance, so compare results with
            // isEqual rather than ==. Unknown strings give null.
            if (raw.equals(none.toString())) {
                return new Type(none.rawValue);
            } else if (raw.equals(weight.toString())) {
                return new Type(weight.rawValue);
            } else if (raw.equals(exercise.toString())) {
                return new Type(exercise.rawValue);
            } else {
                return null;
            }
        }

        /**
         * 種別が等しい場合はtrue
         * @param type {@link Type}
         * @return 種別が等しい場合はtrue
         */
        public boolean isEqual(Type type) {
            // Compares by value because fromString never returns the shared constants.
            return this.rawValue == type.rawValue;
        }
    }

    /**
     * 通知の設定を保持するクラス
     */
    public static class Param {
        /**
         * edit and remove choose the branch taken in set(); when both are false, a new setting is
         * added.
         */
        public boolean edit = false;
        public boolean remove = false;
        /**
         * Key of this setting in the stored JSON; an empty value makes set() assign a random UUID
         * when adding.
         */
        public String uuid = "";
        /**
         * Expected to hold two-digit "HH:mm" text, which is also compared verbatim in
         * isDuplicated().
         */
        public String time = "";
        public Mode mode = Mode.sound;
        public Type type = Type.none;

        /**
         * コンストラクタ
         * @param edit 編集時はtrue
         * @param remove 削除時はtrue
         * @param uuid uuid
         * @param time 時間
         * @param mode モード
         * @param type 種別
         */
        public Param(boolean edit, boolean remove, String uuid, String time, Mode mode, Type type) {
            this.edit = edit;
            this.remove = remove;
            this.uuid = uuid;
            this.time = time;
            this.mode = mode;
            this.type = type;
        }

        /**
         * 設定された時間から時を取得する。
         * @return 時
         */
        public int getHour() {
            int hour = -1;
            // Takes the first two-digit pair before a colon, e.g. "07:30" gives 7, while "7:30"
            // has no match and gives -1.
            Pattern pattern = Pattern.compile("([\\d]{2}):([\\d]{2})");
            Matcher matcher = pattern.matcher(this.time);
            if (matcher.find()) {
                hour = Integer.valueOf(matcher.group(1));
            }
            return hour;
        }

        /**
         * 設定された時間から分を取得する。
         * @return 分
         */
        public int getMinute() {
            int minute = -1;
            Pattern pattern = Pattern.compile("([\\d]{2}):([\\d]{2})");
            Matcher matcher = pattern.matcher(this.time);
            if (matcher.find()) {
                // For "07:30", group 2 is "30", so this returns 30; without a match it stays -1.
                minute = Integer.valueOf(matcher.group(2));
            }
            return minute;
        }

    }

    public static EclearLocalNotification getInstance() {
        // Created on first use and reused afterwards; the class keeps no fields of its own, only
        // the shared preferences.
        if (mInstance == null) {
            mInstance = new EclearLocalNotification();
        }
        return mInstance;
    }

    /**
     * 通知を鳴らすモードを表す。
     */
    public static class Mode {
        /**
         * コンストラクタ
         * @param raw モードを表す値
         */
        public Mode(int raw) {
            this.rawValue = raw;
        }

        @Override
        public String toString() {
            // Unknown rawValues print as "sound", the same as the default mode of Param.
            if (rawValue == sound.rawValue) {
                return "sound";
            } else if (rawValue == vibration.rawValue) {
                return "vibration";
            } else if (rawValue == soundAndVibration.rawValue) {
                return "soundAndVibration";
            } else {
                return "sound";
            }
        }

        /** モードを表す値 */
        public int rawValue;
        public static final Mode sound              = new Mode(1);
        public static final Mode vibration          = new Mode(2);
        public static final Mode soundAndVibration  = new Mode(3);

        /**
         * モードの文字列から{@link Mode}を生成する。
         * @param raw モードの文字列
         * @return {@link Mode}
         */
        public static Mode fromString(String raw) {
            // raw must be non-null; unknown strings give null, and each call returns a new
            // instance.
            if (raw.equals(EclearLocalNotification.Mode.sound.toString())) {
                return new EclearLocalNotification.Mode(EclearLocalNotification.Mode.sound.rawValue);
            } else if (raw.equals(EclearLocalNotification.Mode.vibration.toString())) {
                return new EclearLocalNotification.Mode(EclearLocalNotification.Mode.vibration.rawValue);
            } else if (raw.equals(EclearLocalNotification.Mode.soundAndVibration.toString())) {
                return new EclearLocalNotification.Mode(EclearLocalNotification.Mode.soundAndVibration.rawValue);
            } else {
                return null;
            }
        }

        /**
         * モードが等しい場合はtrue
         * @param mode {@link Mode}
         * @return モードが等しい場合はtrue
         */
        public boolean isEqual(Mode mode) {
            // Value comparison, needed because fromString builds new instances.
            return this.rawValue == mode.rawValue;
        }
    }

    /**
     * 設定値登録・削除時コールバック
     */
    public interface Callback {
        /**
         * errorCode is 0 on success, -1 when saving or registering the alarm fails, and -2 when
         * the same type and time already exist.
         */
        public void complete(boolean result, int errorCode);
    }

    /**
     * 設定値の登録・更新を要求する。
     * @param param 設定値
     */
    public static void set(Param param, Callback cb) {
        if (param.remove) {
            // 削除
            EclearLocalNotification.Param removeParam = EclearLocalNotification.getInstance().getParamByUuid(param.uuid);
            if (EclearLocalNotification.getInstance().save(param) == false) {
                cb.complete(false, -1);
            } else {
                // The alarm is cancelled only after the setting is gone from storage.
                EclearLocalNotification.removeAlarm(removeParam);
                cb.complete(true, 0);
            }
        } else if (param.edit) {
            // 編集

            // 重複チェック
            if (EclearLocalNotification.getInstance().isDuplicated(param)) {
                cb.complete(false, -2);
                return;
            }

            // 保存
            EclearLocalNotification.Param editingParam = EclearLocalNotification.getInstance().getParamByUuid(param.uuid);
            if (EclearLocalNotification.getInstance().save(param) == false) {
                cb.complete(false, -1);
                return;
            }
            // アラームを一度削除してから登録
            EclearLocalNotification.removeAlarm(editingParam);
            if (EclearLocalNotification.registerAlarm(param) == false) {
                // アラームの登録に失敗
                param.remove = true;
                EclearLocalNotification.getInstance().save(param);
                cb.complete(false, -1);
            } else {
                // アラームの登録に成功
                cb.complete(true, 0);
            }
        } else {
            // 設定の追加を要求されている場合

            // 重複チェック
            if (EclearLocalNotification.getInstance().isDuplicated(param)) {
                cb.complete(false, -2);
                return;
            }

            // uuid が無い場合にはUUIDを割り振る。更新時はuuidに値が入っているため。
            if (TextUtils.isEmpty(param.uuid)) {
                param.uuid = UUID.randomUUID().toString();
            }
            // 保存
            if (EclearLocalNotification.getInstance().save(param) == false) {
                cb.complete(false, -1);
                return;
            }
            // アラームの登録
            if (EclearLocalNotification.registerAlarm(param) == false) {
                // アラームの登録に失敗したら保存した設定を戻す
                param.remove = true;
                EclearLocalNotification.getInstance().save(param);
                cb.complete(false, -1);
            } else {
                cb.complete(true, 0);
            }
        }
    }

    /**
     * 同じ種別・時間の設定値が既に登録されているかチェックする。
     * @param param 設定値
     * @return 重複している場合はtrue
     */
    protected boolean isDuplicated(Param param) {
        boolean duplicated = false;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
        String jsonStr = pref.getString(AppConsts.PrefKeyAlarmSetting, "");
        JSONObject json;
        try {
            // An empty or unparsable store throws here and counts as having no settings.
            json = new JSONObject(jsonStr);
        } catch (JSONException e) {
            // JSONの解析に失敗した場合は、未登録扱いにする。
            return false;
        }

        // update等の場合時間が同じはOKにするため
        // removeの場合 同じ時間のレコードは削除されるので、追加チェックする必要はない

        // すべてのアラーム設定をチェックする。
        Iterator<String> iter = json.keys();
        while (iter.hasNext()) {
            String uuid = iter.next();
            // When editing, the entry being edited is skipped so it does not match itself.
            if (param.edit && uuid.equals(param.uuid)) {
                // 編集時は自分自身はスキップする。
                continue;
            }
            JSONObject fetchJson = json.optJSONObject(uuid);
            if (fetchJson == null) {
                continue;
            }

            // 一致チェック
            String fetchType = fetchJson.optString("type", "");
            String fetchTime = fetchJson.optString("time", "");
             // A match needs the same type string and exactly the same time text, e.g. "weight" at
             // "07:30" twice.
             if (fetchType.equals(param.type.toString()) && fetchTime.equals(param.time)) {
                 duplicated = true;
                 break;
             }
        }

        return duplicated;
    }

    /**
     * 設定値を保存する。
     * @param param 設定値
     * @return 保存した場合はtrue
     */
    protected boolean save(Param param) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
        SharedPreferences.Editor editor = pref.edit();
        String jsonStr = pref.getString(AppConsts.PrefKeyAlarmSetting, "");
        JSONObject json;
        try {
            json = new JSONObject(jsonStr);
        } catch (JSONException e) {
            // An unparsable or empty store is replaced, so the result holds only this setting.
            json = new JSONObject();
        }

        JSONObject eventJson = json.optJSONObject(param.uuid);
        if (eventJson == null) {
            eventJson = new JSONObject();
        }
        try {
            if (param.remove) {
                // Removal drops the whole uuid entry; a uuid that is not stored leaves the JSON
                // unchanged.
                json.remove(param.uuid);
            } else {
                eventJson.put("time", param.time);
                eventJson.put("mode", param.mode.toString());
                eventJson.put("type", param.type.toString());
                // Reuses the existing object for this uuid, so any keys other than these three are
                // kept.
                json.put(param.uuid, eventJson);
            }

            editor.putString(AppConsts.PrefKeyAlarmSetting, json.toString());
            // The whole JSON object is rewritten; the result of commit() is not checked, so true
            // means only that the JSON was built.
            editor.commit();
            return true;
        } catch (JSONException e) {
        }
        return false;
    }

    /**
     * uuidから通知の設定値を取得する。
     * @param uuid uuid
     * @return 通知の設定値
     */
    protected Param getParamByUuid(String uuid) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
        String jsonStr = pref.getString(AppConsts.PrefKeyAlarmSetting, "");
        JSONObject json;
        try {
            // A missing or corrupt store gives null, the same as an unknown uuid.
            json = new JSONObject(jsonStr);
        } catch (JSONException e) {
            return null;
        }

        JSONObject fetchedEventJson = json.optJSONObject(uuid);
        if (fetchedEventJson == null) {
            return null;
        }

        String mode = fetchedEventJson.optString("mode", "");
        String type = fetchedEventJson.optString("type", "");
        String time = fetchedEventJson.optString("time", "");
        // Missing or unknown mode or type strings yield null fields, because fromString returns
        // null for them.
        return new Param(false, false, uuid, time, EclearLocalNotification.Mode.fromString(mode), EclearLocalNotification.Type.fromString(type));
    }

    /**
     * アラーム設定を生成する。
     * @param param 設定値
     * @return アラーム設定
     */
    protected static AlarmManager.AlarmClockInfo createAlarmClockInfo(Param param) {
        int hour = param.getHour();
        int minute = param.getMinute();
        // Time text without an "HH:mm" pair yields no alarm, which makes registerAlarm report
        // failure.
        if ((hour == -1) || (minute == -1)) {
            // 設定値が取得できない場合は何もしない。
            return null;
        }
        
        // 通知時間の設定
        Calendar calendar = Calendar.getInstance();
        // Keeps today's date and replaces only the time of day, at a whole minute.
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
         long dateTime = calendar.getTimeInMillis();

        // アラームの設定
        // 現在の時刻を過ぎていたら明日の時刻にする。
        if (dateTime < System.currentTimeMillis()) {
            // E.g. at 08:00, a 07:30 setting has already passed today, so one day is added and it
            // fires at 07:30 tomorrow.
            dateTime += 24 * 60 * 60 * 1000;
        }

        // アラームの識別子を作る。
        int requestCode = RequestCodeForNone;
        if (param.type.isEqual(Type.weight)) {
            requestCode = RequestCodeForWeight;
        } else if (param.type.isEqual(Type.exercise)) {
            requestCode = RequestCodeForExercise;
        }
        // E.g. weight at 07:30 gives 20000 + 450 = 20450; times up to 23:59 add at most 1439, so
        // the three ranges never overlap.
        requestCode += (hour * 60 + minute);

        // インテントの生成。
        Intent intent = new Intent(App.getInstance().getApplicationContext(), EclearAlarmReceiver.class);
        intent.putExtra(IntentExtraKeyMode, param.mode.rawValue);
        intent.putExtra(IntentExtraKeyType, param.type.rawValue);
        intent.putExtra(IntentExtraKeyHour, hour);
        intent.putExtra(IntentExtraKeyMinute, minute);
        // The same request code and target match an existing PendingIntent, and
        // FLAG_UPDATE_CURRENT replaces its extras instead of making a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(App.getInstance().getApplicationContext(),
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // The same PendingIntent is later read back through getShowIntent(), both for scheduling
        // and for cancelling.
        return new AlarmManager.AlarmClockInfo(dateTime, pendingIntent);
    }

    /**
     * アラームを削除する。
     */
    public static void removeAlarm(Param param) {
        // A uuid that is not stored has no alarm to cancel.
        if (param == null) {
            return;
        }
        AlarmManager.AlarmClockInfo alarmClockInfo = createAlarmClockInfo(param);
        if (alarmClockInfo == null) {
            return;
        }
        AlarmManager am = (AlarmManager)App.getInstance().getSystemService(Context.ALARM_SERVICE);
        // Cancelling works because the rebuilt PendingIntent matches the registered one by request
        // code and target; extras do not take part in the match.
        am.cancel(alarmClockInfo.getShowIntent());
    }

    /**
     * アラームを登録する。
     */
    public static boolean registerAlarm(Param param) {
        AlarmManager.AlarmClockInfo alarmClockInfo = createAlarmClockInfo(param);
        if (alarmClockInfo == null) {
            return false;
        }
        AlarmManager am = (AlarmManager)App.getInstance().getSystemService(Context.ALARM_SERVICE);
        // Schedules one exact alarm-clock trigger at dateTime; the same PendingIntent serves both
        // as the operation and as the show intent.
        am.setAlarmClock(alarmClockInfo, alarmClockInfo.getShowIntent());

        // 8.0以上の場合はノチフィケーションチャネルが存在するかチェック
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist only from API 26, so the channel is created there before
            // any alarm can post.
            EclearAlarmReceiver.createNotificationChannel(App.getInstance());
        }

        return true;
    }

    public static Set<Param> allAlarmParam() {
        // Param does not override equals or hashCode, so the set holds one entry per stored uuid
        // and does not merge equal values.
        Set<Param> result = new HashSet<Param>();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
        String jsonStr = pref.getString(AppConsts.PrefKeyAlarmSetting, "");
        try {
            JSONObject json = new JSONObject(jsonStr);

            Iterator<String> iter = json.keys();
            while (iter.hasNext()) {
                String uuid = iter.next();
                // Each key is looked up again through getParamByUuid, which parses the stored JSON
                // anew for every entry.
                Param param = EclearLocalNotification.getInstance().getParamByUuid(uuid);
                if (param != null) {
                    result.add(param);
                }
            }
        } catch (JSONException e) {
        }

        return result;
    }

    public static void registerAlarms(Set<Param> params) {
        for (Param param: params) {
            registerAlarm(param);
        }
    }

    public static void removeAlarms(Set<Param> params) {
        for (Param param: params) {
            removeAlarm(param);
        }
    }

    /**
     * アラームを再登録する。
     */
    public static void reRegisterAlarm() {
        // Cancels and then schedules every stored setting, which recomputes each next trigger time
        // from the current clock.
        Set<Param> allAlarmParam = allAlarmParam();
        removeAlarms(allAlarmParam);
        registerAlarms(allAlarmParam);
    }
}
