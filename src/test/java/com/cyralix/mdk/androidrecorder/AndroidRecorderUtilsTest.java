/*
 * Drives the recorder activity the way Unity's scripts do, through its public calls, and checks
 * the results in Robolectric's shadows: the MediaRecorder held inside the HBRecorder, HBRecorder's
 * log, the Unity message log, started activities and scanned paths. A recording begins only once
 * the consent prompt that startRecording launches is answered, so each recording test calls
 * askToRecord and then RobolectricHost.answerConsent.
 */
package com.cyralix.mdk.androidrecorder;

import static android.Manifest.permission.RECORD_AUDIO;
import static com.priterex.replaykit.RobolectricHost.answerConsent;
import static com.priterex.replaykit.RobolectricHost.recorderOf;
import static com.priterex.replaykit.RobolectricHost.unityGot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;

import com.hbisoft.hbrecorder.HBRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;

/**
 * Unity's scripts calling AndroidRecorderUtils, which records through HBRecorder.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidRecorderUtilsTest {
    /**
     * JUnit makes a new test object for each test, so every test gets its own freshly set up
     * activity and clips folder.
     */
    private final AndroidRecorderUtils activity = Robolectric.setupActivity(AndroidRecorderUtils.class);
    private final File dir = new File(activity.getCacheDir(), "clips");

    /**
     * Matches by substring, so a log message only needs to contain the text.
     */
    private boolean hbLogged(String text) {
        return ShadowLog.getLogsForTag("HBRecorder").stream().anyMatch(l -> l.msg.contains(text));
    }

    /** What Unity's script does before recording: the folder, the callback and the start. */
    private void askToRecord() {
        activity.setFileCachePath(dir.getPath());
        activity.setCallback("Recorder", "OnRecord");
        activity.startRecording();
        // peek leaves the consent request queued, so answerConsent can still take and answer it.
        assertEquals(AndroidRecorderUtils.SCREEN_RECORD_REQUEST_CODE,
                shadowOf(activity).peekNextStartedActivityForResult().requestCode);
    }

    @Test
    public void startRecordingRecordsIntoTheCacheFolderOnConsent() throws Exception {
        askToRecord();
        answerConsent(activity, true);
        // Read from the HBRecorder's private mMediaRecorder field, which is null when no recorder
        // was made.
        ShadowMediaRecorder recorder = shadowOf(recorderOf(activity.hbRecorder));
        // The clip goes into the folder given by setFileCachePath, under the fixed name
        // record.mp4.
        assertEquals(dir + "/record.mp4", recorder.getOutputPath());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertTrue(hbLogged("HBRecorderOnStart"));
    }

    @Test
    public void stopRecordingReleasesTheRecorderAndTellsUnity() throws Exception {
        askToRecord();
        answerConsent(activity, true);
        MediaRecorder recorder = recorderOf(activity.hbRecorder);
        activity.stopRecording();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        // The message reaches the game object and method set by setCallback, here
        // Recorder.OnRecord, with the text stop_record.
        assertTrue(unityGot("Recorder.OnRecord(\"stop_record\")"));
    }

    @Test
    public void permissionsAreAskedOnlyWhenMissing() {
        assertFalse(activity.hasPermission(RECORD_AUDIO));
        activity.requestPermission(RECORD_AUDIO);
        // getNext removes the first prompt from the queue, so the null below can only come from
        // the second request.
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());

        shadowOf(activity.getApplication()).grantPermissions(RECORD_AUDIO);
        assertTrue(activity.hasPermission(RECORD_AUDIO));
        activity.requestPermission(RECORD_AUDIO);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void refreshGalleryScansTheFile() {
        activity.refreshGallery("/sdcard/Movies/record.mp4");
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains("/sdcard/Movies/record.mp4"));
    }

    @Test
    public void aRefusedOrFailedStartRecordsNothing() throws Exception {
        askToRecord();
        answerConsent(activity, false);
        assertNull(recorderOf(activity.hbRecorder));
        // A refused consent sends Unity nothing at all.
        assertTrue(ShadowLog.getLogsForTag("Unity").isEmpty());

        // consent without the system's projection token: the start fails
        activity.startRecording();
        // RESULT_OK with an empty Intent: consent is given, but no projection binder is inside,
        // unlike RobolectricHost.consent.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        // HBRecorder logs this error code, and the start callback is never logged.
        assertTrue(hbLogged(HBRecorder.ERROR_NO_PROJECTION + " "));
        assertFalse(hbLogged("HBRecorderOnStart"));
        activity.stopRecording();
        // Stopping after a failed start tells Unity nothing.
        assertFalse(unityGot("stop_record"));
    }
}
