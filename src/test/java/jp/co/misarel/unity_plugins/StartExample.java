/*
 * Walks through the plugin calls in the order a game makes them, waiting for each reply before the
 * next: providers, launch, sign-in, a save and then a load, a local notification one hour ahead,
 * and an FCM token request; at the end it prints every message the game received.
 */
package jp.co.misarel.unity_plugins;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.misarel.unity_plugins.fcm.FcmMessagingService;

/**
 * The start: Android's part (content providers, the launcher intent) and then the game's scripts,
 * printing each message the game gets. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void run() throws Exception {
        // Providers are started before the launch, matching Android, which creates them before any
        // activity.
        Host.startProviders();
        MainActivity activity = Host.launch().get();

        activity.setGameObject("GameManager");
        activity.init();
        // init has to come before connect, because connect returns false until init has run.
        activity.connect();
        Host.await("GameManager.OnConnected", 1);

        GooglePlaySavedGamePlugin savedGame = GooglePlaySavedGamePlugin.getInstance();
        savedGame.update("{\"stage\":3,\"name\":\"toto\"}", 3, true);
        Host.await("GameManager.OnSavedGameSaved", 1);
        savedGame.load(3, true);
        Host.await("GameManager.OnSavedGameLoaded", 1);

        // The time is in seconds since the epoch: now plus 3600 seconds, one hour ahead, cast to
        // int for register.
        NotificationUtils.register("Your stamina is full", (int) (System.currentTimeMillis() / 1000) + 3600, 1, 1);
        FcmMessagingService.getRegistrationId("GameManager", "OnFcmToken");
        Host.await("GameManager.OnFcmToken", 1);

        for (String message : Host.unityMessages()) {
            System.out.println("Unity <- " + message);
        }
    }
}
