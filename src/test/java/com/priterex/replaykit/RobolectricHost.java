package com.priterex.replaykit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.PermissionEnforcer;

import androidx.core.content.FileProvider;

import com.priterex.replaykit.internal.ScreenRecordingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric, shared by the tests and the example: it answers the system's
 * permission and consent prompts, creates and registers the bound recording service, and writes
 * the bytes that a device's encoder would.
 */
public class RobolectricHost {

    /**
     * Robolectric keeps static fields from one test to the next, with a new storage folder each
     * time: forget the handler singleton (and its old activity) and FileProvider's cached roots.
     */
    public static void freshStart() throws Exception {
        // The handler singleton must be forgotten, or it keeps the previous test's activity.
        clearStatic(ReplayKitHandler.class, "INSTANCE");
        // The field name must match androidx FileProvider's private cache field; renaming it there
        // breaks this reflection.
        clearStatic(FileProvider.class, "sCache");
    }

    private static void clearStatic(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        // A Map is cleared in place rather than replaced, so a final field works too.
        if (field.get(null) instanceof Map) ((Map<?, ?>) field.get(null)).clear();
        else field.set(null, null);
    }

    /** Creates the recording service and lets bindService reach it, as the system would. */
    public static ScreenRecordingService registerRecordingService() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScreenRecordingService.class);
        // create() runs the service's onCreate before it is bound.
        ScreenRecordingService service = Robolectric.buildService(ScreenRecordingService.class, intent).create().get();
        // Binding this intent now returns this service's binder, as the system would.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), service.onBind(intent));
        return service;
    }

    /** Answers the pending runtime permission prompt: everything granted or everything refused. */
    public static void answerPermissions(Activity activity, boolean grant) {
        idle();
        // A prompt must be pending, or request is null and this throws.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // A grant also updates the app's permission state, so later checkSelfPermission calls see
        // it; a denial changes nothing.
        if (grant) shadowOf(activity.getApplication()).grantPermissions(names);
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer);
        idle();
    }

    /** Answers the pending screen capture consent prompt; an accepted one carries a projection. */
    public static void answerConsent(Activity activity, boolean accept) {
        // Idling first lets posted work start the prompt before it is looked up.
        idle();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent,
                accept ? Activity.RESULT_OK : Activity.RESULT_CANCELED, accept ? consent() : null);
        idle();
    }

    /**
     * The system's part while a recording starts: grants the mic, accepts the consent, waits until
     * Unity hears that recording started, then writes the encoder's bytes and returns them.
     */
    public static byte[] recordAfterPrompts(Activity activity, ScreenRecordingService service) throws Exception {
        answerPermissions(activity, true);
        answerConsent(activity, true);
        // The recorder exists only after the start; before that recorderOf returns null.
        await(() -> unityGot("onRecordingStarted"));
        return encode(recorderOf(service));
    }

    /** The data of an accepted consent prompt: it holds the system's projection token. */
    public static Intent consent() {
        Bundle extras = new Bundle();
        // The projection is read from the binder under EXTRA_MEDIA_PROJECTION.
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Projection());
        return new Intent().putExtras(extras);
    }

    /** The recording service's MediaRecorder, while it records. */
    public static MediaRecorder recorderOf(Object owner) throws Exception {
        // getDeclaredField looks only at the owner's own class, so the field must be declared
        // there under this name.
        Field field = owner.getClass().getDeclaredField("mMediaRecorder");
        field.setAccessible(true);
        // This is null whenever the owner is not recording.
        return (MediaRecorder) field.get(owner);
    }

    /** Writes what the device's encoder would into the recorder's output file. */
    public static byte[] encode(MediaRecorder recorder) throws Exception {
        // Any bytes will do; the tests compare them with what is read back later.
        byte[] bytes = ("frames of " + recorder).getBytes();
        // The output folder must already exist, since FileOutputStream creates no folders.
        try (FileOutputStream out = new FileOutputStream(shadowOf(recorder).getOutputPath())) {
            out.write(bytes);
        }
        return bytes;
    }

    /** The device's back camera offers this camcorder profile; sizes are given in landscape. */
    public static void addCamcorderProfile(int quality, int width, int height, int bitRate) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // The profile lookup uses camera id 0, so that camera is registered as back-facing.
        ShadowCamera.addCameraInfo(0, info);
        // Besides the given size and bit rate, the profile is MPEG-4/H.264 at 24 fps with AAC at
        // 96000 bit/s, 44100 Hz and 2 channels.
        ShadowCamcorderProfile.addProfile(0, quality, ShadowCamcorderProfile.createProfile(0, quality,
                MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, bitRate, 24, width, height,
                MediaRecorder.AudioEncoder.AAC, 96000, 44100, 2));
    }

    /** Whether Unity got a message whose text contains this, e.g. "onRecordingStarted". */
    public static boolean unityGot(String text) {
        // This matches a substring, so "onRecordingFailed" matches any reason.
        return ShadowLog.getLogsForTag("Unity").stream().anyMatch(item -> item.msg.contains(text));
    }

    /** Runs the main looper until the condition holds; recording runs on its own threads. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // It makes at most 500 tries with 10 ms sleeps, about 5 s plus looper time.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        // A last check after the final try, so a condition met on that try still passes.
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    public static void idle() {
        // This runs the tasks already posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The system's projection token, with neutral answers. */
    private static class Projection extends IMediaProjection.Stub {
        Projection() {
            // The Stub constructor takes a PermissionEnforcer, built here from the application.
            super(PermissionEnforcer.fromContext(RuntimeEnvironment.getApplication()));
        }

        @Override public void start(IMediaProjectionCallback callback) { }
        @Override public void stop() { }
        /**
         * No audio capture is offered, so only the mic or app audio settings apply.
         */
        @Override public boolean canProjectAudio() { return false; }
        @Override public boolean canProjectVideo() { return true; }
        @Override public boolean canProjectSecureVideo() { return false; }
        @Override public int applyVirtualDisplayFlags(int flags) { return flags; }
        @Override public void registerCallback(IMediaProjectionCallback callback) { }
        @Override public void unregisterCallback(IMediaProjectionCallback callback) { }
        @Override public ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
        /**
         * -1 stands for no task.
         */
        @Override public int getTaskId() { return -1; }
        @Override public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) { }
        @Override public void setTaskId(int taskId) { }
        /**
         * The token reports itself as valid throughout.
         */
        @Override public boolean isValid() { return true; }
        @Override public void notifyVirtualDisplayCreated(int displayId) { }
    }
}
