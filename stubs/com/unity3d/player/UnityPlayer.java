/*
 * Stand-in for Unity's player (Unity is not rebuilt here): only what the plug-in calls. Unity's
 * activity sets currentActivity; UnitySendMessage logs each message under the tag "Unity" so a run
 * shows what would reach the game.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "." + methodName + "(\"" + message + "\")");
    }
}
