/*
 * Tests FcmMessagingService. A data message with a "message" key is shown as a notification
 * through a WorkManager worker, a message without it schedules no work, and a token request
 * without Play services answers the Unity callback with an empty token.
 */
package jp.co.misarel.unity_plugins.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.work.WorkManager;

import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.misarel.unity_plugins.Host;

@RunWith(RobolectricTestRunner.class)
public class FcmTest {
    /**
     * Builds the broadcast that FCM delivers, carrying a single data key.
     */
    private static Intent push(String key, String value) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra(key, value);
    }

    @Test
    public void dataMessageShowsTheNotificationThroughWorkManager() throws Exception {
        Host.startProviders();
        Context context = RuntimeEnvironment.getApplication();
        FcmMessagingService service = Robolectric.buildService(FcmMessagingService.class).create().get();

        // Without a "message" key nothing is enqueued under NotificationWorker's tag.
        service.handleIntent(push("title", "no message here"));
        assertTrue(WorkManager.getInstance(context).getWorkInfosByTag(NotificationWorker.class.getName()).get().isEmpty());

        service.handleIntent(push("message", "A new event has started"));
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // The worker runs off the main thread, so the test waits until notification id 1 has been
        // posted.
        Host.idleUntil(() -> shadowOf(manager).getNotification(1) != null, "notification 1");
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals("Notification", notification.getChannelId());
        assertEquals("toto", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A new event has started", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // Exactly one notification is posted for the message.
        assertEquals(1, shadowOf(manager).size());
    }

    @Test
    public void tokenIsEmptyWithoutPlayServices() throws Exception {
        // Only Firebase: WorkManager keeps the first application it is started with for the whole JVM.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "jp.co.misarel.toto.firebaseinitprovider");
        FcmMessagingService.getRegistrationId("Game", "OnToken");
        // The reply is the object and method followed by a space and an empty token.
        assertEquals("Game.OnToken ", Host.await("Game.OnToken", 1));
    }
}
