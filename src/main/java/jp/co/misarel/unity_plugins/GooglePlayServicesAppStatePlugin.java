/*
 * Bridges a Unity game to the Google Play Services app state API, storing one string in a single
 * fixed slot. init must run first: it builds the GoogleApiClient kept on the shared MainActivity,
 * which also receives the connection callbacks. load, update and delete then block on each
 * request. Load and update results pass through processStateResult to handle conflicts. Every
 * outcome goes back by UnitySendMessage to the game object set with setGameObject, as a JSON
 * string with statusCode, stateKey and localData fields.
 */
package jp.co.misarel.unity_plugins;

import android.util.Log;

import com.google.android.gms.appstate.AppStateManager;
import com.google.android.gms.appstate.AppStateStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

public class GooglePlayServicesAppStatePlugin
{
	public static final String TAG = "GPSASPlugin";
	
	/**
	 * Whatever MainActivity.getInstance() returns when the singleton below is built at class
	 * initialization is kept for every later call.
	 */
	private MainActivity activity;
	/**
	 * Every load, update and delete uses this one slot, so the plugin keeps a single saved state.
	 */
	private static final int APP_STATE_KEY = 0;
	
	/**
	 * Receiver of every reply; it stays null until setGameObject is called.
	 */
	private String mGameObject;
	
	private static GooglePlayServicesAppStatePlugin instance = new GooglePlayServicesAppStatePlugin();
	
	private GooglePlayServicesAppStatePlugin()
	{
		activity = MainActivity.getInstance();
		instance = this;
	}
	
	public void init()
	{
		// Replaces any earlier client on the activity; the client is only built here, not
		// connected.
		activity.mGoogleApiClient = new GoogleApiClient.Builder(activity)
			.addConnectionCallbacks(activity)
			.addOnConnectionFailedListener(activity)
			.addApi(AppStateManager.API)
			.addScope(AppStateManager.SCOPE_APP_STATE)
			.build();
	}

	public void setGameObject(String gameObject)
	{
		mGameObject = gameObject;
	}
	
	public String getGameObject()
	{
		return mGameObject;
	}

	public static GooglePlayServicesAppStatePlugin getInstance()
	{
		return instance;
	}
	
	public void load(int maxRetryCount, boolean useServerSide)
	{
		PendingResult<AppStateManager.StateResult> pendingResult = AppStateManager.load(activity.mGoogleApiClient, APP_STATE_KEY);
		// await blocks the calling thread until the service answers.
		AppStateManager.StateResult loadStateResult = pendingResult.await();
		loadStateResult = processStateResult(loadStateResult, 0, maxRetryCount, useServerSide);
		
		if (loadStateResult.getStatus().isSuccess())
		{
			AppStateManager.StateLoadedResult loadedResult = loadStateResult.getLoadedResult();
			processState(loadedResult, "OnStateLoaded");
		}
		else
		{
			// On failure localData is sent as JSON null, so the game reads the same three fields
			// either way.
			int statusCode = loadStateResult.getStatus().getStatusCode();
			UnityPlayer.UnitySendMessage(mGameObject, "OnStateLoaded", "{\"statusCode\":" + String.valueOf(statusCode) + ",\"stateKey\":" + String.valueOf(statusCode) + ",\"localData\":null" + "}");
		}
	}
	
	/**
	 * Returns the result unchanged when it carries loaded data or neither loaded nor conflict
	 * data. A conflict is resolved once with server or local bytes. retryCount starts
	 * at 0 and becomes 1, so resolving needs maxRetryCount of at least 2.
	 */
	private AppStateManager.StateResult processStateResult(AppStateManager.StateResult result, int retryCount, int maxRetryCount, boolean useServerSide)
	{
		++retryCount;

		AppStateManager.StateConflictResult conflictResult = result.getConflictResult();
		AppStateManager.StateLoadedResult loadedResult = result.getLoadedResult();

		if (loadedResult != null) {
			return result;
		} else if (conflictResult != null) {
			// Handled conflicted state result.
			if (retryCount < maxRetryCount)
			{
				if(useServerSide)
				{
					byte[] serverData = conflictResult.getServerData();
					// Resolving with getResolvedVersion and the chosen bytes yields a fresh
					// result, which the caller then checks for success.
					result = AppStateManager.resolve(
							activity.mGoogleApiClient, conflictResult.getStateKey(),
							conflictResult.getResolvedVersion(), serverData).await();
				}
				else
				{
					byte[] localData = conflictResult.getLocalData();
					result = AppStateManager.resolve(
							activity.mGoogleApiClient, conflictResult.getStateKey(),
							conflictResult.getResolvedVersion(), localData).await();
				}
				
				return result;
			} else {
				// Retry attempts ran out, so we have to give up.
				Log.e(TAG, "Could not resolve appstate conflicts");
				return result;
			}
		} else {
			return result;
		}
	}
	
	private void processState(AppStateManager.StateLoadedResult loadedResult, String method2Send)
	{
		int statusCode = loadedResult.getStatus().getStatusCode();

		switch (statusCode)
		{
			case AppStateStatusCodes.STATUS_OK:
				// The bytes are decoded with the platform default charset, the same one update
				// uses to encode them.
				byte[] data = loadedResult.getLocalData();
				
				// dataはjsonなので文字列に変換
				Gson gson = new Gson();
				
				// Gson turns the text into an escaped JSON string literal, so stored text {"a":1}
				// arrives as "{\"a\":1}" rather than as a nested object.
				UnityPlayer.UnitySendMessage(mGameObject, method2Send, "{\"statusCode\":" + String.valueOf(statusCode) + ",\"stateKey\":" + String.valueOf(statusCode) + ",\"localData\":" + gson.toJson(new String(data)) + "}");
				break;
			default:
				// Any status other than STATUS_OK still replies, with that status and null data.
				UnityPlayer.UnitySendMessage(mGameObject, method2Send, "{\"statusCode\":" + String.valueOf(statusCode) + ",\"stateKey\":" + String.valueOf(statusCode) + ",\"localData\":null" + "}");
				break;
		}
	}
	
	public void update(String dataToSave, int maxRetryCount, boolean useServerSide)
	{
		byte[] state = dataToSave.getBytes();
		
		// updateImmediate waits for the server write, unlike the fire-and-forget update call, so
		// conflicts and the stored data come back in the result.
		PendingResult<AppStateManager.StateResult> pendingResult = AppStateManager.updateImmediate(activity.mGoogleApiClient, APP_STATE_KEY, state);
		AppStateManager.StateResult updateStateResult = pendingResult.await();
		updateStateResult = processStateResult(updateStateResult, 0, maxRetryCount, useServerSide);
		
		if (updateStateResult.getStatus().isSuccess())
		{
			AppStateManager.StateLoadedResult loadedResult = updateStateResult.getLoadedResult();
			// On success the stored data is echoed back through OnStateSaved in the same form load
			// uses.
			processState(loadedResult, "OnStateSaved");
		}
		else
		{
			int statusCode = updateStateResult.getStatus().getStatusCode();
			UnityPlayer.UnitySendMessage(mGameObject, "OnStateSaved", "{\"statusCode\":" + String.valueOf(statusCode) + ",\"stateKey\":" + String.valueOf(statusCode) + ",\"localData\":null" + "}");
		}
	}
	
	public void delete(int maxRetryCount)
	{
		int statusCode = 0;
		// Tries at most maxRetryCount deletions and returns on the first STATUS_OK; with
		// maxRetryCount 0 or below no delete is sent and statusCode 0 is reported.
		for(int i=0; i<maxRetryCount; ++i)
		{
			AppStateManager.StateDeletedResult deletedResult = AppStateManager.delete(activity.mGoogleApiClient, APP_STATE_KEY).await();
			statusCode = deletedResult.getStatus().getStatusCode();

			switch (statusCode)
			{
				case AppStateStatusCodes.STATUS_OK:
					UnityPlayer.UnitySendMessage(mGameObject, "OnStateDeleted", "{\"statusCode\":" + String.valueOf(statusCode) + ",\"stateKey\":" + String.valueOf(statusCode) + ",\"localData\":null" + "}");
					return;
			}
		}
		
		// Reached only when every attempt failed or none ran, and reports the last attempt's
		// status.
		UnityPlayer.UnitySendMessage(mGameObject, "OnStateDeleted", "{\"statusCode\":" + String.valueOf(statusCode) + ",\"stateKey\":" + String.valueOf(statusCode) + ",\"localData\":null" + "}");
	}
}
