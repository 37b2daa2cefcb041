package jp.co.misarel.unity_plugins;

import android.app.Activity;
import android.content.IntentSender;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.unity3d.player.UnityPlayer;

/*
 * ユーティリティクラス
 */
public class BaseGameUtils {
	/*
	 * 接続エラーを解決しようとする。
	 */
	public static boolean resolveConnectionFailure(Activity activity,
			GoogleApiClient client, ConnectionResult result, int requestCode, String gameObject) {
		// Returns true only when a resolution activity was started; callers keep this as their
		// "resolving" flag until the result comes back under requestCode.
		if (result.hasResolution()) {
			try {
				result.startResolutionForResult(activity, requestCode);
				return true;
			} catch (IntentSender.SendIntentException e) {
				// The intent was canceled before it was sent.  Return to the default
				// state and attempt to connect to get an updated ConnectionResult.
				client.connect();
				return false;
			}
		} else {
			// Unresolvable failures go to Unity as JSON, e.g. {"errorCode":4}.
			UnityPlayer.UnitySendMessage(gameObject, "OnGpsConnectionFailed", "{" + "\"errorCode\":" + String.valueOf(result.getErrorCode()) + "}");
			// not resolvable... so report the error
			return false;
		}
	}

}
