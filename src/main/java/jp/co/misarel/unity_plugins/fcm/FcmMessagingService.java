/*
 * Bridges Firebase Cloud Messaging to the app. Incoming data messages that carry a "message" entry
 * are handed to WorkManager, which runs NotificationWorker to post them, and getRegistrationId
 * reports the device token back to a Unity GameObject.
 */
package jp.co.misarel.unity_plugins.fcm;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

public class FcmMessagingService extends FirebaseMessagingService {
  private final static String NotificationChannelId = "Notification";

  /**
   * データの "message" をローカル通知として登録する。
   *
   * @param remoteMessage 受信したメッセージ
   */
  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    Map<String, String> data = remoteMessage != null ? remoteMessage.getData() : null;
    // A null message, an empty data map or data without "message" all leave message null, so such
    // pushes are dropped.
    String message = data != null && 0 < data.size() ? data.get("message") : null;

    if (message == null) {
      return;
    }

    // With the fixed id 1, each new push replaces the previous push notification instead of
    // stacking.
    enqueueNotificationRequest(1, message);
  }

  private void enqueueNotificationRequest(int id, String message) {
    // The input is packed through NotificationWorkerParameters.toData so NotificationWorker can
    // read it back under the same keys.
    Data inputData = new NotificationWorkerParameters(id, NotificationChannelId, message)
            .toData();
    OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(NotificationWorker.class);
    builder.setInputData(inputData);
    OneTimeWorkRequest request = builder.build();
    WorkManager.getInstance(getApplicationContext()).enqueue(request);
  }

  /**
   * Destinationを取得する。
   *
   * @param gameObjectName Unity側のGameObject名
   * @param onCompleteMethodName Destination取得後に呼び出すメソッド名（gameObjectNameから呼び出し）
   * */
  public static void getRegistrationId(final String gameObjectName,
           final String onCompleteMethodName) {
    OnCompleteListener<String> completeListener = new OnCompleteListener<String>() {
      @Override
      public void onComplete(Task<String> task) {
        // A failed token fetch still calls back into Unity, with an empty string, so the Unity
        // side gets an answer either way.
        String destination = task.isSuccessful() ? task.getResult() : "";
        UnityPlayer.UnitySendMessage(gameObjectName, onCompleteMethodName, destination);
      }
    };
    FirebaseMessaging.getInstance().getToken().addOnCompleteListener(completeListener);
  }
}
