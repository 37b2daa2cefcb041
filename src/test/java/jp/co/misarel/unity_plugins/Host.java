/*
 * Test helpers that play the Android host and read back the Unity side. Providers are set up
 * first, MainActivity is launched from the launcher intent, and replies to the game are read from
 * the log tag "Unity". await and awaitJson poll through idleUntil, which drains the main looper
 * between checks so that callbacks posted from background threads get delivered. The message list
 * is read again on every pass because the log keeps growing during a test.
 */
package jp.co.misarel.unity_plugins;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.startup.InitializationProvider;

import com.google.firebase.provider.FirebaseInitProvider;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** Does the host's part that Robolectric leaves out, and reads what the game gets from UnityPlayer. */
public final class Host {
    /** Starts the manifest's content providers, as Android does before anything else. */
    public static void startProviders() {
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "jp.co.misarel.toto.firebaseinitprovider");
        Robolectric.setupContentProvider(InitializationProvider.class, "jp.co.misarel.toto.androidx-startup");
    }

    /** Launches MainActivity with the launcher's intent. */
    public static ActivityController<MainActivity> launch() {
        Context context = RuntimeEnvironment.getApplication();
        // setup() runs create, start, postCreate, resume and makes the activity visible, so the
        // returned controller holds a fully running activity.
        return Robolectric.buildActivity(MainActivity.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup();
    }

    /** The Unity messages so far, each as "gameObject.method message". */
    public static List<String> unityMessages() {
        // Only the message text is kept, in log order; the list is never cleared here, so it
        // collects every message of the test so far.
        return ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /** Runs the main looper, letting background work go on, until done holds. */
    public static void idleUntil(BooleanSupplier done, String what) throws InterruptedException {
        // The deadline is ten seconds of wall-clock time, and it is checked after the condition,
        // so a condition that holds on the last pass still returns normally.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Running every task queued on the main looper delivers work that background threads
            // posted there since the last pass.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no " + what + " in " + unityMessages());
            }
            // Sleeping 10 ms gives worker threads time to run instead of spinning on the looper.
            Thread.sleep(10);
        }
    }

    /** Runs the main looper until the count-th Unity message starting with prefix comes, and returns it. */
    public static String await(String prefix, int count) throws InterruptedException {
        idleUntil(() -> matching(prefix).size() >= count, prefix);
        // count is 1-based: await(prefix, 2) returns the second matching message, at index 1.
        return matching(prefix).get(count - 1);
    }

    /** As await, and parses the message's JSON. */
    public static JsonObject awaitJson(String prefix, int count) throws InterruptedException {
        // Messages have the form "prefix JSON", so skipping the prefix length plus one drops the
        // prefix and the space; for "Game.OnSavedGameSaved {...}" parsing starts at the opening
        // brace.
        return JsonParser.parseString(await(prefix, count).substring(prefix.length() + 1)).getAsJsonObject();
    }

    private static List<String> matching(String prefix) {
        // A plain startsWith test, so a prefix also matches a longer method name that begins with
        // it.
        return unityMessages().stream().filter(m -> m.startsWith(prefix)).collect(Collectors.toList());
    }
}
