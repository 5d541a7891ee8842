/*
 * Small working replacement for the HBRecorder library (served by no registry here), with only the
 * members AndroidRecorderUtils calls. It records the screen for real: the consent result opens a
 * MediaProjection, whose VirtualDisplay draws into a MediaRecorder writing
 * <outputPath>/<fileName>.mp4 at the screen's size and density. It runs in the caller's process,
 * with no foreground service of its own.
 */
package com.hbisoft.hbrecorder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;

public class HBRecorder {
    public static final int ERROR_NO_PROJECTION = 1;
    public static final int ERROR_RECORDER_SETUP = 2;

    private static final int VIDEO_BIT_RATE = 8000000;
    private static final int VIDEO_FRAME_RATE = 30;

    private final Context mContext;
    private final HBRecorderListener mListener;
    private String mOutputPath;
    private String mFileName;
    private MediaProjection mMediaProjection;
    private MediaRecorder mMediaRecorder;
    private VirtualDisplay mVirtualDisplay;

    public HBRecorder(Context context, HBRecorderListener listener) {
        mContext = context;
        mListener = listener;
    }

    public void setOutputPath(String outputPath) {
        mOutputPath = outputPath;
    }

    public void setFileName(String fileName) {
        mFileName = fileName;
    }

    public void startScreenRecording(Intent data, int resultCode, Activity activity) {
        MediaProjectionManager manager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        mMediaProjection = manager.getMediaProjection(resultCode, data);
        if (mMediaProjection == null) {
            mListener.HBRecorderOnError(ERROR_NO_PROJECTION, "The screen capture consent gave no media projection");
            return;
        }
        // The projection must have a callback before it makes a virtual display.
        mMediaProjection.registerCallback(new MediaProjection.Callback() {
        }, new Handler(Looper.getMainLooper()));

        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        mMediaRecorder = new MediaRecorder();
        try {
            new File(mOutputPath).mkdirs();
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mMediaRecorder.setOutputFile(mOutputPath + "/" + mFileName + ".mp4");
            mMediaRecorder.setVideoSize(metrics.widthPixels, metrics.heightPixels);
            mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mMediaRecorder.setVideoEncodingBitRate(VIDEO_BIT_RATE);
            mMediaRecorder.setVideoFrameRate(VIDEO_FRAME_RATE);
            mMediaRecorder.prepare();
        } catch (Exception e) {
            release();
            mListener.HBRecorderOnError(ERROR_RECORDER_SETUP, String.valueOf(e.getMessage()));
            return;
        }
        mVirtualDisplay = mMediaProjection.createVirtualDisplay("HBRecorder", metrics.widthPixels, metrics.heightPixels,
                metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mMediaRecorder.getSurface(), null, null);
        mMediaRecorder.start();
        Log.i("HBRecorder", "Recording to " + mOutputPath + "/" + mFileName + ".mp4");
        mListener.HBRecorderOnStart();
    }

    public void stopScreenRecording() {
        if (mMediaRecorder == null) return;
        try {
            mMediaRecorder.stop();
        } catch (RuntimeException e) {
            // stop throws when no frame was recorded; the file is then unusable but the recorder is released all the same.
        }
        release();
        mListener.HBRecorderOnComplete();
    }

    private void release() {
        if (mVirtualDisplay != null) mVirtualDisplay.release();
        mMediaRecorder.reset();
        mMediaRecorder.release();
        mMediaProjection.stop();
        mVirtualDisplay = null;
        mMediaRecorder = null;
        mMediaProjection = null;
    }
}
