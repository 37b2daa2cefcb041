/*
 * Schedules, cancels and shows local notifications through AlarmManager broadcasts. register puts
 * the message and ids into an Intent aimed back at this receiver and sets an alarm with a
 * PendingIntent keyed by id. cancel rebuilds a matching PendingIntent with the same id to remove
 * that alarm. When the alarm fires, onReceive reads the extras and posts a notification under
 * notifyId that opens MainActivity when tapped. Both static methods take their Context from
 * MainActivity.getInstance(), so it must return a live context before they are called.
 */
package jp.co.misarel.unity_plugins;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class NotificationUtils extends BroadcastReceiver {
    /**
     * AlarmManager matches a PendingIntent by request code and Intent (component, action, data)
     * and ignores extras. Passing the same id used in register is therefore what selects the
     * alarm, and alarms under other ids stay in place.
     */
    public static void cancel(int id) {
        Context context = MainActivity.getInstance();
        Intent notificationIntent = new Intent(context, NotificationUtils.class);
        notificationIntent.putExtra("id", id);

        // From Android 12, a PendingIntent must state FLAG_MUTABLE or FLAG_IMMUTABLE or creating
        // it throws. Older versions take FLAG_UPDATE_CURRENT alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // for Android 12.0
            PendingIntent contentIntent = PendingIntent.getBroadcast(
                    context, id, notificationIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(contentIntent);
            return;
        }

        PendingIntent contentIntent = PendingIntent.getBroadcast(
                context, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(contentIntent);
    }


    /**
     * Registering again with an id that is already pending reuses the same PendingIntent.
     * FLAG_UPDATE_CURRENT replaces its extras and set() replaces the earlier alarm, so one id
     * holds at most one pending alarm.
     */
    public static void register(String message, int delaySec, int id, int notifyId) {
        Context context = MainActivity.getInstance();

        Intent notificationIntent = new Intent(context, NotificationUtils.class);
        notificationIntent.putExtra("id", id);
        notificationIntent.putExtra("notifyId", notifyId);
        notificationIntent.putExtra("message", message);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // for Android 12.0
            PendingIntent contentIntent = PendingIntent.getBroadcast(
                    context, id, notificationIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The multiplication runs in long arithmetic, so large second counts don't overflow
            // int: 3000000 gives 3000000000 ms. RTC_WAKEUP reads the value as a wall-clock time
            // and wakes the device when it is reached.
            alarmManager.set(AlarmManager.RTC_WAKEUP, delaySec * 1000L, contentIntent);
            return;
        }

        PendingIntent contentIntent = PendingIntent.getBroadcast(
                context, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, delaySec * 1000L, contentIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String message = intent.getStringExtra("message");

        // Missing extras default to 0. notifyId, not id, becomes the notification id, so alarms
        // that share a notifyId replace each other's notification.
        int id = intent.getIntExtra("id", 0);
        int notifyId = intent.getIntExtra("notifyId", 0);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = null;

        int intentFlag = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // for Android 12.0
            intentFlag = PendingIntent.FLAG_MUTABLE;
        }

        // Every notification uses request code 0 and the same MainActivity Intent, so they all
        // share one PendingIntent that opens the app.
        PendingIntent contentIntent = PendingIntent.getActivity(
                context, 0, new Intent(context, MainActivity.class), intentFlag);

        Resources res = context.getResources();
        // Icons and title are looked up by name at runtime, so the app must ship the drawables
        // app_icon (large icon) and app_icon_d (status-bar small icon) and the string app_name.
        int mainiconID = res.getIdentifier("app_icon", "drawable", context.getPackageName());
        int subiconID = res.getIdentifier("app_icon_d", "drawable", context.getPackageName());
        int title = res.getIdentifier("app_name", "string", context.getPackageName());
        String appName = context.getString(title);

        // From Android 8.0 a notification needs a channel, and "Notification" is the same id that
        // FcmMessagingService uses. Older versions get NotificationCompat with DEFAULT_ALL for
        // sound, vibration and lights.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String ChannelId = "Notification";

            Notification.Builder builder = new Notification.Builder(context, ChannelId)
                    .setSmallIcon(subiconID)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), mainiconID))
                    .setContentTitle(appName)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setContentText(message);
            builder.setContentIntent(contentIntent);

            notification = builder.build();
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(subiconID)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), mainiconID))
                    .setContentTitle(appName)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setContentText(message)
                    .setDefaults(Notification.DEFAULT_ALL);
            builder.setContentIntent(contentIntent);

            notification = builder.build();
        }

        notificationManager.notify(notifyId, notification);

    }
}
