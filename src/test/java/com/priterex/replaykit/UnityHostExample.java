package com.priterex.replaykit;

import static com.priterex.replaykit.RobolectricHost.answerConsent;
import static com.priterex.replaykit.RobolectricHost.await;
import static com.priterex.replaykit.RobolectricHost.idle;
import static com.priterex.replaykit.RobolectricHost.recordAfterPrompts;
import static com.priterex.replaykit.RobolectricHost.unityGot;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.cyralix.mdk.androidrecorder.AndroidRecorderUtils;
import com.priterex.replaykit.internal.ScreenRecordingService;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: runs the plug-in the way its users do, with Robolectric as the Android host and
 * RobolectricHost answering the system's prompts. Every log line, Unity's messages (tag "Unity")
 * included, is printed. Run it with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UnityHostExample {
    private ScreenRecordingService service;

    @Before
    public void setUp() throws Exception {
        // Set before freshStart, so log lines written during freshStart and
        // registerRecordingService are printed too.
        ShadowLog.stream = System.out;
        RobolectricHost.freshStart();
        // JUnit builds a new test instance for each method, so every test gets a service
        // registered by its own setUp run.
        service = RobolectricHost.registerRecordingService();
    }

    private static void step(String text) {
        Log.i("Example", "---- " + text);
    }

    @Test
    public void debugScreen() throws Exception {
        step("launching MainActivity, checking Medium");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.quality_med).performClick();
        // The array order is the press order, so the buttons after stop_recording are pressed only
        // once the wait below has seen onRecordingAvailable.
        int[] buttons = {R.id.initialise, R.id.availability, R.id.start_recording, R.id.stop_recording,
                R.id.log_path, R.id.preview, R.id.save_to_gallery, R.id.discard};
        for (int id : buttons) {
            step("pressing " + activity.getResources().getResourceEntryName(id));
            activity.findViewById(id).performClick();
            // A start_recording press is followed by recordAfterPrompts with this activity and the
            // service, and a stop_recording press by a wait for Unity's onRecordingAvailable
            // message; idle then runs after every press, these two included.
            if (id == R.id.start_recording) recordAfterPrompts(activity, service);
            if (id == R.id.stop_recording) await(() -> unityGot("onRecordingAvailable"));
            idle();
        }
    }

    @Test
    public void unityScriptsCallReplayKitHandler() throws Exception {
        // setupActivity runs onCreate, which sets UnityPlayer.currentActivity to this activity
        // before any handler call below.
        Activity unity = Robolectric.setupActivity(UnityPlayerActivity.class);
        ReplayKitHandler handler = ReplayKitHandler.getInstance();
        step("initialise");
        handler.initialise();
        step("startRecording(true, 2, 0.5f)");
        handler.startRecording(true, 2, 0.5f);
        recordAfterPrompts(unity, service);
        step("stopRecording");
        handler.stopRecording();
        await(() -> unityGot("onRecordingAvailable"));
        step("sharePreviewRecording");
        handler.sharePreviewRecording("My clip", "Look at this");
        // sharePreviewRecording starts a chooser; that chooser's EXTRA_INTENT extra holds the send
        // intent, whose extras are logged.
        Intent send = shadowOf(unity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Log.i("Example", "chooser for " + send + " " + send.getExtras());
        // discardRecording's return value is only logged, inside the step label.
        step("discardRecording: " + handler.discardRecording());
        step("stopRecording with nothing recording");
        // After the discard, stopRecording runs with no recording active, and no wait follows
        // because no onRecordingAvailable is looked for here.
        handler.stopRecording();
    }

    @Test
    public void unityScriptsCallAndroidRecorderUtils() throws Exception {
        AndroidRecorderUtils recorder = Robolectric.setupActivity(AndroidRecorderUtils.class);
        recorder.setFileCachePath(recorder.getCacheDir() + "/unity");
        recorder.setCallback("Recorder", "OnRecord");
        // Unlike the other tests, there is no recordAfterPrompts and no await:
        // answerConsent(recorder, true) follows startRecording, and stopRecording comes straight
        // after.
        recorder.startRecording();
        answerConsent(recorder, true);
        recorder.stopRecording();
    }
}
