/*
 * Checks NotificationUtils end to end: register sets an RTC_WAKEUP alarm at a time given in
 * seconds, cancel with the same first id removes it, and firing the alarm posts a notification
 * under the second id. That notification carries the app title, the given text, the app_icon_d
 * small icon, a large icon and a tap intent that opens MainActivity.
 */
package jp.co.misarel.unity_plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationUtilsTest {
    @Test
    public void theAlarmSetAtThatTimePostsTheNotificationAndCancelRemovesIt() throws Exception {
        // MainActivity is launched before the static NotificationUtils calls, as it is when the
        // game makes them.
        Host.launch();
        Context context = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        // Seconds since the epoch; the expected trigger is at * 1000L, and the long literal keeps
        // 1,900,000,000,000 ms from overflowing an int.
        int at = 1_900_000_000;
        NotificationUtils.register("Stamina is full", at, 3, 7);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(at * 1000L, alarm.getTriggerAtMs());

        // Cancelling with 3, the id the alarm was registered under, leaves no alarm scheduled.
        NotificationUtils.cancel(3);
        assertNull(alarms.peekNextScheduledAlarm());

        NotificationUtils.register("Stamina is full", at, 3, 7);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // The notification may be posted after the alarm fires rather than during it, so the
        // looper is idled until id 7 shows up.
        Host.idleUntil(() -> shadowOf(manager).getNotification(7) != null, "notification 7");
        Notification notification = shadowOf(manager).getNotification(7);
        assertEquals("toto", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Stamina is full", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(context.getResources().getIdentifier("app_icon_d", "drawable", context.getPackageName()),
                notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
