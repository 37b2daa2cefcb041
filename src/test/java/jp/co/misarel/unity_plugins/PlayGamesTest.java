/*
 * Tests Play Games sign-in and saved games as the test environment's Games client provides them,
 * reading every outcome from the Unity messages. signedIn is the common start: connect fails
 * before init, succeeds after it, and OnConnected follows. The saved-game tests drive
 * GooglePlaySavedGamePlugin's update, load and delete and read the JSON replies with statusCode
 * and localData; conflict leaves Snapshot-0 with two commits that disagree.
 */
package jp.co.misarel.unity_plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest {
    private static MainActivity signedIn() throws InterruptedException {
        MainActivity activity = Host.launch().get();
        activity.setGameObject("Game");
        // connect returns false until init has run; setGameObject sets the Unity object that
        // replies are sent to.
        assertFalse(activity.connect());
        activity.init();
        assertTrue(activity.connect());
        Host.await("Game.OnConnected", 1);
        return activity;
    }

    /** Two devices open the slot; "server" is committed first, then "local" from the stale copy. */
    private static void conflict(String server, String local) throws Exception {
        // await() on a PendingResult is not allowed on the main thread, so the snapshot calls run
        // on a worker thread and the test blocks on get() until they finish.
        Executors.newSingleThreadExecutor().submit(() -> {
            // Both copies are opened before either commit, so committing "server" makes the first
            // copy stale, and committing it afterwards leaves a conflict.
            Snapshot first = Games.Snapshots.open(null, "Snapshot-0", true).await().getSnapshot();
            Snapshot second = Games.Snapshots.open(null, "Snapshot-0", true).await().getSnapshot();
            second.getSnapshotContents().writeBytes(server.getBytes());
            Games.Snapshots.commitAndClose(null, second, new SnapshotMetadataChange.Builder().build()).await();
            first.getSnapshotContents().writeBytes(local.getBytes());
            Games.Snapshots.commitAndClose(null, first, new SnapshotMetadataChange.Builder().build()).await();
            return null;
        }).get();
    }

    @Test
    public void connectReconnectAndUserSignInEachBringOnConnected() throws Exception {
        MainActivity activity = signedIn();
        // reconnect also returns true and brings a second OnConnected.
        assertTrue(activity.reconnect());
        Host.await("Game.OnConnected", 2);
        // Disconnecting first makes both beginUserInitiatedSignIn and onConnectionSuspended
        // connect again, and each adds one OnConnected, counted 3 and 4.
        activity.mGoogleApiClient.disconnect();
        activity.beginUserInitiatedSignIn();
        Host.await("Game.OnConnected", 3);
        activity.mGoogleApiClient.disconnect();
        activity.onConnectionSuspended(1);
        Host.await("Game.OnConnected", 4);
    }

    @Test
    public void failureWithResolutionStartsItOnceUntilTheResultComes() throws Exception {
        MainActivity activity = signedIn();
        PendingIntent resolution = PendingIntent.getActivity(activity, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
        // A failure that carries a resolution starts it with request code 9002; while that result
        // is pending, connect returns false.
        activity.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, resolution));
        assertEquals(9002, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        assertFalse(activity.connect());

        // A second failure during the pending resolution is not reported to Unity.
        activity.onConnectionFailed(new ConnectionResult(ConnectionResult.NETWORK_ERROR));
        assertTrue(Host.unityMessages().stream().noneMatch(m -> m.contains("OnGpsConnectionFailed")));

        // The 9002 result, even cancelled (resultCode 0), is forwarded to Unity and ends the
        // pending state, so connect works again.
        activity.onActivityResult(9002, Activity.RESULT_CANCELED, null);
        assertTrue(Host.unityMessages().contains("Game.OnActivityResult {\"requestCode\":9002,\"resultCode\":0}"));
        assertTrue(activity.connect());
    }

    @Test
    public void failureWithoutResolutionReportsTheErrorCode() throws Exception {
        MainActivity activity = signedIn();
        activity.onConnectionFailed(new ConnectionResult(ConnectionResult.NETWORK_ERROR));
        // Without a resolution the failure's error code goes to Unity as JSON; NETWORK_ERROR is 7.
        assertTrue(Host.unityMessages().contains("Game.OnGpsConnectionFailed {\"errorCode\":7}"));
    }

    @Test
    public void saveLoadAndDelete() throws Exception {
        signedIn();
        GooglePlaySavedGamePlugin plugin = GooglePlaySavedGamePlugin.getInstance();
        plugin.init();
        // The data has escaped quotes, to check that it comes back unchanged as a string value and
        // is not parsed as nested JSON.
        String data = "{\"coins\":5,\"name\":\"a \\\"b\\\"\"}";
        plugin.update(data, 3, true);
        assertEquals(data, Host.awaitJson("Game.OnSavedGameSaved", 1).get("localData").getAsString());
        // The cover image is made from the app icon; with the app's own icon it is 48x48.
        assertTrue(ShadowLog.getLogsForTag("Snapshots").get(0).msg.endsWith("cover 48x48"));

        plugin.load(3, true);
        JsonObject loaded = Host.awaitJson("Game.OnSavedGameLoaded", 1);
        assertEquals(0, loaded.get("statusCode").getAsInt());
        assertEquals(data, loaded.get("localData").getAsString());
        // Loading logs "discard Snapshot-0": the snapshot opened for reading is discarded, not
        // committed.
        assertTrue(ShadowLog.getLogsForTag("Snapshots").stream().anyMatch(log -> log.msg.equals("discard Snapshot-0")));

        plugin.delete(3);
        assertEquals(0, Host.awaitJson("Game.OnSavedGameDeleted", 1).get("statusCode").getAsInt());
        plugin.load(3, true);
        JsonObject missing = Host.awaitJson("Game.OnSavedGameLoaded", 2);
        // Once deleted, a load reports 4000 with a null localData, and a second delete still
        // reports 0.
        assertEquals(4000, missing.get("statusCode").getAsInt());
        assertTrue(missing.get("localData").isJsonNull());
        plugin.delete(3);
        assertEquals(0, Host.awaitJson("Game.OnSavedGameDeleted", 2).get("statusCode").getAsInt());
    }

    @Test
    public void adaptiveAppIconGivesTheCoverImage() throws Exception {
        signedIn();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(pkg)
                .applicationInfo.icon = android.R.drawable.sym_def_app_icon;
        GooglePlaySavedGamePlugin.getInstance().update("x", 3, true);
        assertEquals(0, Host.awaitJson("Game.OnSavedGameSaved", 1).get("statusCode").getAsInt());
        assertTrue(ShadowLog.getLogsForTag("Snapshots").get(0).msg.endsWith("cover 108x108"));
    }

    @Test
    public void conflictsAreResolvedWithTheChosenSideWhileRetriesLast() throws Exception {
        signedIn();
        GooglePlaySavedGamePlugin plugin = GooglePlaySavedGamePlugin.getInstance();
        conflict("server", "local");
        // Loading with true resolves the conflict with the server copy; loading with false, as
        // next, takes the local copy.
        plugin.load(3, true);
        assertEquals("server", Host.awaitJson("Game.OnSavedGameLoaded", 1).get("localData").getAsString());

        conflict("server", "local");
        plugin.load(3, false);
        assertEquals("local", Host.awaitJson("Game.OnSavedGameLoaded", 2).get("localData").getAsString());

        conflict("server", "local");
        // With 1 as the numeric argument instead of 3, the update gives up on the conflict with
        // 4004 and a null localData; delete with 1 also returns 4004.
        plugin.update("new", 1, true);
        JsonObject gaveUp = Host.awaitJson("Game.OnSavedGameSaved", 1);
        assertEquals(4004, gaveUp.get("statusCode").getAsInt());
        assertTrue(gaveUp.get("localData").isJsonNull());
        plugin.delete(1);
        assertEquals(4004, Host.awaitJson("Game.OnSavedGameDeleted", 1).get("statusCode").getAsInt());
    }
}
