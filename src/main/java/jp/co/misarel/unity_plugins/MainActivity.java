/*
 * Serves as the Unity activity that owns the Google Play Games client, records deep-link data,
 * sets up Firebase and a notification channel, and asks for the storage permission at start. A
 * static instance, set in the constructor and cleared in onDestroy, lets the saved-game plugin and
 * Unity reach it. setGameObject also passes the target game object on to that plugin. Connection
 * failures go to BaseGameUtils, whose sign-in resolution returns through onActivityResult with
 * RC_SIGN_IN and reconnects on success. onActivityResult first offers every result to an optional
 * registered HackedEvent, which can consume it.
 */
package jp.co.misarel.unity_plugins;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class MainActivity extends UnityPlayerActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	private static MainActivity instance = null;
	/**
	 * Each construction replaces the static instance, and onDestroy sets it back to null, so
	 * getInstance returns null outside an activity's lifetime.
	 */
	public MainActivity(){ MainActivity.instance = this; }
	public static MainActivity getInstance(){return MainActivity.instance;}

	/**
	 * Filled by setScheme and read through the static getters. They stay null until a link
	 * arrives, and clearScheme resets them to empty strings rather than null.
	 */
	private static String scheme;
	private static String query;
	private static String host;

	public static String getScheme() { return scheme; }
	public static String getHost() { return host; }
	public static String getQuery() { return query; }
	public static void clearScheme() { scheme = ""; host=""; query=""; }

	/**
	 * Request code handed to BaseGameUtils when a sign-in resolution starts, and matched in
	 * onActivityResult.
	 */
	private static final int RC_SIGN_IN = 9002;
	public static final String TAG = "MainActivity";

	private String mGameObject;

	// GPC用クライアント
	public GoogleApiClient mGoogleApiClient;
	/**
	 * True while a sign-in resolution activity is open. It blocks connect and further resolutions,
	 * and is cleared when the RC_SIGN_IN result arrives.
	 */
	public boolean mIsResolving = false;
	private boolean mAutoStartSignIn = true;

	// アプリ起動時に起動される
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initFirebase();

		// Notification Channeledの作成
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// NotificationChannel exists only from API 26, so createChannel is called only inside
			// this check.
			createChannel(this);
		}

		// 何もしないバックグラウンドタスクを一度実行する
		new AsyncTask<String, String, String>() {
			@Override
			protected String doInBackground(String... data) {
				return null;
			}
		}.execute("dummy");

		// Reads deep-link data from the launching intent; onResume repeats this so later intents
		// are picked up.
		setScheme();

		requestPermission();
	}

	void initFirebase()
	{
		// Looks for an app already registered under this name, because initializing the same name
		// twice throws; this keeps a repeated onCreate, such as after recreation, from failing.
		boolean isInit = false;
		for(FirebaseApp app : FirebaseApp.getApps(this))
		{
			if(app.getName().equals("jp.co.misarel.toto")){
				isInit = true;
			}
		}
		if(!isInit){
			FirebaseApp.initializeApp(this,
					new FirebaseOptions.Builder()
						.setApplicationId("YOUR_FIREBASE_APPLICATION_ID")
						.setApiKey("YOUR_FIREBASE_API_KEY")
						.build(),
					"jp.co.misarel.toto");
		}
	}

	/**
	 * Callers must check for API 26 or later first, as onCreate does.
	 */
	public static void createChannel(Context context) {
		// NotificationManager
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Id
		String id = "Notification";
		// Name
		String name = "通知";
		// Description
		String description = "お知らせチャンネルです";
		// Importance
		int importance = NotificationManager.IMPORTANCE_DEFAULT;

		// Create Channel
		NotificationChannel channel = new NotificationChannel(id, name, importance);
		// Set Channel Description
		channel.setDescription(description);
		// Set the presence of a badge for notifications channel
		channel.setShowBadge(true);
		// Set Vibration Enable
		channel.enableVibration(true);
		// Notificationのランプを使用する
		channel.enableLights(true);
		// Notificationのランプを緑色にする
		channel.setLightColor(Color.GREEN);
		// Notificationのロック画面への通知方法を設定
		channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

		// NotificationManager 経由で通知登録
		notificationManager.createNotificationChannel(channel);
	}

	@Override
	protected void onResume() {
		super.onResume();

		setScheme();
	}

	@Override
	protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);

		// Replacing the stored intent makes the setScheme call in the following onResume read the
		// new link instead of the one that started the activity.
		setIntent(intent);
	}

	private void setScheme() {
		Intent intent = getIntent();
		// An explicit scheme extra takes priority, with host from the host extra and query set to
		// the whole data string. Otherwise the data URI supplies scheme, host and query part. If
		// there is neither, the previous values stay.
		String schemePath = intent.getStringExtra("scheme");
		if (schemePath != null) {
			scheme = schemePath;
			host = intent.getStringExtra("host");
			query = intent.getDataString();
			return;
		}
		Uri uri = getIntent().getData();
		if (uri == null) {
			return;
		}

		String uriScheme = uri.getScheme();
		if (uriScheme == null) {
			return;
		}
		scheme = uriScheme;
		host = uri.getHost();
		query = uri.getQuery();
	}


	@Override
	public void onDestroy(){
		super.onDestroy();
		// Dropping the static instance and the handler releases the destroyed activity;
		// registerOnActivityResultHackedEvent does nothing until a new instance exists.
		MainActivity.instance = null;
		mHackedEvent = null;
	}

	// requestCodeから受け取ったときのコールバック
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean is_hacked = false;
		try {
			// A registered handler sees every result first, and returning true consumes it, so
			// neither super nor the code below runs. Any exception it throws is swallowed and the
			// result is treated as not handled.
			if (mHackedEvent != null) {
				is_hacked = mHackedEvent.dispatch(requestCode, resultCode, data);
			}
		} catch (Exception e) {}

		if (is_hacked) {
			return;
		}

		super.onActivityResult(requestCode, resultCode, data);
		// AppDriver
		if (requestCode == APPDRIVER_REWARD_ACTIVITY_REQUEST_CODE) {
			// Results with this request code stop here, after super has seen them.
			return;
		}

		// GoogleGamePlayServiceのLogin関連の処理
		if (requestCode == RC_SIGN_IN) {
			Log.d(TAG, "onActivityResult: RC_SIGN_IN, resultCode = " + resultCode);
			// Clearing the flag before checking the outcome lets connect and later resolutions run
			// again whether sign-in succeeded or not.
			mIsResolving = false;
			if (resultCode == RESULT_OK) {
				Log.d(TAG, "onActivityResult: RC_SIGN_IN (OK)");
				if(null != this.mGoogleApiClient)this.mGoogleApiClient.connect();
			} else {
				Log.d(TAG, "onActivityResult: RC_SIGN_IN (Error)");
				// A cancelled or failed sign-in is reported to Unity as OnActivityResult, e.g.
				// {"requestCode":9002,"resultCode":0} when the user backs out.
				UnityPlayer.UnitySendMessage(MainActivity.getInstance().getGameObject(), "OnActivityResult",
						"{" + "\"requestCode\":" + String.valueOf(requestCode) + ","
								+ "\"resultCode\":" + String.valueOf(resultCode) + "}");
			}
		}
	}


	public static int APPDRIVER_REWARD_ACTIVITY_REQUEST_CODE = 8595;


	public interface HackedEvent
	{
		/**
		 * Return true when the result was consumed and the activity should do nothing more with
		 * it.
		 */
		boolean dispatch(int requestCode, int resultCode, Intent data);
	}

	protected HackedEvent mHackedEvent = null;

	public static void registerOnActivityResultHackedEvent(HackedEvent hackedEvent) {
		// Takes effect only while an activity instance exists, and replaces any earlier handler;
		// passing null removes it.
		if (MainActivity.instance != null) {
			MainActivity.instance.mHackedEvent = hackedEvent;
		}
	}

	public int getScreenOrientation() {
		// Infers the natural orientation from rotation and current size: taller than wide at 0 or
		// 180 degrees, or wider than tall at 90 or 270, means natural portrait. E.g. a phone at
		// ROTATION_90 reporting 1920x1080 is natural portrait and maps to LANDSCAPE, while a
		// tablet at ROTATION_90 reporting 800x1280 is natural landscape and maps to PORTRAIT.
		int rotation = getWindowManager().getDefaultDisplay().getRotation();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		int orientation;
		// if the device's natural orientation is portrait:
		if ((rotation == Surface.ROTATION_0
				|| rotation == Surface.ROTATION_180) && height > width ||
				(rotation == Surface.ROTATION_90
						|| rotation == Surface.ROTATION_270) && width > height) {
			switch (rotation) {
				case Surface.ROTATION_0:
					orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					break;
				case Surface.ROTATION_90:
					orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					break;
				case Surface.ROTATION_180:
					orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
					break;
				case Surface.ROTATION_270:
					orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
					break;
				default:
					orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					break;
			}
		}
		// if the device's natural orientation is landscape or if the device
		// is square:
		else {
			switch (rotation) {
				case Surface.ROTATION_0:
					orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					break;
				case Surface.ROTATION_90:
					orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					break;
				case Surface.ROTATION_180:
					orientation =
							ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
					break;
				case Surface.ROTATION_270:
					orientation =
							ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
					break;
				default:
					orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					break;
			}
		}

		return orientation;
	}


	// ##########################
	// GoogleGamePlayService用
	// ##########################
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.d(TAG, "onConnectionFailed");

		// While a resolution activity is open, further failures are ignored, so only one sign-in
		// screen is started at a time.
		if (mIsResolving) {
			Log.d(TAG, "onConnectionFailed: already resolving");
			return;
		}

		if (mAutoStartSignIn) {
			Log.d(TAG, "onConnectionFailed: begin resolution.");
			// True only when a resolution activity was started. Otherwise BaseGameUtils has
			// retried the connection or sent OnGpsConnectionFailed to Unity, and the flag stays
			// false.
			mIsResolving = BaseGameUtils.resolveConnectionFailure(this,
					mGoogleApiClient, connectionResult, RC_SIGN_IN, mGameObject);
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		Log.d(TAG, "onConnected");
		// Unity receives an empty JSON object on every successful connection, including
		// reconnects.
		UnityPlayer.UnitySendMessage(this.mGameObject, "OnConnected", "{}");
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Log.d(TAG, "onConnectionSuspended: " + cause);
		// Reconnects at once, whatever the suspension cause.
		this.mGoogleApiClient.connect();
	}

	public void beginUserInitiatedSignIn() {
		Log.d(TAG, "beginUserInitiatedSignIn");

		// Connects without checking mIsResolving or for a missing client, unlike connect.
		this.mGoogleApiClient.connect();
	}

	/*
	 * 通信先のゲームオブジェクト
	 */
	public void setGameObject(String _gameObject) {
		mGameObject = _gameObject;
		// Also pushes the name to the plugin singleton, so saved-game messages go to the same game
		// object.
		GooglePlaySavedGamePlugin.getInstance().setGameObject(mGameObject);
	}

	public String getGameObject() {
		return mGameObject;
	}

	// ##########################
	// RuntimePermission用
	// ##########################
	private int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION = 1;
	// 権限リクエスト
	private void requestPermission() {
		// When Android says a rationale is due, a dialog explains the need and the request is made
		// only after OK; otherwise the request is made at once. Either way the answer arrives in
		// onRequestPermissionsResult.
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			// このケースは説明が必要
			new AlertDialog.Builder(MainActivity.this)
					.setTitle("確認")
					.setMessage("広告のために追跡情報を書き込む権限が必要となります")
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ActivityCompat.requestPermissions(MainActivity.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION);
						}
					})
					.create()
					.show();
		} else {
			ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION);
		}
	}

	// コールバック
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION) {
			// Only one permission is requested, so exactly one grant entry is expected; an empty
			// array, as after an interrupted request, counts as denied.
			if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// ユーザーが権限を許可した
				Log.d(TAG, "onRequestPermissionsResult:GRANTED");
			} else {
				Log.d(TAG, "onRequestPermissionsResult:DENYED");
				//  ユーザーが権限を拒否した
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					// このケースは拒否された場合
					Log.d(TAG, "[show error]");
				} else {
					// このケースは「今後も表示しない」が選択された場合
					Log.d(TAG, "[show app settings guide]");
				}
			}
		} else {
			// Results for any other request code go to the base class.
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	// ##########################
	// GoogleGamePlayService用
	// ##########################
	// GPC用 クライアントの生成　アプリ側からの呼び出し
	public void init(){
		// GoogleApiClientオブジェクトを生成
		MainActivity.this.mGoogleApiClient = new GoogleApiClient.Builder(MainActivity.this)
		.addConnectionCallbacks(MainActivity.this)
		.addOnConnectionFailedListener(MainActivity.this)
		.addApi(Games.API)
		.addScope(Games.SCOPE_GAMES)
		.addScope(Drive.SCOPE_APPFOLDER)
		.build();
	}

	// GPC用 接続処理
	public boolean connect() {
		// Returns false without connecting when init has not built the client or a sign-in
		// resolution is open. true only means an attempt started; its outcome arrives in
		// onConnected or onConnectionFailed.
		if (this.mGoogleApiClient == null) return false;
		if (this.mIsResolving) return false;
		this.mGoogleApiClient.connect();
		return true;
	}

	// GPC用 再接続処理
	public boolean reconnect() {
		// Unlike connect, this does not hold back while a resolution is open.
		if (this.mGoogleApiClient == null) return false;
		this.mGoogleApiClient.reconnect();
		return true;
	}

}
