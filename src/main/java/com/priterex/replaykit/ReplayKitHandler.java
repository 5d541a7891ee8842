/*
 * Keeps one recorder handler and turns Unity-side calls into a permission-then-record sequence,
 * passing results to an IReplayKitListener. startRecording discards the previous recording on a
 * background thread. It asks for the microphone when needed, then for screen-capture consent, and
 * then hands off to ScreenRecorderController. The controller gets this handler as its
 * IRecordingListener, and the on* methods relay events to mListener. mRecordingPath is the shared
 * state: onRecordingAvailable sets it, failure and discard clear it, and preview, discard, save
 * and share act on it.
 */
package com.priterex.replaykit;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;
import com.priterex.replaykit.interfaces.IPermissionRequestCallback;
import com.priterex.replaykit.interfaces.IRecordingListener;
import com.priterex.replaykit.interfaces.IReplayKitListener;
import com.priterex.replaykit.interfaces.IScreenRecorderPermissionRequestCallback;
import com.priterex.replaykit.internal.PermissionRequestFragment;
import com.priterex.replaykit.internal.ScreenRecorderController;
import com.priterex.replaykit.internal.ScreenRecorderPermissionFragment;
import com.priterex.replaykit.utils.Helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Maintains single instance of Screen recorder
 * and also provides streamlined event handling.
 */
public class ReplayKitHandler implements IRecordingListener {

    private static String TAG = "ReplayKitHandler";

    /**
     * Created lazily by getInstance and never cleared in this class, so every caller shares one
     * handler and its recording state.
     */
    private static ReplayKitHandler INSTANCE;
    /**
     * Unity's activity at construction time; later cast to Activity for UI-thread work, fragments
     * and toasts.
     */
    private Context mContext;

    private IReplayKitListener mListener;
    /**
     * Screen-capture consent kept after the first grant; while set, later starts skip the consent
     * dialog and receive a clone of it.
     */
    private Intent screenRecordingPermissionIntentData;
    /**
     * Path of the last finished recording, or null when there is none to preview, save, share or
     * discard.
     */
    private String mRecordingPath;
    private boolean mPrioritiseAppAudioWhenUsingMicrophone;
    private ScreenRecorderPermissionFragment screenRecorderPermissionFragment;
    private ScreenRecorderController screenRecorderController;

    public static ReplayKitHandler getInstance()
    {
        if(INSTANCE == null)
            INSTANCE = new ReplayKitHandler();
        return INSTANCE;
    }

    public void setListener(IReplayKitListener listener)
    {
        this.mListener = listener;
    }

    private ReplayKitHandler()
    {
        // Every later operation uses this context, so getInstance must first run after Unity has
        // set its current activity.
        mContext = UnityPlayer.currentActivity;
        // Events go to Unity by default until setListener replaces the listener.
        setListener(new UnityReplayKitListener());
        screenRecorderController = new ScreenRecorderController(mContext, this);
    }

    public void initialise()
    {
        // do initialisation operations here if any.
        onInitialiseSuccess();
    }

    /**
     * When enabled, app audio is prioritised over microphone input while recording with the microphone.
     * Applied on the next recording start.
     */
    public void setIsAppAudioPriorityOverMicrophone(boolean enable)
    {
        mPrioritiseAppAudioWhenUsingMicrophone = enable;
    }

    public boolean isRecordingApiAvailable()
    {
        // Screen capture through MediaProjection needs Android 5.0 (API 21) or newer.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public void startRecording(final boolean isMicEnabled, final int preferredQuality, final float bitRateFactor)
    {
        // A second start while recording only logs; no failure callback reaches the listener.
        if(isRecording())
        {
            Log.d(TAG, "Already recording in progress!");
        } else {
            Log.d(TAG, "Start Recording");
            if (isRecordingApiAvailable())
            {
                // Delete any previous recording before starting.
                discardRecordingAsync();

                // request for permissions and
                // start recording after user agrees.
                ArrayList<String> permissions = getRequiredPermissions(isMicEnabled);
                // The list holds only RECORD_AUDIO, and only with the mic enabled; screen-capture
                // consent is requested separately after this grant.
                PermissionRequestFragment.requestPermissions(mContext, permissions, new IPermissionRequestCallback() {
                    @Override
                    public void onPermissionGrant() {
                        onPermissionGrantForRecording(isMicEnabled, preferredQuality, bitRateFactor);
                    }

                    @Override
                    public void onPermissionDeny() {
                        String reason = getPermissionDeniedForRecordingMessage(isMicEnabled);
                        // Going through onRecordingFailed also clears mRecordingPath before the
                        // listener hears of the denial.
                        onRecordingFailed(reason);
                    }
                });
            } else
                onRecordingFailed("API_UNAVAILABLE");
        }
    }

    public void stopRecording()
    {
        Log.d(TAG, "Stop Recording");
        if(isRecordingApiAvailable())
        {
            // Stopping leaves mRecordingPath as it is.
            if(screenRecorderController != null)
                screenRecorderController.stopRecording();
        }
        else
        {
            // On old platforms the listener is told directly, bypassing onRecordingFailed, so
            // mRecordingPath is not cleared here.
            if(mListener != null)
                mListener.onRecordingFailed("API_UNAVAILABLE");
        }
    }

    /**
     * @return true when recording is in-progress else false.
     */
    public boolean isRecording() {
        if(screenRecorderController != null)
            return screenRecorderController.isRecording();
        else
            return false;
    }

    /**
     * @return true when recording is available to preview else false.
     */
    public boolean isPreviewAvailable()
    {
        // Only checks that a path is held, not that the file still exists.
        return mRecordingPath != null;
    }

    /**
     * Preview recording using default Video player.
     * @return true when recording preview is available else false.
     */
    public boolean previewRecording()
    {
        if(isRecordingApiAvailable())
        {
            if( mRecordingPath != null)
            {
                final Context context = mContext;
                File file = new File(mRecordingPath);
                // FileProvider throws IllegalArgumentException when the file lies outside the
                // paths configured for that authority, so the recording must live in one of them.
                Uri fileUri = FileProvider.getUriForFile(mContext, Helper.getFileProviderAuthoityName(mContext), file);
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(fileUri, "video/mp4");
                // Lets the chosen player read the content URI without holding storage permission
                // itself.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Asks the player not to close itself when playback ends.
                intent.putExtra(MediaStore.EXTRA_FINISH_ON_COMPLETION, false);

                Runnable showVideo = new Runnable() {
                    public void run() {
                        context.startActivity(intent);
                    }
                };
                ((Activity) context).runOnUiThread(showVideo);
                // True means the launch was queued on the UI thread, not that a player actually
                // opened.
                return true;
            }
            else
            {
                Log.e(TAG, "No recording found!");
                return false;
            }
        }
        return false;
    }

    /**
     * Discard the recording that is cached in the storage.
     * @return true when a cached recording was discarded. else false.
     */
    public boolean discardRecording()
    {
        if(isRecordingApiAvailable())
        {
            if(mRecordingPath != null)
            {
                File file = new File(mRecordingPath);
                // Paths under the shared external storage root are removed through MediaStore so
                // the gallery index changes too; any other path is deleted as a plain file.
                if(mRecordingPath.contains(Environment.getExternalStorageDirectory().getAbsolutePath()))
                {
                    Helper.deleteFileFromMediaStore(mContext, file);
                }
                else if(file.exists())
                {
                    file.delete();
                }
                // The path is cleared and true returned even if no file was deleted, so true means
                // a recording path was held.
                mRecordingPath = null;
                return true;
            }
        }
        return false;
    }

    /**
     * Get cached recording path.
     * @return return path of the cached recording.
     */
    public String getRecordingPath()
    {
        return mRecordingPath;
    }

    /**
     * Discard recording asynchronously.
     */
    private void discardRecordingAsync ()
    {
        // Runs discardRecording on a new thread so startRecording can go on to the permission
        // request without waiting for file deletion.
        new Thread(new Runnable() {
            @Override
            public void run() {
                discardRecording();
            }
        }).start();
    }

    /**
     * User will be presented with permission request dialog.
     */
    private void requestScreenRecordingPermissionFragment(IScreenRecorderPermissionRequestCallback listener)
    {
        // only request when permission is needed
        if(screenRecordingPermissionIntentData == null)
        {
            // A fresh fragment is added over the activity's content view on each request until
            // consent has been cached; its listener is set before commit.
            screenRecorderPermissionFragment = new ScreenRecorderPermissionFragment();
            FragmentTransaction fragmentTransaction = ((Activity) mContext).getFragmentManager().beginTransaction();
            fragmentTransaction.add(android.R.id.content, screenRecorderPermissionFragment);
            screenRecorderPermissionFragment.setListener(listener);
            fragmentTransaction.commit();
        }
        else
        {
            // The clone gives the controller its own Intent copy while the cached one stays as it
            // is.
            if(listener != null)
                listener.onScreenRecordingPermissionGranted((Intent) screenRecordingPermissionIntentData.clone());
        }
    }

    // initialisation callbacks.
    public void onInitialiseSuccess()
    {
        if(mListener != null)
            mListener.onInitialiseSuccess();
    }

    public void onInitialiseFailed(String reason)
    {
        if(mListener != null)
            mListener.onInitialiseFailed(reason);
    }

    // Recording callbacks.
    public void onRecordingStarted() {
        Log.d(TAG, "On recording started.");
        if(mListener != null)
            mListener.onRecordingStarted();
    }

    public void onRecordingStopped() {
        Log.d(TAG, "On recording stopped.");
        if(mListener != null)
            mListener.onRecordingStopped();
    }

    public void onRecordingAvailable(String path) {
        Log.d(TAG, "onRecordingAvailable : " + path);
        // The path is stored before the listener runs, so the listener can preview, save or share
        // straight away.
        mRecordingPath = path;
        if(mListener != null)
            mListener.onRecordingAvailable(path);
    }

    public void onRecordingFailed(String reason) {
        Log.d(TAG, "onRecordingFailed : " + reason);
        // Clearing the path makes preview, save and share report no recording afterwards.
        mRecordingPath = null;
        if(mListener != null)
            mListener.onRecordingFailed(reason);
    }

    // preview callbacks.
    public void onPreviewSaveSuccess() {
        Log.d(TAG, "On preview save success : ");
        if(mListener != null)
            mListener.onPreviewSaveSuccess();
    }

    public void onPreviewSaveFailed(String reason) {
        Log.d(TAG, "On preview save failed : ");
        if(mListener != null)
            mListener.onPreviewSaveFailed(reason);
    }

    /**
     * Saves recording to gallery.
     * @param inputFileName file name for saved recording, use null or empty string for auto generated name.
     */
    public void savePreviewRecordingToGallery(String inputFileName)
    {

        // An empty path counts as no recording, like null.
        if (mRecordingPath != null && !mRecordingPath.equals(""))
        {
            // Without a name, the current time in milliseconds becomes the file name.
            final String fileName = (inputFileName == null || inputFileName.equals(""))
                    ? "" + System.currentTimeMillis() : inputFileName;
            final Context context = mContext;

            // Android API >= 29
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On Android 10 and newer the video goes through MediaStore into Movies/<app name>
                // with no storage permission request; IS_PENDING 1 hides the entry from other apps
                // until the copy is done.
                ContentValues values = new ContentValues();
                values.put(MediaStore.Video.Media.TITLE, fileName);
                values.put(MediaStore.Video.Media.DISPLAY_NAME, fileName);
                values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                values.put(MediaStore.Video.Media.IS_PENDING, 1);
                values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES +"/"+ Helper.getApplicationName(mContext));
                Uri videoUri =   mContext.getContentResolver().insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);

                File srcFile = new File(mRecordingPath);
                try (FileInputStream inputStream = new FileInputStream(srcFile);
                     ParcelFileDescriptor fileDescriptor = mContext.getContentResolver().openFileDescriptor(videoUri,"w");
                     FileOutputStream outputStream = new FileOutputStream(fileDescriptor.getFileDescriptor())) {
                    // Copies in 2048-byte chunks until read returns -1 at end of file; a 5000-byte
                    // recording takes reads of 2048, 2048 and 904.
                    byte[] buffer = new byte[2048];

                    int len ;

                    while ((len=inputStream.read(buffer))>0)
                    {
                        outputStream.write(buffer,0,len);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed copy (or no entry) leaves nothing half-written in the gallery.
                    if (videoUri != null) mContext.getContentResolver().delete(videoUri,null,null);
                    onPreviewSaveFailed("SAVE_FAILED");
                    return;
                }
                // Clearing first makes the update change only IS_PENDING, which publishes the
                // finished video to the gallery.
                values.clear();
                values.put(MediaStore.Video.Media.IS_PENDING,0);
                mContext.getContentResolver().update(videoUri,values,null,null);
                onPreviewSaveSuccess();

            } else {
                // Before Android 10 the copy goes to a plain folder and needs
                // WRITE_EXTERNAL_STORAGE first.
                Helper.requestPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        "Need external storage access for saving video to gallery", new IPermissionRequestCallback() {
                            @Override
                            public void onPermissionGrant() {
                                String recordingFolder = Helper.getRecordingsFolder(context, true);
                                // The result of mkdirs is ignored, so a folder that already exists
                                // does not stop the copy.
                                new File(recordingFolder).mkdirs();

                                File srcFile = new File(mRecordingPath);
                                // This branch adds .mp4 to the file name, while the MediaStore
                                // branch stores the name without an extension.
                                File dstFile = new File(recordingFolder + "/" + fileName + ".mp4");
                                if (!Helper.copyFile(srcFile, dstFile)) {
                                    onPreviewSaveFailed("SAVE_FAILED");
                                    return;
                                }
                                // Scanning lets gallery apps find the copy.
                                Helper.scanMedia(context, dstFile.getAbsolutePath());
                                onPreviewSaveSuccess();
                            }

                            @Override
                            public void onPermissionDeny() {
                                // The user sees a toast, and the listener also gets the failure.
                                showMessage("Need external storage permission for saving video to gallery : STORAGE_PERMISSION_UNAVAILABLE");
                                onPreviewSaveFailed("STORAGE_PERMISSION_UNAVAILABLE");
                            }
                        });
            }
        } else
            onPreviewSaveFailed("PREVIEW_UNAVAILABLE");
    }

    /**
     * Shares recording.
     * @param subject subject of the message
     * @param text complete message
     */
    public void sharePreviewRecording(String subject, String text)
    {
        // With no recording this returns without any callback.
        if (mRecordingPath != null && !mRecordingPath.equals(""))
        {
            Helper.shareVideo(mContext, mRecordingPath, subject, text);
        }
    }

    public void showMessage(final String message)
    {
        Log.w(TAG, message);
        final Activity activity = (Activity) mContext;
        if (activity != null)
        {
            // Callable from any thread: it logs, then posts the toast to the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Method to return required permissions for plugin.
     */
    private ArrayList<String> getRequiredPermissions(boolean isMicEnabled)
    {
        ArrayList<String> permissions = new ArrayList<>();
        if(isMicEnabled)
            permissions.add(Manifest.permission.RECORD_AUDIO);
        return permissions;
    }

    /**
     * Start recording flow upon (RECORD_AUDIO) permission grant if required.
     * @param isMicEnabled whether microphone audio needs to be captured.
     */
    private void onPermissionGrantForRecording(final boolean isMicEnabled, final int preferredQuality, final float bitRateFactor)
    {
        requestScreenRecordingPermissionFragment( new IScreenRecorderPermissionRequestCallback() {
            @Override
            public void onScreenRecordingPermissionGranted(Intent data) {
                // Caching the consent lets later starts skip the dialog.
                screenRecordingPermissionIntentData = data;
                // Quality is inverted before it is passed on: 0 becomes 6, 1 becomes 5, 2 becomes
                // 4, and -1 becomes 7.
                screenRecorderController.startRecording(isMicEnabled, 6 - preferredQuality, bitRateFactor,
                        screenRecordingPermissionIntentData, mPrioritiseAppAudioWhenUsingMicrophone);
            }

            @Override
            public void onScreenRecordingPermissionDenied(String reason) {
                onRecordingFailed(reason);
            }
        });
    }

    private String getPermissionDeniedForRecordingMessage(boolean isMicEnabled)
    {
        if (isMicEnabled)
            return "MICROPHONE_PERMISSION_UNAVAILABLE";
        return "UNKNOWN";
    }

    public boolean showCameraPreviewAt(int x, int y) {
        return false;
    }

    public void hideCameraPreview() {

    }
}
