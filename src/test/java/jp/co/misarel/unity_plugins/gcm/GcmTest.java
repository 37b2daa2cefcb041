/*
 * Tests the GCM path from broadcast to notification and the registration calls of GcmPlugin.
 * deliver sends the broadcast to GcmReceiver, waits for the wakeful start of GcmIntentService,
 * checks that the wake lock is held, runs the service with the recorded intent, and waits for the
 * lock to be released, so every delivery checks the whole handoff. The PlayServicesPresent shadow
 * makes Play services report as available, for the one test that turns it on.
 */
package jp.co.misarel.unity_plugins.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import jp.co.misarel.unity_plugins.Host;

@RunWith(RobolectricTestRunner.class)
public class GcmTest {
    /** Google Play services standing in as present, for the test that sets it. */
    @Implements(GooglePlayServicesUtil.class)
    public static class PlayServicesPresent {
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context) {
            // 0 is ConnectionResult.SUCCESS, the value that means Play services are available.
            return 0;
        }
    }

    private static NotificationManager notifications() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    /**
     * Only starts aimed at GcmIntentService are kept from all the services the application has
     * started, in the order they were started.
     */
    private static List<Intent> serviceStarts() {
        ComponentName service = new ComponentName(RuntimeEnvironment.getApplication(), GcmIntentService.class);
        return shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream()
                .filter(intent -> service.equals(intent.getComponent())).collect(Collectors.toList());
    }

    /** Sends the GCM broadcast, and runs the service that GcmReceiver starts, as Android would. */
    private static void deliver(Intent extras) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Counting before the broadcast lets the new start be found at index before, even after
        // earlier deliveries in the same test.
        int before = serviceStarts().size();
        // The broadcast is sent explicitly to GcmReceiver and is dispatched through the main
        // looper, hence the idle loop that follows.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(app, GcmReceiver.class).putExtras(extras));
        Host.idleUntil(() -> serviceStarts().size() > before, "GcmIntentService");
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Robolectric only records service starts, so the service is built from the recorded
        // intent and given start id 1.
        Robolectric.buildService(GcmIntentService.class, serviceStarts().get(before)).create().startCommand(0, 1);
        // The lock is released when the service calls completeWakefulIntent, so this waits for the
        // service to finish its work.
        Host.idleUntil(() -> !ShadowPowerManager.getLatestWakeLock().isHeld(), "wake lock release");
    }

    @Test
    public void messagePostsTheTextNotification() throws Exception {
        deliver(new Intent().putExtra("message", "Campaign starts today"));
        Notification notification = shadowOf(notifications()).getNotification(GcmIntentService.NOTIFICATION_ID);
        assertEquals("toto", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Campaign starts today", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    }

    @Test
    public void urlPostsThePictureNotification() throws Exception {
        // An 8x4 PNG in a temp file, passed as a file URI, lets the picture load without a
        // network.
        File png = File.createTempFile("banner", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        deliver(new Intent().putExtra("message", "New stage").putExtra("url", png.toURI().toString()));
        Notification notification = shadowOf(notifications()).getNotification(GcmIntentService.NOTIFICATION_ID);
        Bitmap picture = notification.extras.getParcelable(Notification.EXTRA_PICTURE, Bitmap.class);
        // A width of 8 shows the loaded picture is the one attached; with a url the text is in
        // EXTRA_TEXT rather than EXTRA_BIG_TEXT.
        assertEquals(8, picture.getWidth());
        assertEquals("New stage", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void errorsAndDeletionsPostNothing() throws Exception {
        // The send_error and deleted_messages types still go through the wake lock handoff but
        // post nothing.
        deliver(new Intent().putExtra("message_type", "send_error"));
        deliver(new Intent().putExtra("message_type", "deleted_messages"));
        // An intent with an empty Bundle is handled too; waiting for the service to stop itself
        // makes sure it has finished before checking that no notification exists.
        GcmIntentService service = Robolectric.buildService(GcmIntentService.class, new Intent().putExtras(new Bundle()))
                .create().startCommand(0, 1).get();
        Host.idleUntil(() -> shadowOf(service).isStoppedBySelf(), "GcmIntentService done");
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void withoutPlayServicesTheErrorDialogShows() throws Exception {
        Host.launch();
        GcmPlugin.getInstance().setGameObject("Game");
        // Unity calls in from its own thread.
        assertFalse(Executors.newSingleThreadExecutor().submit(GcmPlugin.getInstance()::getRegistrationId).get());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    @Config(shadows = PlayServicesPresent.class)
    public void withPlayServicesTheIdOrTheErrorComes() throws Exception {
        Host.launch();
        GcmPlugin.getInstance().setGameObject("Game");
        // With Play services present the call returns true and OnRegistered carries resultCode -1,
        // Activity.RESULT_OK, and a non-empty registration id.
        assertTrue(GcmPlugin.getInstance().getRegistrationId());
        JsonObject registered = Host.awaitJson("Game.OnRegistered", 1);
        assertEquals(-1, registered.get("resultCode").getAsInt());
        assertFalse(registered.get("registrationId").getAsString().isEmpty());

        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // With no active network, registration fails with SERVICE_NOT_AVAILABLE, reported through
        // OnError.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertTrue(GcmPlugin.getInstance().getRegistrationId());
        JsonObject error = Host.awaitJson("Game.OnError", 1);
        assertEquals("SERVICE_NOT_AVAILABLE", error.get("error").getAsString());
    }
}
