/*
 * Bridges Unity to Google Play Games saved games through one snapshot slot, using the
 * GoogleApiClient stored on MainActivity. load, update and delete each start an AsyncTask whose
 * doInBackground blocks on await calls. It opens the slot, passes the result through
 * processSnapshotOpenResult to resolve conflicts, then reads, writes or deletes, and returns a
 * status code. onPostExecute turns that code into a JSON message sent with UnitySendMessage to the
 * game object set by setGameObject. init must build the client before any task runs, and the tasks
 * read the last open status from a field that processSnapshotOpenResult sets.
 */
package jp.co.misarel.unity_plugins;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.Calendar;

public class GooglePlaySavedGamePlugin {
	public static final String TAG = "GPSGPlugin";
	private MainActivity activity = null;
	private static final int APP_STATE_KEY = 0;
	/**
	 * Written by load on the worker thread and read in its onPostExecute; it keeps the bytes of
	 * the last successful read until the next one replaces them.
	 */
	private byte[] data = null;
	private String mGameObject;
	/**
	 * Set on every pass of processSnapshotOpenResult, so after conflict retries it holds the
	 * status of the last open or resolve. The tasks check that status instead of the original
	 * result, and all tasks on this singleton share it.
	 */
	private com.google.android.gms.common.api.Status snapshotOpenResultStatus;

	// singleton用
	private static GooglePlaySavedGamePlugin instance = new GooglePlaySavedGamePlugin();

	// コンストラクタ
	private GooglePlaySavedGamePlugin(){
		super();
		// The singleton is built during class initialization, so MainActivity must already be
		// constructed when this class is first used; every task reaches the API client through
		// this reference.
		activity = MainActivity.getInstance();
		GooglePlaySavedGamePlugin.instance = this;
	}

	// GPC用 クライアントの生成
	public void init(){
		// GoogleApiClientオブジェクトを生成
		activity.mGoogleApiClient = new GoogleApiClient.Builder(activity)
		.addConnectionCallbacks(activity)
		.addOnConnectionFailedListener(activity)
		.addApi(Games.API)
		.addScope(Games.SCOPE_GAMES)
		.addScope(Drive.SCOPE_APPFOLDER)
		.build();
	}

	/*
	 * 通信先のゲームオブジェクト
	 */
	public void setGameObject(String _gameObject) {
		mGameObject = _gameObject;
	}
	public String getGameObject() {
		return mGameObject;
	}

	// Activityからの呼び出しに利用
	public static GooglePlaySavedGamePlugin getInstance(){
		return GooglePlaySavedGamePlugin.instance;
	}

	/**
	 * Opens the single save slot without creating it, resolves conflicts for up to _maxRetryCount
	 * passes, reads the bytes and reports them as OnSavedGameLoaded. The blocking await calls are
	 * why the work runs in doInBackground.
	 */
	public void load(final int _maxRetryCount, final boolean _useServerSide) {
		final String snapshotName = makeSnapshotName(APP_STATE_KEY);
		(new AsyncTask<Void, Void, Integer>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected Integer doInBackground(Void... params) {
				// snapshotをオープン。
				Snapshots.OpenSnapshotResult result = Games.Snapshots.open(activity.mGoogleApiClient, snapshotName, false).await();

				// Snapshotを取り出して加工することで、飛ばなかった場合、衝突が解決されるのでそれ以降はデータの処理が出来る。
				Snapshot snapshot = processSnapshotOpenResult(result, 0, _maxRetryCount, _useServerSide);
				// A CONTENTS_UNAVAILABLE result still yields a snapshot but fails this check. A
				// conflict left unresolved after the retries leaves snapshot null. Both cases
				// return the status code before snapshot is touched.
				if (!snapshotOpenResultStatus.isSuccess()){
					Log.w(TAG, "Could not open Snapshot for update.");
					return snapshotOpenResultStatus.getStatusCode();
				}

				// データの伸展.
				try {
					// If readFully throws, the contents count as unavailable and no data is sent.
					data = snapshot.getSnapshotContents().readFully();
				} catch (IOException e) {
					e.printStackTrace();
					return GamesStatusCodes.STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE;
				} finally {
					// Loading changes nothing, so the opened snapshot is closed without a commit.
					Games.Snapshots.discardAndClose(activity.mGoogleApiClient, snapshot);
				}

				// 0 tells onPostExecute that the read succeeded.
				return 0;
			}

			@Override
			protected void onPostExecute(Integer success) {
				// Every branch sends the same message name, and statusCode and stateKey both carry
				// the task result. On success localData is the loaded text encoded by Gson as a
				// JSON string literal, so quotes inside stay valid, e.g.
				// {"statusCode":0,"stateKey":0,"localData":"{\"hp\":3}"}.
				if(success == 0) {
					if (data != null) {

						Gson gson = new Gson();
						UnityPlayer.UnitySendMessage(mGameObject, "OnSavedGameLoaded", "{" +
								"\"statusCode\":" + success + "," +
								"\"stateKey\":" + success + "," +
								"\"localData\":" + gson.toJson(new String(data)) + "}");
					} else {

						UnityPlayer.UnitySendMessage(mGameObject, "OnSavedGameLoaded", "{" +
								"\"statusCode\":" + success + "," +
								"\"stateKey\":" + success + "," +
								"\"localData\":null}");
					}
				} else {
					UnityPlayer.UnitySendMessage(mGameObject, "OnSavedGameLoaded", "{" +
							"\"statusCode\":" + success + "," +
							"\"stateKey\":" + success + "," +
							"\"localData\":null}");
				}
			}
		}).execute();
	}

	// GPCのデータ保存用
	public void update(String _data, final int _maxRetryCount, final boolean _useServerSide) {
		final String snapshotName = makeSnapshotName(APP_STATE_KEY);
		// Encoded with the platform default charset, the same one new String(data) uses when load
		// decodes it.
		final byte[] data = _data.getBytes();
		(new AsyncTask<Void, Void, Integer>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			// Opening with create set to true makes the slot if none exists, so a first save is
			// not treated as not-found; up to the write, the steps mirror load.
			@Override
			protected Integer doInBackground(Void... params) {
				// snapshotをオープン。
				Snapshots.OpenSnapshotResult result = Games.Snapshots.open(activity.mGoogleApiClient, snapshotName, true).await();

				// Snapshotを取り出して加工することで、飛ばなかった場合、衝突が解決されるのでそれ以降はデータの処理が出来る。
				Snapshot snapshot = processSnapshotOpenResult(result, 0, _maxRetryCount, _useServerSide);
				if (!snapshotOpenResultStatus.isSuccess()){
					Log.w(TAG, "Could not open Snapshot for update.");
					return snapshotOpenResultStatus.getStatusCode();
				}
				// データを書き込み、保存する
				Snapshots.CommitSnapshotResult commitResult = writeSnapshot(snapshot, data);
				// The commit status code is returned whether or not the commit succeeded;
				// onPostExecute treats 0 as saved.
				int mStatus = commitResult.getStatus().getStatusCode();
				boolean success = commitResult.getStatus().isSuccess();
				if(!success) {
					Log.w(TAG, "Failed to commit Snapshot.");
					return mStatus;
				}
				return mStatus;
			}

			@Override
			protected void onPostExecute(Integer success){
				// On success the text that was written is echoed back as localData, encoded as a
				// JSON string by Gson.
				if(success == 0) {
					Gson gson = new Gson();
					UnityPlayer.UnitySendMessage(mGameObject, "OnSavedGameSaved", "{" +
							"\"statusCode\":" + success + "," +
							"\"stateKey\":" + success + "," +
							"\"localData\":" + gson.toJson(new String(data)) + "}");
				} else {
					UnityPlayer.UnitySendMessage(mGameObject, "OnSavedGameSaved", "{" +
							"\"statusCode\":" + success + "," +
							"\"stateKey\":" + success + "," +
							"\"localData\":null}");
				}
			}
		}).execute();

	}

	// snapshotの処理.
	private Snapshot processSnapshotOpenResult(Snapshots.OpenSnapshotResult result, int retryCount, int _maxRetryCount, boolean _useServerSide){
		// retryCount counts passes including this one. With _maxRetryCount 3, conflicts are
		// resolved on passes 1 and 2, and a third conflict gives up with a null snapshot; with 1
		// or less, no resolution is tried.
		retryCount++;
		Snapshot mResolvedSnapshot = null;

		// Snapshotのデータを業務処理がしやすい形で取り出す
		this.snapshotOpenResultStatus = result.getStatus();
		Log.i(TAG, "Save Result status: " + snapshotOpenResultStatus);

		// ステータスコードを取り出して、ステータスが　成功、CONTENTS_UNAVAILABLE、CONFLICT どれに相当するか判定する
		if (snapshotOpenResultStatus.isSuccess()) {
			mResolvedSnapshot = result.getSnapshot();
		} else if (snapshotOpenResultStatus.getStatusCode() == GamesStatusCodes.STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE){
			// The snapshot is handed back here, but the status stays unsuccessful, so callers
			// return before using it.
			mResolvedSnapshot = result.getSnapshot();
		} else if (snapshotOpenResultStatus.getStatusCode() == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT) {
			if (retryCount < _maxRetryCount){
				// Snapshotの衝突が起こった場合、データの衝突を解消する.Snapshotの種類（サーバー側か、ローカルに残したいものか）を決めれる。
				// 例えば、_useServerSideをtrueにすると、コンフリクトしたデータはサーバーにあるデータを使う。
				Snapshot localSnapshot = result.getConflictingSnapshot();
				Snapshot serverSnapshot = result.getSnapshot();
				// resolveConflict keeps the data of the snapshot passed in; true keeps
				// getSnapshot (the server's version), false keeps getConflictingSnapshot (the
				// modified one).
				Snapshot conflictSnapshot = _useServerSide ? serverSnapshot : localSnapshot;

				// 衝突を解消しsnapshotのIDを更新する。
				Snapshots.OpenSnapshotResult snapshotOpenResult = Games.Snapshots.resolveConflict(activity.mGoogleApiClient, result.getConflictId(), conflictSnapshot).await();

				// Recursing on the resolve result handles a fresh conflict produced by the resolve
				// itself and updates the shared status.
				mResolvedSnapshot = processSnapshotOpenResult(snapshotOpenResult, retryCount, _maxRetryCount, _useServerSide);
			} else {
				Log.e(TAG, "Could not resolve snapshot conflicts");
			}
		}
		// null when the status is neither success nor contents unavailable, or when a conflict was
		// not resolved within the allowed passes.
		return mResolvedSnapshot;
	}

	// snapshotへの書き込み.
	private Snapshots.CommitSnapshotResult writeSnapshot(Snapshot snapshot, byte[] data) {
		// snapshotに生データを設定する.
		snapshot.getSnapshotContents().writeBytes(data);

		// snapshotに付与するメタデータを作成する.
		SnapshotMetadataChange metadataChange = null;

		// 現在のアプリのアイコンを取得
		Context context = MainActivity.getInstance().getApplicationContext();
		PackageManager packageManager = context.getPackageManager();
		ApplicationInfo applicationInfo = null;
		try {
			applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// The cover image is the app's launcher icon, converted by getIconBitmap.
		Bitmap mSnapshotCoverImage = getIconBitmap(MainActivity.getInstance().getResources(), applicationInfo.icon);

		// fromMetadata starts from the snapshot's current metadata, and the description records
		// the current local time in Date.toString form. commitAndClose then blocks until the write
		// finishes and closes the snapshot.
		metadataChange = new SnapshotMetadataChange.Builder()
				.fromMetadata(snapshot.getMetadata())
				.setCoverImage(mSnapshotCoverImage)
				.setDescription("Modified data at: " + Calendar.getInstance().getTime())
				.build();

		// snapshotへの書き込みを実行する.
		return Games.Snapshots.commitAndClose(activity.mGoogleApiClient, snapshot, metadataChange).await();
	}

	/*
	 * アイコンのリソースからBitmapを取得する
	 */
	private Bitmap getIconBitmap(Resources res, int resID){
		// Android8.0(API 26)未満用
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return BitmapFactory.decodeResource(res, resID);
		}
		// Android8.0(API 26)以上用
		Drawable d = res.getDrawable(resID);
		// A plain bitmap icon is returned as is. An adaptive icon has its background and
		// foreground stacked in a LayerDrawable and drawn at its intrinsic size onto a new
		// ARGB_8888 bitmap. Any other drawable type gives null.
		if (d instanceof BitmapDrawable) {
			return ((BitmapDrawable) d).getBitmap();
		} else if (d instanceof AdaptiveIconDrawable) {
			AdaptiveIconDrawable ad = ((AdaptiveIconDrawable) d);
			Drawable[] layers = {ad.getBackground(), ad.getForeground()};
			LayerDrawable layerDrawable = new LayerDrawable(layers);
			Bitmap bitmap = Bitmap.createBitmap(layerDrawable.getIntrinsicWidth(), layerDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			// Bounds must be set before draw, because a drawable's default bounds are empty and
			// nothing would be painted.
			layerDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			layerDrawable.draw(canvas);
			return bitmap;
		}
		return null;
	}

	// GPC の セーブデータ削除
	public void delete(final int _maxRetryCount) {
		// Deletes the single slot; any conflict is resolved toward the server copy before
		// deleting.
		final String snapshotName = makeSnapshotName(APP_STATE_KEY);
		(new AsyncTask<Void, Void, Integer>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected Integer doInBackground(Void... params) {

				// snapshotをオープン
				Snapshots.OpenSnapshotResult result = Games.Snapshots.open(activity.mGoogleApiClient, snapshotName, false).await();

				// A missing save counts as success: 0 reaches Unity as if deleted, and no conflict
				// handling or delete call follows.
				if (result.getStatus().getStatusCode() == GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND) {
					Log.w(TAG, "Snapshot not found.");
					return 0;
				}

				// Snapshotを取り出して加工することで、飛ばなかった場合、衝突が解決されるのでそれ以降はデータの処理が出来る。
				Snapshot snapshot = processSnapshotOpenResult(result, 0, _maxRetryCount, true);
				if (!snapshotOpenResultStatus.isSuccess()){
					Log.w(TAG, "Could not open Snapshot for update.");
					return snapshotOpenResultStatus.getStatusCode();
				}

				// Snapshotを削除する
				Snapshots.DeleteSnapshotResult deleteResult = Games.Snapshots.delete(activity.mGoogleApiClient, snapshot.getMetadata()).await();
				// The snapshot is deleted through its metadata, and the delete status code becomes
				// the task result.
				int mStatus = deleteResult.getStatus().getStatusCode();
				boolean success = deleteResult.getStatus().isSuccess();
				if(!success) {
					Log.w(TAG, "Failed to delete Snapshot.");
					return mStatus;
				}
				return mStatus;
			}

			@Override
			protected void onPostExecute(Integer success){
				// Both branches send the same shape, with localData always null; only the status
				// values differ.
				if(success == 0) {
					UnityPlayer.UnitySendMessage(mGameObject, "OnSavedGameDeleted", "{" +
							"\"statusCode\":" + success + "," +
							"\"stateKey\":" + success + "," +
							"\"localData\":null}");
				} else {
					UnityPlayer.UnitySendMessage(mGameObject, "OnSavedGameDeleted", "{" +
							"\"statusCode\":" + success + "," +
							"\"stateKey\":" + success + "," +
							"\"localData\":null}");
				}
			}

		}).execute();
	}

	/*
	 * 保存名生成
	 */
	private String makeSnapshotName(int _saveIndex) {
		// With APP_STATE_KEY 0 this yields "Snapshot-0", so load, update and delete all act on one
		// save slot.
		return "Snapshot-" + String.valueOf(_saveIndex);
	}

}
