/*
 * Robolectric tests of MainActivity's launch and lifecycle behaviour: the first launch (the named
 * Firebase app, the notification channel, the storage permission request), deep links taken from
 * intents, routing of activity results between a registered handler and sign-in, the orientation
 * worked out from display rotation and size, and the three outcomes of a storage permission
 * result. The deep-link parts are read through MainActivity's static getters, so they outlive any
 * activity instance and stay set until clearScheme is called.
 */
package jp.co.misarel.unity_plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.Display;
import android.view.Surface;

import com.google.firebase.FirebaseApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A null data string gives an intent with no data Uri, used to check that such an intent
     * leaves the stored link as it was.
     */
    private static Intent link(String data) {
        return new Intent(Intent.ACTION_VIEW, data == null ? null : Uri.parse(data))
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    private static String deepLink() {
        // Joins the three static parts with "|" so one assertion covers all of them; after
        // clearScheme each part is empty and the result is "||".
        return MainActivity.getScheme() + "|" + MainActivity.getHost() + "|" + MainActivity.getQuery();
    }

    @Test
    public void launchRegistersFirebaseOnceCreatesTheChannelAndAsksForStorage() {
        ActivityController<MainActivity> controller = Host.launch();
        // The first permission of the latest request made during launch must be write access to
        // external storage.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[0]);
        // recreate runs onCreate a second time; still finding exactly one app named
        // jp.co.misarel.toto afterwards shows the second registration is skipped.
        controller.recreate();
        Context context = RuntimeEnvironment.getApplication();
        long named = FirebaseApp.getApps(context).stream().filter(app -> app.getName().equals("jp.co.misarel.toto")).count();
        assertEquals(1, named);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel("Notification"));
    }

    @Test
    public void deepLinksComeFromTheDataOrTheExtrasAndLastUntilCleared() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, link("toto://open/x?id=7")).setup();
        assertEquals("toto|open|id=7", deepLink());

        // newIntent on a paused activity does not change the link yet; the link is taken on
        // resume, which is why it is checked before and after resume.
        controller.pause().newIntent(link("toto://shop/y?item=2").putExtra("scheme", "promo").putExtra("host", "banner"));
        assertEquals("toto|open|id=7", deepLink());
        controller.resume();
        // With scheme and host extras present they take the scheme and host places, and the query
        // place holds the whole data Uri string.
        assertEquals("promo|banner|toto://shop/y?item=2", deepLink());

        // An intent with no data and no extras leaves the previous link in place.
        controller.pause().newIntent(link(null)).resume();
        assertEquals("promo|banner|toto://shop/y?item=2", deepLink());

        MainActivity.clearScheme();
        assertEquals("||", deepLink());
    }

    @Test
    public void activityResultsGoToTheHandlerFirstThenToSignIn() throws Exception {
        MainActivity activity = Host.launch().get();
        activity.setGameObject("Game");
        activity.init();
        List<Integer> seen = new ArrayList<>();
        // A handler that returns normally takes the result, so nothing is sent to Unity and
        // sign-in is not started.
        MainActivity.registerOnActivityResultHackedEvent((requestCode, resultCode, data) -> seen.add(requestCode));
        activity.onActivityResult(9002, 5, null);
        assertEquals(List.of(9002), seen);
        assertTrue(Host.unityMessages().isEmpty());

        // A handler that throws counts as not handling the result, so the result goes on to Unity
        // as OnActivityResult JSON with the request and result codes.
        MainActivity.registerOnActivityResultHackedEvent((requestCode, resultCode, data) -> {
            throw new IllegalStateException("not for this handler");
        });
        activity.onActivityResult(9002, 5, null);
        assertEquals(List.of("Game.OnActivityResult {\"requestCode\":9002,\"resultCode\":5}"), Host.unityMessages());

        // Request 9002 with RESULT_OK resumes the sign-in, which ends in OnConnected.
        activity.onActivityResult(9002, Activity.RESULT_OK, null);
        Host.await("Game.OnConnected", 1);
    }

    @Test
    public void screenOrientationFollowsTheNaturalOrientation() {
        MainActivity activity = Host.launch().get();
        Display display = ShadowDisplay.getDefaultDisplay();
        // The first four rows describe a display whose natural shape is portrait (480x800 at
        // rotation 0), the last four one whose natural shape is landscape, so rotation 90 means
        // landscape in one case and portrait in the other.
        int[][] cases = {
                // rotation, width, height, orientation: portrait-natural, then landscape-natural
                {Surface.ROTATION_0, 480, 800, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT},
                {Surface.ROTATION_90, 800, 480, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE},
                {Surface.ROTATION_180, 480, 800, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT},
                {Surface.ROTATION_270, 800, 480, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE},
                {Surface.ROTATION_0, 800, 480, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE},
                {Surface.ROTATION_90, 480, 800, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT},
                {Surface.ROTATION_180, 800, 480, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE},
                {Surface.ROTATION_270, 480, 800, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT},
        };
        for (int[] c : cases) {
            shadowOf(display).setRotation(c[0]);
            shadowOf(display).setWidth(c[1]);
            shadowOf(display).setHeight(c[2]);
            // The failure message names the rotation and size, so a wrong row is easy to spot.
            assertEquals("rotation " + c[0] + " " + c[1] + "x" + c[2], c[3], activity.getScreenOrientation());
        }
    }

    @Test
    public void storagePermissionResultIsGrantedDeniedOrNeverAskedAgain() {
        MainActivity activity = Host.launch().get();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // A grant logs only the GRANTED line, with no follow-up action.
        activity.onRequestPermissionsResult(1, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        // If the rationale can still be shown, a denial logs DENYED followed by "[show error]";
        // once it cannot, which is the "never ask again" case, the denial leads to "[show app
        // settings guide]".
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(storage[0], true);
        activity.onRequestPermissionsResult(1, storage, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(storage[0], false);
        activity.onRequestPermissionsResult(1, storage, new int[]{PackageManager.PERMISSION_DENIED});
        // Only result lines and bracketed actions are kept, so other log lines under the same tag
        // do not disturb the comparison.
        List<String> log = ShadowLog.getLogsForTag(MainActivity.TAG).stream().map(item -> item.msg)
                .filter(msg -> msg.startsWith("onRequestPermissionsResult") || msg.startsWith("["))
                .collect(Collectors.toList());
        assertEquals(List.of("onRequestPermissionsResult:GRANTED", "onRequestPermissionsResult:DENYED", "[show error]",
                "onRequestPermissionsResult:DENYED", "[show app settings guide]"), log);
    }
}
