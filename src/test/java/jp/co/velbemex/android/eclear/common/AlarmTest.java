/*
 * Tests reminders end to end. alarmSetting adds, refuses duplicates, edits and removes alarms, and
 * the stored map in the alarmSetting preference is keyed by uuid. A fired alarm posts a
 * notification and schedules the next day's alarm, and tapping the notification opens the screen
 * for its type. App.onCreate schedules the stored reminders again. ShadowAlarmManager stands in
 * for the system alarms: getNextScheduledAlarm removes the alarm it returns, while
 * peekNextScheduledAlarm only reads.
 */
package jp.co.velbemex.android.eclear.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.Calendar;

import jp.co.velbemex.android.eclear.Cloud;
import jp.co.velbemex.android.eclear.Page;
import jp.co.velbemex.android.eclear.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Reminders: alarmSetting add / edit / remove, the alarm receiver, the tap, the restart. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    @Rule
    public Cloud cloud = new Cloud();

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Created from the same application context that the app schedules its alarms on.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    /**
     * Returns today's time at hour:minute, or the same time tomorrow if it has passed. At 08:00,
     * next(7, 30) gives tomorrow's 07:30, one day (86400000 ms) after today's.
     */
    private static long next(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long t = c.getTimeInMillis();
        return t < System.currentTimeMillis() ? t + 86400000L : t;
    }

    /**
     * The JSON uses unquoted keys and single quotes, which JSONObject accepts.
     */
    private String setting(Page page, String json) throws Exception {
        Page.clearScripts();
        page.post("alarmSetting", new JSONObject(json));
        return Page.waitFor("eclear.onCompleteAlarmSetting");
    }

    private long nextTrigger() {
        // Peeking leaves the alarm scheduled, so later counts still include it.
        return alarms.peekNextScheduledAlarm().getAlarmClockInfo().getTriggerTime();
    }

    private String pref(String key) {
        return PreferenceManager.getDefaultSharedPreferences(app).getString(key, null);
    }

    @Test
    public void addRefuseEditRemove() throws Exception {
        Page page = Page.open();
        assertEquals("eclear.onCompleteAlarmSetting(true, 0)", setting(page, "{type: 2, time: '07:30'}"));
        assertEquals(next(7, 30), nextTrigger());

        // A second reminder of the same type and time is refused with -2, and no second alarm is
        // scheduled.
        assertEquals("eclear.onCompleteAlarmSetting(false, -2)", setting(page, "{type: 2, time: '07:30'}"));
        assertEquals(1, alarms.getScheduledAlarms().size());

        // The stored setting holds a single entry, so its only key is the uuid of the reminder
        // just added.
        String uuid = new JSONObject(pref("alarmSetting")).keys().next();
        assertEquals("eclear.onCompleteAlarmSetting(true, 0)", setting(page, "{edit: true, uuid: '" + uuid + "', type: 2, time: '08:00'}"));
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(next(8, 0), nextTrigger());

        assertEquals("eclear.onCompleteAlarmSetting(true, 0)", setting(page, "{remove: true, uuid: '" + uuid + "'}"));
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertEquals("{}", pref("alarmSetting"));
        // removed twice: nothing is left to cancel
        assertEquals("eclear.onCompleteAlarmSetting(true, 0)", setting(page, "{remove: true, uuid: '" + uuid + "'}"));
    }

    @Test
    public void alarmPostsNotificationSchedulesNextAndTapOpensItsScreen() throws Exception {
        Page page = Page.open();
        setting(page, "{type: 2, time: '07:30'}");
        // Taking the alarm off the shadow leaves none scheduled, so the alarm seen after it fires
        // must have been scheduled by the receiver.
        ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNull(alarms.peekNextScheduledAlarm());
        alarm.operation.send();
        // Runs the broadcast that send queued, which posts the notification and schedules the next
        // alarm.
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getNotification(EclearLocalNotification.NotificationIdForWeight);
        assertEquals(app.getString(R.string.alarm_notification_title_weight), shadowOf(notification).getContentTitle());
        assertEquals(next(7, 30), nextTrigger());

        // Opening an activity with the notification's saved intent acts as the tap, and it records
        // the weight screen as the last active one.
        Page.open(shadowOf(notification.contentIntent).getSavedIntent());
        assertEquals("WeightManagementTop", pref("lastActiveScreen"));
        assertEquals(2, Page.scripts().stream().filter(s -> s.startsWith("eclear.appVer")).count());

        Page.clearScripts();
        // A new intent to the running activity switches it to the exercise screen. After the
        // clear, exactly one appVer script is evaluated for it.
        page.controller.newIntent(new Intent().putExtra("type", EclearLocalNotification.Type.exercise.rawValue));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ExerciseTop", pref("lastActiveScreen"));
        assertEquals(1, Page.scripts().stream().filter(s -> s.startsWith("eclear.appVer")).count());
    }

    @Test
    public void storedRemindersAreScheduledAgainWhenTheAppStarts() throws Exception {
        Page page = Page.open();
        setting(page, "{type: 3, time: '21:15'}");
        // Removing the alarm stands for a restart, which leaves the stored reminder but no system
        // alarm.
        alarms.getNextScheduledAlarm(); // a restart leaves no system alarms
        assertNull(alarms.peekNextScheduledAlarm());

        ((App) app).onCreate();
        assertEquals(next(21, 15), nextTrigger());
    }
}
