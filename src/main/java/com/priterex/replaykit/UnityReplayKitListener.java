package com.priterex.replaykit;

import com.priterex.replaykit.interfaces.IReplayKitListener;
import com.unity3d.player.UnityPlayer;

/**
 * Default listener: sends each event to Unity's game object of this name, to the method named
 * after the event, with the path or reason as the message (empty where there is none).
 */
public class UnityReplayKitListener implements IReplayKitListener {
    /**
     * The Unity scene needs a game object with exactly this name to receive any event.
     */
    public static final String GAME_OBJECT = "ReplayKitAndroidListener";

    /**
     * The method string must match the receiving method's name on that object, so renaming one
     * here needs the same rename in Unity.
     */
    private void send(String method, String message) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, method, message);
    }

    @Override
    public void onInitialiseSuccess() {
        send("onInitialiseSuccess", "");
    }

    @Override
    public void onInitialiseFailed(String reason) {
        // The reason is forwarded unchanged, e.g. MICROPHONE_PERMISSION_UNAVAILABLE.
        send("onInitialiseFailed", reason);
    }

    @Override
    public void onRecordingStarted() {
        send("onRecordingStarted", "");
    }

    @Override
    public void onRecordingStopped() {
        send("onRecordingStopped", "");
    }

    @Override
    public void onRecordingAvailable(String path) {
        send("onRecordingAvailable", path);
    }

    @Override
    public void onRecordingFailed(String reason) {
        send("onRecordingFailed", reason);
    }

    @Override
    public void onPreviewSaveSuccess() {
        send("onPreviewSaveSuccess", "");
    }

    @Override
    public void onPreviewSaveFailed(String reason) {
        send("onPreviewSaveFailed", reason);
    }
}
