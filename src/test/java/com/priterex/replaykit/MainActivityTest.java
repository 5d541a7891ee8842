/*
 * Walks the debug screen through every button in one test, against the real handler singleton and
 * recording service, with the mic and consent prompts answered by RobolectricHost. The steps build
 * on each other: the quality is picked before the start, and path, preview, save and discard all
 * act on the clip recorded in between.
 */
package com.priterex.replaykit;

import static com.priterex.replaykit.RobolectricHost.await;
import static com.priterex.replaykit.RobolectricHost.idle;
import static com.priterex.replaykit.RobolectricHost.recorderOf;
import static com.priterex.replaykit.RobolectricHost.unityGot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.media.CamcorderProfile;
import android.provider.MediaStore;

import com.priterex.replaykit.internal.ScreenRecordingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/**
 * The debug screen: each button runs its call on the real handler.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static boolean logged(String text) {
        // Exact match on messages logged under the MainActivity tag.
        return ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(l -> l.msg.equals(text));
    }

    @Test
    public void eachButtonDoesItsJob() throws Exception {
        // Clears the handler left from an earlier test before the activity is made, since onCreate
        // sets Unity's current activity, which the handler takes as its context.
        RobolectricHost.freshStart();
        // Registered before any start so that the handler's bindService reaches this service.
        ScreenRecordingService service = RobolectricHost.registerRecordingService();
        // Medium (1) asks for 720p at most, so the 720p profile's bit rate is recorded.
        RobolectricHost.addCamcorderProfile(CamcorderProfile.QUALITY_1080P, 1920, 1080, 9000000);
        RobolectricHost.addCamcorderProfile(CamcorderProfile.QUALITY_720P, 1280, 720, 5000000);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        // Picks Medium, the choice that the 720p bit rate check below depends on.
        activity.findViewById(R.id.quality_med).performClick();
        activity.findViewById(R.id.initialise).performClick();
        assertTrue(unityGot("onInitialiseSuccess"));
        activity.findViewById(R.id.availability).performClick();
        assertTrue(logged("isAvailable :true"));

        activity.findViewById(R.id.start_recording).performClick();
        RobolectricHost.recordAfterPrompts(activity, service);
        // 5000000 is the 720p profile's bit rate, not the 1080p one's 9000000.
        assertEquals(5000000, shadowOf(recorderOf(service)).getVideoEncodingBitRate());

        activity.findViewById(R.id.stop_recording).performClick();
        // Stopping finishes off the main thread, so the test polls until Unity hears the path.
        await(() -> unityGot("onRecordingAvailable"));
        String path = ReplayKitHandler.getInstance().getRecordingPath();
        activity.findViewById(R.id.log_path).performClick();
        assertTrue(logged("Recording Path : " + path));

        activity.findViewById(R.id.preview).performClick();
        // Runs the main looper so that the preview's view intent is started before it is checked.
        idle();
        assertTrue(logged("previewRecording ? true"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        activity.findViewById(R.id.save_to_gallery).performClick();
        try (Cursor cursor = activity.getContentResolver().query(
                MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), null,
                MediaStore.Video.Media.TITLE + "=?", new String[]{"ReplayKitRecordedVideo"}, null)) {
            // Saving made exactly one video with this title.
            assertEquals(1, cursor.getCount());
        }

        activity.findViewById(R.id.discard).performClick();
        // path was read before discard, so it still names the deleted file.
        assertFalse(new File(path).exists());
    }
}
