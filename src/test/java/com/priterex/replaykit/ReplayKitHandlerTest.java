/*
 * Calls the ReplayKitHandler singleton as Unity's scripts would, hosted by a UnityPlayerActivity,
 * with the real recording service registered for binding and the system prompts answered by
 * RobolectricHost. Results are read where they land: the Unity log (messages such as
 * ReplayKitAndroidListener.onRecordingStarted("")), the recording service's MediaRecorder shadow,
 * the activity's started intents and the ContentResolver. Recording runs on its own threads, so
 * tests wait with await instead of checking at once.
 */
package com.priterex.replaykit;

import static com.priterex.replaykit.RobolectricHost.answerConsent;
import static com.priterex.replaykit.RobolectricHost.answerPermissions;
import static com.priterex.replaykit.RobolectricHost.await;
import static com.priterex.replaykit.RobolectricHost.idle;
import static com.priterex.replaykit.RobolectricHost.recordAfterPrompts;
import static com.priterex.replaykit.RobolectricHost.recorderOf;
import static com.priterex.replaykit.RobolectricHost.unityGot;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.MediaStore;

import com.priterex.replaykit.datatypes.RecorderProfile;
import com.priterex.replaykit.interfaces.IReplayKitListener;
import com.priterex.replaykit.internal.ScreenRecordingService;
import com.priterex.replaykit.utils.Helper;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Unity's scripts calling ReplayKitHandler: each call through the real fragments, controller,
 * service and listener.
 */
@RunWith(RobolectricTestRunner.class)
public class ReplayKitHandlerTest {
    private Activity activity;
    private ScreenRecordingService service;
    private ReplayKitHandler handler;

    @Before
    public void setUp() throws Exception {
        // Clears the singleton and FileProvider's cached roots kept from the last test, so that
        // getInstance below builds a new handler after this test's activity exists.
        RobolectricHost.freshStart();
        activity = Robolectric.setupActivity(UnityPlayerActivity.class);
        // Registered so that the handler's bindService reaches this service.
        service = RobolectricHost.registerRecordingService();
        handler = ReplayKitHandler.getInstance();
    }

    /** Records a clip with the prompts answered, stops it and returns the bytes written. */
    private byte[] recordClip() throws Exception {
        // The handler asks for the mic first and for consent second; recordAfterPrompts answers
        // both in that order.
        handler.startRecording(true, 1, -1);
        byte[] bytes = recordAfterPrompts(activity, service);
        handler.stopRecording();
        // Waits both for the recording flag to clear and for Unity to get the path, so callers can
        // read getRecordingPath at once.
        await(() -> !handler.isRecording() && unityGot("onRecordingAvailable"));
        return bytes;
    }

    @Test
    public void initialiseReachesUnity() {
        handler.initialise();
        assertTrue(unityGot("onInitialiseSuccess"));
    }

    @Test
    public void recordingApiIsAvailable() {
        assertTrue(handler.isRecordingApiAvailable());
    }

    @Test
    public void startRecordingAsksForMicAndConsentThenRecordsAtTheProfile() throws Exception {
        handler.startRecording(true, 1, -1);
        recordAfterPrompts(activity, service);

        assertTrue(handler.isRecording());
        ShadowMediaRecorder recorder = shadowOf(recorderOf(service));
        RecorderProfile profile = RecorderProfile.getRecorderProfile(activity, 5, -1);
        // The file is named by digits alone, with .mp4, in the app's private Movies folder.
        assertTrue(recorder.getOutputPath().matches(Helper.getRecordingsFolder(activity, false) + "/\\d+\\.mp4"));
        // No camcorder profiles are added in this class, so these values are whatever
        // getRecorderProfile builds for 5 and -1.
        assertEquals(profile.width, recorder.getVideoWidth());
        assertEquals(profile.height, recorder.getVideoHeight());
        assertEquals(profile.videoBitRate, recorder.getVideoEncodingBitRate());
        // With app audio priority off, sound comes from the microphone.
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        // the foreground notification's small icon must be a drawable, or a device refuses it
        assertNotNull(shadowOf(service).getLastForegroundNotification().getSmallIcon().loadDrawable(service));

        handler.startRecording(true, 1, -1);
        // A second start while recording logs exactly this line.
        assertTrue(ShadowLog.getLogsForTag("ReplayKitHandler").stream().anyMatch(l -> l.msg.equals("Already recording in progress!")));

        handler.stopRecording();
        await(() -> !handler.isRecording());
        // Clearing the log makes the onRecordingStarted wait below see only the next start.
        ShadowLog.clear();
        handler.setIsAppAudioPriorityOverMicrophone(true);
        handler.startRecording(true, 1, -1);
        // The mic grant made by answerPermissions stays in the application, so this start raises
        // no permission prompt; the null below shows that consent is not asked for again either.
        idle();
        assertNull("consent is reused", shadowOf(activity).getNextStartedActivityForResult());
        await(() -> unityGot("onRecordingStarted"));
        // App audio priority switches the audio source from MIC to CAMCORDER.
        assertEquals(MediaRecorder.AudioSource.CAMCORDER, shadowOf(recorderOf(service)).getAudioSource());
    }

    @Test
    public void stopRecordingMakesTheRecordingAvailable() throws Exception {
        recordClip();
        List<String> messages = ShadowLog.getLogsForTag("Unity").stream().map(l -> l.msg).collect(Collectors.toList());
        String path = handler.getRecordingPath();
        // indexOf gives -1 for a missing message, so the next check guards this order check
        // against a missing stopped event.
        assertTrue(messages.indexOf("ReplayKitAndroidListener.onRecordingStopped(\"\")")
                < messages.indexOf("ReplayKitAndroidListener.onRecordingAvailable(\"" + path + "\")"));
        assertTrue(messages.indexOf("ReplayKitAndroidListener.onRecordingStopped(\"\")") >= 0);
        assertTrue(handler.isPreviewAvailable());
        // The file stays on disk after stop, for preview, save and discard.
        assertTrue(new File(path).exists());
    }

    @Test
    public void previewRecordingViewsTheVideoThroughTheFileProvider() throws Exception {
        byte[] bytes = recordClip();
        assertTrue(handler.previewRecording());
        // Runs the main looper so that the view intent is started before it is read.
        idle();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/mp4", view.getType());
        assertEquals(ContentResolver.SCHEME_CONTENT, view.getData().getScheme());
        // The content URI serves exactly the bytes that encode wrote into the recording.
        assertArrayEquals(bytes, read(view.getData()));
    }

    @Test
    public void discardRecordingDeletesTheFileOnce() throws Exception {
        recordClip();
        File file = new File(handler.getRecordingPath());
        assertTrue(handler.discardRecording());
        assertFalse(file.exists());
        // After discard the path is null, so a second discard has nothing to delete and returns
        // false.
        assertNull(handler.getRecordingPath());
        assertFalse(handler.discardRecording());
    }

    @Test
    public void savePreviewRecordingToGalleryMakesAMediaStoreEntry() throws Exception {
        byte[] bytes = recordClip();
        handler.savePreviewRecordingToGallery("clip");
        // The title passed in becomes the MediaStore entry's TITLE, which the query below matches.
        assertTrue(unityGot("onPreviewSaveSuccess"));
        Uri videos = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        try (Cursor cursor = activity.getContentResolver().query(videos,
                new String[]{MediaStore.Video.Media._ID, MediaStore.Video.Media.RELATIVE_PATH, MediaStore.Video.Media.IS_PENDING},
                MediaStore.Video.Media.TITLE + "=?", new String[]{"clip"}, null)) {
            assertTrue(cursor.moveToFirst());
            // RELATIVE_PATH puts the video under Movies/ReplayKit in shared storage.
            assertTrue(cursor.getString(1).startsWith("Movies/ReplayKit"));
            // IS_PENDING 0 means the entry is finished and visible to other apps.
            assertEquals(0, cursor.getInt(2));
            assertArrayEquals(bytes, read(ContentUris.withAppendedId(videos, cursor.getLong(0))));
        }
    }

    @Test
    public void sharePreviewRecordingStartsAChooser() throws Exception {
        recordClip();
        handler.sharePreviewRecording("s", "t");
        // The chooser wraps the send intent in EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("s", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("t", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(ContentResolver.SCHEME_CONTENT, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class).getScheme());
        // Without the read grant, the receiving app could not open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void setListenerTakesTheEventsFromUnity() {
        List<String> events = new ArrayList<>();
        // A dynamic proxy stands in for the listener, recording each called method's name and
        // returning null, which every void method of the interface accepts.
        handler.setListener((IReplayKitListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IReplayKitListener.class}, (proxy, method, args) -> events.add(method.getName()) ? null : null));
        handler.initialise();
        assertEquals(List.of("onInitialiseSuccess"), events);
        // Once a listener is set, events go to it instead of to Unity.
        assertFalse(unityGot("onInitialiseSuccess"));
    }

    @Test
    public void refusedPromptsFailTheRecording() throws Exception {
        handler.startRecording(true, 1, -1);
        answerPermissions(activity, false);
        // A refused mic fails the recording with this reason, and no consent prompt follows.
        assertTrue(unityGot("onRecordingFailed(\"MICROPHONE_PERMISSION_UNAVAILABLE\")"));
        assertNull("no consent is asked", shadowOf(activity).getNextStartedActivityForResult());

        handler.startRecording(true, 1, -1);
        answerPermissions(activity, true);
        answerConsent(activity, false);
        // With the mic granted, a refused consent fails with this reason and leaves nothing
        // recording.
        assertTrue(unityGot("onRecordingFailed(\"SCREEN_RECORDING_PERMISSION_UNAVAILABLE\")"));
        assertFalse(handler.isRecording());
    }

    @Test
    public void callsWithNoRecordingReportOrDoNothing() {
        // Without a recording, stop and save report failures to Unity, while preview returns false
        // and share starts nothing.
        handler.stopRecording();
        assertTrue(unityGot("onRecordingFailed"));
        handler.savePreviewRecordingToGallery("clip");
        assertTrue(unityGot("onPreviewSaveFailed(\"PREVIEW_UNAVAILABLE\")"));
        assertFalse(handler.previewRecording());
        handler.sharePreviewRecording("s", "t");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private byte[] read(Uri uri) throws Exception {
        // Reads through the ContentResolver, as a receiving app would through the content URI.
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }
}
