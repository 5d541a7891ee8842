/*
 * Unity activity that records the screen with HBRecorder and tells a Unity object when a recording
 * completes. onCreate builds the recorder, so any method that uses it must run after that.
 * setFileCachePath sets the output folder, and setCallback names the Unity target. startRecording
 * only opens the system consent screen for screen capture; recording starts in onActivityResult
 * once that consent comes back OK. stopRecording ends it, and the completion callback sends
 * "stop_record" to Unity.
 */
package com.cyralix.mdk.androidrecorder;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.hbisoft.hbrecorder.HBRecorder;
import com.hbisoft.hbrecorder.HBRecorderListener;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class AndroidRecorderUtils extends UnityPlayerActivity implements HBRecorderListener {
    /**
     * Tags the consent request so onActivityResult can pick out its answer; results with any other
     * code go only to the superclass.
     */
    public static final int SCREEN_RECORD_REQUEST_CODE = 200;
    private String mFileCachePath;

    private int screenWidth;
    private int screenHeight;
    private int mFps;
    private int mBitRate;

    private String mGameObject;
    private String mMethodName;

    HBRecorder hbRecorder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This activity is both the recorder's context and its listener, so the HBRecorderOn*
        // methods below receive its events.
        hbRecorder = new HBRecorder(this, this);

    }

    public void prepareRecorder() {

    }

    public void setFileCachePath(String fileCachePath) {
        mFileCachePath = fileCachePath;
        Log.i("HBRecorder",mFileCachePath);
        Log.i("UnityRecorder", mFileCachePath);

        hbRecorder.setOutputPath(mFileCachePath);
        // Every recording written here uses the fixed name "record".
        hbRecorder.setFileName("record");
    }

    public void setFileName(String fileName) {
    }

    /**
     * Stored for HBRecorderOnComplete, which sends its message to this object and method; set them
     * before a recording can finish.
     */
    public void setCallback(String strGameObject, String strMethodName) {
        mGameObject = strGameObject;
        mMethodName = strMethodName;
    }

    public void startRecording() {

        Log.i("UnityRecorder", "start recording");


        MediaProjectionManager mediaProjectionManager = (MediaProjectionManager)
                getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        Intent permissionIntent = null;
        if (mediaProjectionManager != null) {
            permissionIntent = mediaProjectionManager.createScreenCaptureIntent();
        }
        // Recording does not start here: the consent screen's answer comes back through
        // onActivityResult.
        startActivityForResult(permissionIntent, SCREEN_RECORD_REQUEST_CODE);
    }

    public void stopRecording() {
        hbRecorder.stopScreenRecording();
        Log.i("UnityRecorder", "stop recording");

    }

    @TargetApi(Build.VERSION_CODES.M)
    public void requestPermission(String permission) {
        // Permission has already been granted
        if(hasPermission(permission)) {
            return;
        }

        // Runtime requests go through Unity's current activity with request code 0; below Android
        // 6 hasPermission has already returned true, so this point is reached only on 6 or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            UnityPlayer.currentActivity.requestPermissions(new String[] {permission}, 0);
        }

    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean hasPermission(String perm) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true; // Permissions dont exist prior to Android 6

        return UnityPlayer.currentActivity.getApplicationContext().checkCallingOrSelfPermission(perm) == PackageManager.PERMISSION_GRANTED;
    }

    public void setupVideo(int width, int height, int bitRate, int fps) {
        screenWidth = width;
        screenHeight = height;
        mBitRate = bitRate;
        mFps = fps;


    }

    public void refreshGallery(String file) {

        // Asks the media scanner to index the file so gallery apps can list it; the null MIME type
        // leaves the type for the scanner to work out, and the callback only logs.
        MediaScannerConnection.scanFile(UnityPlayer.currentActivity, new String[] { file }, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i("TAG", "Finished scanning " + path);
                    }
                });

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SCREEN_RECORD_REQUEST_CODE) {
            // A cancelled or denied consent starts nothing and sends nothing to Unity.
            if (resultCode == Activity.RESULT_OK) {
                hbRecorder.startScreenRecording(data, resultCode, this);
                Log.i("UnityRecorder", "start recording OK");

            }
        }


    }

    @Override
    public void HBRecorderOnStart() {
        Log.i("HBRecorder","HBRecorderOnStart");
    }

    @Override
    public void HBRecorderOnComplete() {

        Log.i("HBRecorder","HBRecorderOnComplete");

        UnityPlayer.UnitySendMessage(mGameObject, mMethodName, "stop_record");

    }

    @Override
    public void HBRecorderOnError(int errorCode, String reason) {
        // Errors are only logged; Unity receives no message for them.
        Log.e("HBRecorder",errorCode + " " + reason);
    }
}
