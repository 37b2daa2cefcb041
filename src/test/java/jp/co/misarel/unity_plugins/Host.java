package jp.co.misarel.unity_plugins;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.startup.InitializationProvider;

import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

/** Does the host's part that Robolectric leaves out, and reads what the game gets from UnityPlayer. */
final class Host {
    /** Starts the manifest's content providers, as Android does before anything else. */
    static void startProviders() {
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "jp.co.misarel.toto.firebaseinitprovider");
        Robolectric.setupContentProvider(InitializationProvider.class, "jp.co.misarel.toto.androidx-startup");
    }

    /** Launches MainActivity with the launcher's intent. */
    static ActivityController<MainActivity> launch() {
        Context context = RuntimeEnvironment.getApplication();
        return Robolectric.buildActivity(MainActivity.class,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup();
    }

    /** The Unity messages so far, each as "gameObject.method message". */
    static List<String> unityMessages() {
        return ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /** Runs the main looper until the count-th message starting with prefix comes, and returns it. */
    static String await(String prefix, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            List<String> matching = unityMessages().stream().filter(m -> m.startsWith(prefix)).collect(Collectors.toList());
            if (matching.size() >= count) {
                return matching.get(count - 1);
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no " + prefix + " in " + unityMessages());
            }
            Thread.sleep(10);
        }
    }
}
