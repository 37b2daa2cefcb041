/*
 * Posts one notification from WorkManager input. The constructor decodes the id, channel and
 * message via NotificationWorkerParameters, and doWork builds the notification, shows it under
 * that id, then reports success.
 */
package jp.co.misarel.unity_plugins.fcm;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import jp.co.misarel.unity_plugins.MainActivity;

public class NotificationWorker extends Worker {
    private final NotificationWorkerParameters notificationWorkerParameters;

    public NotificationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.notificationWorkerParameters = NotificationWorkerParameters.create(workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        int id = this.notificationWorkerParameters.id;
        Notification notification = this.buildNotification(
                this.notificationWorkerParameters.channelId, this.notificationWorkerParameters.message);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Posting with an id that is already shown replaces that notification.
        notificationManager.notify(id, notification);
        // Success is returned unconditionally, so WorkManager never retries this request.
        return Result.success();
    }

    private Notification buildNotification(String channelId, String message) {
        Context context = getApplicationContext();
        // FLAG_ONE_SHOT lets the tap intent fire once, and FLAG_IMMUTABLE meets the Android 12
        // rule that a PendingIntent state its mutability.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        String packageName = context.getPackageName();
        Resources resources = context.getResources();
        // Resources are resolved by name from the app's own package: the string app_name is the
        // title, the drawable app_icon the large icon and app_icon_d the small icon.
        int title = resources.getIdentifier("app_name", "string", packageName);
        String appName = context.getString(title);
        int mainiconID = resources.getIdentifier("app_icon", "drawable", packageName);
        int subiconID = resources.getIdentifier("app_icon_d", "drawable", packageName);
        long currentTimeMillis = System.currentTimeMillis();
        Notification notification;
        // Below Android 8.0 there are no channels, so NotificationCompat is used, DEFAULT_ALL adds
        // sound, vibration and lights, and channelId goes unused on this path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Bitmap bitmap = BitmapFactory.decodeResource(resources, mainiconID);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setContentTitle(appName);
            builder.setContentText(message);
            builder.setLargeIcon(bitmap);
            builder.setSmallIcon(subiconID);
            builder.setWhen(currentTimeMillis);
            builder.setAutoCancel(true);
            builder.setContentIntent(contentIntent);
            builder.setDefaults(Notification.DEFAULT_ALL);
            notification = builder.build();
        } else {
            Icon largeIcon = Icon.createWithResource(context, mainiconID);
            Icon smallIcon = Icon.createWithResource(context, subiconID);
            // BigTextStyle lets the expanded notification show the whole message, where the
            // content text alone is cut to one line.
            Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();
            bigTextStyle.bigText(message);
            // On Android 8.0 and later, channelId must name an existing channel or the system
            // drops the notification.
            Notification.Builder builder = new Notification.Builder(context, channelId);
            builder.setContentTitle(appName);
            builder.setContentText(message);
            builder.setStyle(bigTextStyle);
            builder.setLargeIcon(largeIcon);
            builder.setSmallIcon(smallIcon);
            builder.setWhen(currentTimeMillis);
            builder.setAutoCancel(true);
            builder.setContentIntent(contentIntent);
            notification = builder.build();
        }
        return notification;
    }
}
