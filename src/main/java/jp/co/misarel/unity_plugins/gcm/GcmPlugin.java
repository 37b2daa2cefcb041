/*
 * Registers the device with Google Cloud Messaging for a Unity game and reports the outcome to a
 * named Unity object as a JSON string. setGameObject must be called before getRegistrationId,
 * because both callbacks are addressed to the stored object name. getRegistrationId first runs
 * checkPlayServices, and only if that passes does it start a background task that calls register
 * and then sends OnRegistered with the id or OnError with the exception message. The returned
 * boolean reflects only the availability check, since registration finishes later.
 */
package jp.co.misarel.unity_plugins.gcm;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;

public class GcmPlugin {
    /**
     * Created eagerly; the private constructor keeps this the only instance.
     */
    private static GcmPlugin instance = new GcmPlugin();
    private static final String TAG = "GcmPlugin";
    public  static final int RESULT_NG = 0;
    public  static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9100;

    private String SENDER_ID = "YOUR_GCM_SENDER_ID";
    private String mGameObject;


    private GcmPlugin() {
    }
    public static GcmPlugin getInstance() {
        return instance;
    }

    public void setGameObject(String GameObject) {
        mGameObject = GameObject;
    }

    /**
     * Returns true as soon as the task starts; false means Play Services was unavailable and no
     * callback will arrive.
     */
    public boolean getRegistrationId() {
        boolean result = true;
        if (checkPlayServices()) {
            new AsyncTask<String, String, String>() {
                @Override
                protected String doInBackground(String... params) {
                    String msg = "";
                    try {
                        // register blocks on network I/O, so it runs in doInBackground rather than
                        // on Unity's calling thread.
                        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(UnityPlayer.currentActivity);
                        String regid = gcm.register(SENDER_ID);
                        UnityPlayer.UnitySendMessage(mGameObject, "OnRegistered", "{\"requestCode\":" + String.valueOf(PLAY_SERVICES_RESOLUTION_REQUEST) + ",\"resultCode\":" + String.valueOf(Activity.RESULT_OK) + ",\"error\":null,\"registrationId\":\"" + regid + "\"}");

                    } catch (IOException ex) {
                        Gson gson = new Gson();
                        // Gson turns the message into a quoted JSON string, or into null when the
                        // message is null, so the payload stays parseable.
                        UnityPlayer.UnitySendMessage(mGameObject, "OnError", "{\"requestCode\":" + String.valueOf(PLAY_SERVICES_RESOLUTION_REQUEST) + ",\"resultCode\":" + String.valueOf(RESULT_NG) + ",\"error\":" + gson.toJson(ex.getMessage()) + ",\"registrationId\":null}");
                    }
                    // The empty string goes to a no-op onPostExecute; results reach Unity only
                    // through UnitySendMessage.
                    return msg;
                }

                @Override
                protected void onPostExecute(String msg) {
                }
            }.execute(null, null, null);

        }else{
            result = false;
        }
         return result;
    }
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(UnityPlayer.currentActivity);
        boolean result = false;
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                // A recoverable problem shows the Play Services dialog on the UI thread (Unity calls
                // from its own), but this call still returns false and nothing is registered.
                UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        GooglePlayServicesUtil.getErrorDialog(resultCode, UnityPlayer.currentActivity,
                                PLAY_SERVICES_RESOLUTION_REQUEST).show();
                    }
                });
            } else {
                // An unrecoverable error is only logged, and Unity receives no message.
                Log.d(TAG, "This device is not supported.");
            }
        }else{
            result = true;
        }
        return result;
    }
}
