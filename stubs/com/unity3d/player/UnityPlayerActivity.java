/*
 * Stand-in for Unity's player activity (Unity is not rebuilt here): it only makes itself
 * UnityPlayer.currentActivity, as Unity's player does.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
