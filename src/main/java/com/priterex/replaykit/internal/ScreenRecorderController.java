/*
 * Runs a recording session through a bound ScreenRecordingService. startRecording stores the
 * settings, starts the service in the foreground on Android Q and later, and binds to it. When the
 * connection arrives, the stored settings are passed to the service along with a new mp4 path. The
 * service reports the end of its work through onServiceTaskEnded, which saves the recorded path
 * and unbinds. mService is the only record of an active session, and stopRecording and isRecording
 * both depend on it.
 */
package com.priterex.replaykit.internal;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.priterex.replaykit.interfaces.IRecordingListener;
import com.priterex.replaykit.interfaces.IServiceTaskStatusListener;
import com.priterex.replaykit.utils.Helper;

public class ScreenRecorderController implements IServiceTaskStatusListener {
    private final String TAG = "RecorderController";

    private Context mContext;
    private IRecordingListener mListener;
    /**
     * Set when the binding connects and cleared on unbind or disconnect.
     */
    private ScreenRecordingService mService;
    private Intent mCapturePermissionResult;
    private boolean mIsMicEnabled;
    private int mPreferredQuality;
    private float mBitRateFactor;
    private boolean mPrioritiseAppAudioWhenUsingMicrophone;

    private String mRecordingPath;
    public ScreenRecorderController(Context context, IRecordingListener listener) {
        mContext = context;
        mListener = listener;
    }

    /**
     * True from the moment the binding connects, which is before the service's worker thread has
     * started the recorder. False during the gap between startRecording and the connection.
     */
    public boolean isRecording() {
        return mService != null;
    }
    public void startRecording(boolean enableMic, int preferredQuality, float bitRateFactor, Intent capturePermissionResult, boolean prioritiseAppAudioWhenUsingMic) {
        // The service's onCreate calls startForeground on these same versions, which meets the
        // obligation that startForegroundService creates.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            Intent startService = new Intent(mContext, ScreenRecordingService.class);
            mContext.startForegroundService(startService);
        }
        // Settings are kept in fields because they are needed only later, when the asynchronous
        // bind connects.
        mIsMicEnabled = enableMic;
        mPreferredQuality = preferredQuality;
        mBitRateFactor = bitRateFactor;
        mCapturePermissionResult = capturePermissionResult;
        mPrioritiseAppAudioWhenUsingMicrophone = prioritiseAppAudioWhenUsingMic;
        bindService();
    }

    /**
     * With no bound service, the call is reported as a failure to the listener rather than thrown.
     */
    public void stopRecording() {
        if (mService != null) {
            mService.stopRecording();
        } else {
            Log.d(TAG, "Screen recording service is null. This means you don't have any active recording yet!");
            if (mListener != null) {
                mListener.onRecordingFailed("Screen recording service is null. This means you don't have any active recording yet!");
            }
        }
    }

    // gets called by recording service.
    @Override
    public void onServiceTaskStarted() {
        Log.d(TAG, "Service Task Started!");
    }

    // gets called by recording service.
    @Override
    public void onServiceTaskEnded() {
        Log.d(TAG, "Service Task ended!");
        // Cleanup in the service can report task end more than once. After the first call unbinds,
        // mService is null, so repeats do nothing here.
        if (mService != null) {
            mRecordingPath = mService.getRecordedPath();
            Log.d(TAG, "Recording is available at path : " + mRecordingPath);
            unbindService();
        }
    }

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "On recording service connected!");
            ScreenRecordingService.ScreenRecordingServiceBinder binder = (ScreenRecordingService.ScreenRecordingServiceBinder) service;
            mService = binder.getService();
            // The file name is the current time in milliseconds, so every session gets a new file
            // in the recordings folder.
            String filePath = Helper.getRecordingsFolder(mContext,false)
                    + "/" + System.currentTimeMillis() + ".mp4";
            // Listeners are set before startRecording so the service's started callbacks reach
            // them.
            mService.setListeners(mListener, ScreenRecorderController.this);
            // The result code is always RESULT_OK. Only the permission intent comes from the
            // caller.
            mService.startRecording(Activity.RESULT_OK, mCapturePermissionResult,
                                    filePath, mIsMicEnabled, mPreferredQuality, mBitRateFactor, mPrioritiseAppAudioWhenUsingMicrophone);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "On recording service disconnected!");
            // Runs only when the service connection is lost unexpectedly, not after unbindService.
            mService = null;
        }
    };

    private void bindService() {
        Log.d(TAG, "Binding recording service...");
        Intent serviceIntent = new Intent(mContext, ScreenRecordingService.class);
        mContext.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
    }

    private void unbindService() {
        Log.d(TAG, "Unbinding recording service...");
        // Clearing mService here makes isRecording false and turns later stop calls into reported
        // failures.
        mContext.unbindService(connection);
        mService = null;
    }
}
