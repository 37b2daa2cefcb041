/*
 * Sends each incoming GCM broadcast on to GcmIntentService in this app's own package, starting it
 * through WakefulBroadcastReceiver so a wake lock is held while the service works.
 */
package jp.co.misarel.unity_plugins.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

/**
 * Receives the GCM broadcast and hands it to {@code GcmIntentService}, holding a wake lock until the
 * service calls {@code completeWakefulIntent()}.
 */
public class GcmReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The component is built from the receiver's own package, so the broadcast intent, with
        // its extras, is retargeted to this app's service only.
        ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
        startWakefulService(context, intent.setComponent(comp));
    }
}
