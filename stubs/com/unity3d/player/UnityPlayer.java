/*
 * Stand-in for the Unity engine's UnityPlayer (the engine is not rebuilt here): holds the current
 * activity and logs each message sent to the game, under tag "Unity", so that a run can read it.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * UnitySendMessage only logs; no game object receives it.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + " " + message);
    }
}
