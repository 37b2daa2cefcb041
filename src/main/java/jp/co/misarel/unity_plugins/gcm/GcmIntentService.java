package jp.co.misarel.unity_plugins.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.InputStream;
import java.net.URL;

import jp.co.misarel.unity_plugins.MainActivity;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmReceiver} holds a partial wake lock for this service while the service
 * does its work. When the service is finished, it calls
 * {@code completeWakefulIntent()} to release the wake lock.
 */
public class GcmIntentService extends IntentService {
	public static final int NOTIFICATION_ID = 1;
    NotificationCompat.Builder builder;
    private NotificationManager mNotificationManager;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.

        String messageType = gcm.getMessageType(intent);

        // Only messages carrying extras are handled. An empty bundle falls straight through to
        // releasing the wake lock.
        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type. Since it is likely that
             * GCM will be extended in the future with new message types, just
             * ignore any message types you're not interested in, or that you
             * don't recognize.
             */

            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
                    .equals(messageType)) {

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                    .equals(messageType)) {

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                    .equals(messageType)) {
            	
            	// A "url" extra selects the picture layout, otherwise the big-text layout is used.
            	// Bundle.getString returns null for a missing "message" key, so the text may be
            	// null.
            	if(extras.containsKey("url")){
            		sendNotification(extras.getString("message"),extras.getString("url"));
            	}else{
            		 sendNotification(extras.getString("message"));
            	}
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmReceiver.completeWakefulIntent(intent);

    }  

    // テキスト通知
    private void sendNotification(String msg) {
        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), 0);
        
        Resources res = getResources();
        // Resources are looked up by name at runtime, so the host app must provide drawables
        // app_icon and app_icon_d and string app_name. getIdentifier returns 0 for a name it
        // cannot find.
        int icon = res.getIdentifier("app_icon", "drawable", getPackageName());
        int small_icon = res.getIdentifier("app_icon_d", "drawable", getPackageName());
        int title_id = res.getIdentifier("app_name", "string", getPackageName());
        String appName = getString(title_id);
        
        
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(small_icon)
                        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), icon))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                        .setContentTitle(appName)
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(true)
                        .setContentText(msg);

        mBuilder.setContentIntent(contentIntent);
        // Every notification uses the same id, so each new message replaces the one already shown
        // instead of stacking.
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
    
    // 画像通知
    private void sendNotification(String msg,String url) {
        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Tapping opens MainActivity, and setAutoCancel removes the notification after the tap.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
        	//実際にこの通知しかしてない場合以外は呼び出しActivityの見越しをする必要あり
        	new Intent(this, MainActivity.class), 0);
        
        Resources res = getResources();
        int icon = res.getIdentifier("app_icon", "drawable", getPackageName());
        int small_icon = res.getIdentifier("app_icon_d", "drawable", getPackageName());
        int title_id = res.getIdentifier("app_name", "string", getPackageName());
        String appName = getString(title_id);
        
        
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(small_icon)
                        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), icon))
                        .setContentTitle(appName)
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(true)
                        .setContentText(msg);

        Bitmap myBitmap = null;

        // This blocking download is allowed here because IntentService runs onHandleIntent on a
        // worker thread. Any failure to fetch or decode leaves myBitmap null, and the notification
        // is still posted.
        try{
            // 画像のURL
            URL imageUrl = new URL( url );

            // InputStreamを取得
            InputStream imageIs = imageUrl.openStream();

            // InputStreamから画像をデコード
            myBitmap = BitmapFactory.decodeStream( imageIs );
            imageIs.close();
        }catch(Exception e){
        	e.printStackTrace();
        }
        // Unlike the text-only overload, this one sets no big-text style, so only the picture and
        // the single content line are shown when expanded.
        NotificationCompat.BigPictureStyle bpSs = new NotificationCompat.BigPictureStyle();
        bpSs.bigPicture(myBitmap);
        mBuilder.setStyle(bpSs);

        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
}
