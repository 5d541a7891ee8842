/*
 * A bound service that does the actual screen capture. startRecording works on a new thread: it
 * picks a RecorderProfile, obtains a MediaProjection from the consent intent, prepares a
 * MediaRecorder with a surface video source, mirrors the screen onto that surface through a
 * virtual display, and starts it. stopRecording stops on another thread and reports the outcome.
 * cleanup is the one teardown path; stop, recorder errors and projection stop all reach it, and it
 * releases resources, reports task end and stops the service. These threads share the recorder,
 * display and projection fields.
 */
package com.priterex.replaykit.internal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.priterex.replaykit.datatypes.RecorderProfile;
import com.priterex.replaykit.interfaces.IRecordingListener;
import com.priterex.replaykit.interfaces.IServiceTaskStatusListener;
import com.priterex.replaykit.utils.Helper;

public class ScreenRecordingService extends Service {

    private final String TAG = "ScreenRecordingService";
    /**
     * The recorder, projection, display and callback are created during startRecording and nulled
     * only in cleanup.
     */
    private MediaRecorder mMediaRecorder;
    private MediaProjection mMediaProjection;
    private VirtualDisplay mVirtualDisplay;
    private MediaProjectionCallback mMediaProjectionCallback;

    private IRecordingListener mRecordingListener;
    private IServiceTaskStatusListener mServiceTaskStatusListener;

    /**
     * Set during recorder setup. It is read for the available callback and by getRecordedPath.
     */
    private String mRecordingPath;

    private final String NOTIFICATION_CHANNEL_ID = "Screen Recording Service Channel Id";
    private final String NOTIFICATION_CHANNEL_NAME = "Screen Recording Service Channel";
    private final int FOREGROUND_SERVICE_ID = 111;

    public ScreenRecordingService() {
        // default constructor
    }

    private ScreenRecordingServiceBinder mBinder = new ScreenRecordingServiceBinder();

    @Override
    public void onCreate() {
        super.onCreate();
        // Only Q and later run as a foreground service, with the media projection type.
        // createNotification needs Android O.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Notification notification = createNotification();
            startForeground(FOREGROUND_SERVICE_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same binder, whose getService hands back this instance directly.
        return mBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "Destroying service");
    }

    public class ScreenRecordingServiceBinder extends Binder {
        public ScreenRecordingService getService() {
            return ScreenRecordingService.this;
        }
    }

    public void setListeners(IRecordingListener listener, IServiceTaskStatusListener serviceTaskStatusListener) {
        mRecordingListener = listener;
        mServiceTaskStatusListener = serviceTaskStatusListener;
    }

    /**
     * Returns at once and does the work on a new thread, so setup failures reach the listener and
     * are not thrown. preferredResolution is a camcorder quality constant, and quality is the bit
     * rate factor.
     */
    public void startRecording(int resultCode, Intent capturedPermissionIntent, String filePath, boolean enableMic, int preferredResolution, float quality, boolean prioritiseAppAudioWhenUsingMic) {
        Context context = this;
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                // The profile is computed before the projection because its width and height size
                // both the recorder and the virtual display.
                RecorderProfile recorderProfile = RecorderProfile.getRecorderProfile(context, preferredResolution, quality);
                // (2) setup media projection
                setupMediaProjection(resultCode, capturedPermissionIntent);

                // (3) setup media recorder
                setupMediaRecorder(recorderProfile, filePath, enableMic, prioritiseAppAudioWhenUsingMic);
                // a failed setup has already cleaned up and reported the failure
                if (mMediaRecorder == null) return;

                // (4) setup virtual display
                setupVirtualDisplay(recorderProfile.width, recorderProfile.height, Helper.getDensityDpi(context));

                // (5) start recording
                startRecording();
                // Reported only after the recorder has started.
                if (mServiceTaskStatusListener != null) mServiceTaskStatusListener.onServiceTaskStarted();
            }
        };
        new Thread(task).start();
    }

    private void setupMediaProjection(int resultCode, Intent capturedPermissionIntent) {
        Log.d(TAG, "Setup media projection");
        mMediaProjectionCallback = new MediaProjectionCallback();
        // The projection callback runs on the main looper. Its onStop can therefore call cleanup
        // at the same time as the worker threads.
        mMediaProjection = ((MediaProjectionManager)getSystemService(MEDIA_PROJECTION_SERVICE)).getMediaProjection(
                resultCode, capturedPermissionIntent);
        mMediaProjection.registerCallback(mMediaProjectionCallback, new Handler(Looper.getMainLooper()));
    }

    /**
     * On any exception the recorder is torn down through onRecordingFailed, which leaves
     * mMediaRecorder null. The caller checks for that before building the display.
     */
    private void setupMediaRecorder(RecorderProfile profile, String path, boolean enableMic, boolean prioritiseAppAudioWhenUsingMic) {
        Log.d(TAG, "Setup media recorder");
        mMediaRecorder = new MediaRecorder();
        try {
            // (1) set media recorder info and error listeners
            mMediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {
                    Log.e("ScreenRecorderFragment", "onInfo - what : " + what + " extra : " + extra);
                    // Hitting a maximum duration ends the session through the normal stop path, so
                    // the file is still reported as available.
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                        stopRecording();
                    }
                }
            });
            mMediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                @Override
                public void onError(MediaRecorder mr, int what, int extra) {
                    Log.e("ScreenRecorderFragment", "onError - what : " + what + " extra : " + extra);
                    // Recorder errors are reported as "UNKNOWN", and the session is then stopped
                    // and cleaned up.
                    onRecordingFailed("UNKNOWN");
                }
            });

            // The setters below keep MediaRecorder's required order: sources before the output
            // format, and the format before size, encoders and rates. The path is stored before
            // use so it can be reported later.
            Helper.makePathValid(path);
            mRecordingPath = path;
            // (2) set the output file
            mMediaRecorder.setOutputFile(path);

            // (3) setup audio source
            if (enableMic) {
                // CAMCORDER is used as the source when app audio is prioritised, and MIC
                // otherwise.
                mMediaRecorder.setAudioSource(prioritiseAppAudioWhenUsingMic ? MediaRecorder.AudioSource.CAMCORDER : MediaRecorder.AudioSource.MIC);
            }

            // (4) setup video source
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);

            // (5) set output format
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

            // (6) setup frame rate
            try {
                // Failing here is only logged. Step 11 sets the frame rate again from the profile.
                mMediaRecorder.setVideoFrameRate(30);
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("Exception while setting framerate : " + e);
            }

            // (7) setup frame size
            mMediaRecorder.setVideoSize(profile.width, profile.height);

            // (8) set video encoder
            mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);

            // (9) setup audio encoder
            if (enableMic) {
                // An audio encoder is set only when an audio source was set above, so the two
                // always match.
                mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            }

            // (10) setup bit rate
            mMediaRecorder.setVideoEncodingBitRate(profile.videoBitRate);

            // (11) setup captured frame rate
            mMediaRecorder.setVideoFrameRate(profile.videoFrameRate);

            // (12) prepare the media recorder. Now we are ready to start
            mMediaRecorder.prepare();
        } catch (Exception e) {
            Log.e(TAG, "Exception : " + e);
            e.printStackTrace();
            // This also runs cleanup, which releases the projection set up just before, because
            // the recorder is still non-null at that point.
            onRecordingFailed("START_RECORDING_FAILED");
        }
    }

    private void setupVirtualDisplay(int width, int height, int density) {
        Log.d(TAG, "Setup virtual display");
        int flags = DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR | DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION;
        // The display has the same size as the recorder's video, so the screen is drawn straight
        // into the encoder's input surface.
        mVirtualDisplay = mMediaProjection.createVirtualDisplay("Screen Recording", width, height, density,
                flags, mMediaRecorder.getSurface(), null, null);
    }

    private void startRecording() {
        Log.d(TAG, "Start recording");
        // Started only once the virtual display is feeding the surface.
        mMediaRecorder.start();
        if (mRecordingListener != null) mRecordingListener.onRecordingStarted();
    }

    /**
     * Stop and cleanup run on a new thread; the listener gets stopped and then available with the
     * file path, or failed when the recorder could not stop.
     */
    public void stopRecording() {
        Log.d(TAG, "Stop recording");
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                boolean stopped = stopRecordingInternal();
                if (mRecordingListener != null) {
                    mRecordingListener.onRecordingStopped();
                    if (stopped) mRecordingListener.onRecordingAvailable(mRecordingPath);
                    else mRecordingListener.onRecordingFailed("STOP_RECORDING_FAILED");
                }
                // Runs after the callbacks, so the projection, display and recorder are released
                // only after the listener has heard the outcome.
                cleanup();
            }
        };
        new Thread(task).start();
    }

    public String getRecordedPath() {
        return mRecordingPath;
    }

    /**
     * stop throws if no valid data was recorded; that is logged, false is returned and cleanup
     * still proceeds.
     */
    private boolean stopRecordingInternal() {
        // With no recorder there is nothing to stop, and the method reports success.
        if (mMediaRecorder != null) {
            try {
                mMediaRecorder.stop();
            } catch(Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * The stop result is ignored here, so the listener gets only this failure and no stopped or
     * available callback.
     */
    private void onRecordingFailed(String error) {
        stopRecordingInternal();
        if (mRecordingListener != null) mRecordingListener.onRecordingFailed(error);
        cleanup();
    }

    /**
     * Can run more than once, from a stop or failure and again from the projection's onStop, on
     * different threads; it is synchronized and the null checks make a repeat call release
     * nothing. The display and projection are released only while the recorder is still set.
     */
    private synchronized void cleanup() {
        Log.d(TAG, "Screen recording cleanup");
        if (mMediaRecorder != null) {
            // reset followed by release frees the native recorder. Setting the field to null is
            // what makes later calls skip this block.
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;
            if (mVirtualDisplay != null) {
                mVirtualDisplay.release();
                mVirtualDisplay = null;
            }
            if (mMediaProjection != null) {
                // Unregistering before stop keeps this stop from firing this class's own onStop
                // and re-entering cleanup.
                mMediaProjection.unregisterCallback(mMediaProjectionCallback);
                mMediaProjection.stop();
                mMediaProjection = null;
            }
        }
        // Task end is reported on every call, including repeats. The controller unbinds on the
        // first one.
        if (mServiceTaskStatusListener != null) mServiceTaskStatusListener.onServiceTaskEnded();
        // Removes the notification and ends the started state. A service that is still bound lives
        // on until the unbind.
        stopForeground(true);
        stopSelf();
    }

    private class MediaProjectionCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            // Runs when the projection is stopped from outside the service. Only the task-ended
            // callback fires, with no stopped, available or failed callback to the recording
            // listener.
            Log.d(TAG, "Media recorder stopped");
            cleanup();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private Notification createNotification() {
        // Minimum importance, and private on the lock screen. Returns null when no notification
        // manager is available.
        NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_MIN);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(notificationChannel);
            Notification notification = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setOngoing(true)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.presence_video_online)
                    .setContentTitle("Recording in progress")
                    .build();
            return notification;
        }
        return null;
    }
}
