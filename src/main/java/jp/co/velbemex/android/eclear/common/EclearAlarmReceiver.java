/*
 * Posts a local notification when an alarm broadcast arrives, then schedules the next alarm. The
 * notification type carried in the intent picks the title, the body and an id that serves as both
 * the notification id and the tap PendingIntent's request code. An unknown type stops everything,
 * including the rescheduling. On Android O and later the notification is tied to the app's
 * channel, which is created first. The hour, minute, mode and type read from the intent go back to
 * EclearLocalNotification.registerAlarm, so the alarm keeps repeating at the same time.
 */
package jp.co.velbemex.android.eclear.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import jp.co.velbemex.android.eclear.R;
import jp.co.velbemex.android.eclear.screen.MainActivity;

/**
 * アラーム受信（ローカル通知）処理
 */
public class EclearAlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
        // Each value falls back to -1 when its key is absent from the intent.
        int modeValue = intent.getExtras().getInt(EclearLocalNotification.IntentExtraKeyMode, -1);
        int typeValue = intent.getIntExtra(EclearLocalNotification.IntentExtraKeyType, -1);
        int hour = intent.getIntExtra(EclearLocalNotification.IntentExtraKeyHour, -1);
        int minute = intent.getIntExtra(EclearLocalNotification.IntentExtraKeyMinute, -1);
        EclearLocalNotification.Mode mode = new EclearLocalNotification.Mode(modeValue);
        EclearLocalNotification.Type type = new EclearLocalNotification.Type(typeValue);

        // どの種類のローカル通知で、PendingIntentのリクエストコードが何か
        String title = null;
        String body = null;
        // Kept per type, so each kind of reminder replaces only its own earlier notification and
        // owns its own tap PendingIntent.
        int requestCode = -1;
        if (type.isEqual(EclearLocalNotification.Type.none)) {
        	title = context.getString(R.string.alarm_notification_title_none);
        	body = context.getString(R.string.alarm_notification_body_none);
        	requestCode = EclearLocalNotification.NotificationIdForNone;
        }
        else if (type.isEqual(EclearLocalNotification.Type.weight)) {
        	title = context.getString(R.string.alarm_notification_title_weight);
        	body = context.getString(R.string.alarm_notification_body_weight);
        	requestCode = EclearLocalNotification.NotificationIdForWeight;
        }
        else if (type.isEqual(EclearLocalNotification.Type.exercise)) {
        	title = context.getString(R.string.alarm_notification_title_exercise);
        	body = context.getString(R.string.alarm_notification_body_exercise);
        	requestCode = EclearLocalNotification.NotificationIdForExercise;
        }
        else { return;}

        // タップ時のアクション生成
        Intent tapIntent = new Intent(context, MainActivity.class);
        // The opened activity receives the same type value, which tells it which reminder was
        // tapped.
        tapIntent.putExtra(EclearLocalNotification.IntentExtraKeyType, typeValue);
        // FLAG_UPDATE_CURRENT makes a later alarm of the same type overwrite the extras of the
        // existing PendingIntent instead of keeping the old ones.
        PendingIntent contentIntent = PendingIntent.getActivity(
        		context, requestCode, tapIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(context);
        builder.setContentTitle(context.getString(R.string.app_name))
        .setContentTitle(title)
        .setContentText(body)
        .setSmallIcon(R.mipmap.icon_notification)
        .setContentIntent(contentIntent)
        .setAutoCancel(true);

        // チャンネル作成
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        	// Runs on every alarm and must come before setChannelId, because on O and later a
        	// notification whose channel does not exist is not shown.
        	createNotificationChannel(context);
        	builder.setChannelId(channelId);
        }

        Notification notification = builder.build();
        // Vibration and sound are added through the defaults bit mask after build, on top of
        // whatever the builder set.
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        notification.defaults |= Notification.DEFAULT_SOUND;
        notifManager.notify(requestCode, notification);

        // 次のアラームを登録する
        String time = String.format("%02d:%02d", hour, minute);
        EclearLocalNotification.registerAlarm(new EclearLocalNotification.Param(false, false, "", time, mode, type));
	}

    /*
     *  Androidオレオ以降での通知チャンネル
     */
    private static final String channelId = "ECLEAR-channel";
    private static final String channelDisplayName = "ECLEAR";
    /**
     * Public and static, so it can be called without a receiver instance. The channel has default
     * importance, keeps its content private on the lock screen and enables vibration.
     */
    public static void createNotificationChannel(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(channelId, channelDisplayName, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        channel.enableVibration(true);
        notificationManager.createNotificationChannel(channel);
    }
}
