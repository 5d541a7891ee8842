/*
 * Checks how RecorderProfile.getRecorderProfile turns a requested camcorder quality level and a
 * quality factor into capture width, height, bit rate and frame rate. With no profile registered,
 * it keeps the raw screen size and applies fixed defaults. The other tests register profiles
 * through RobolectricHost.addCamcorderProfile, and the best level up to the requested one is
 * chosen and caps the screen size, its sides swapped for portrait. The factor blends the bit rate,
 * and one test installs a shadow that makes missing levels throw, as they do on a device.
 */
package com.priterex.replaykit.datatypes;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Point;
import android.media.CamcorderProfile;

import com.priterex.replaykit.RobolectricHost;
import com.priterex.replaykit.utils.Helper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;

/**
 * The capture size and bit rate rules; the default screen is portrait, 320 x 470.
 */
@RunWith(RobolectricTestRunner.class)
public class RecorderProfileTest {
    /**
     * Helper.getRawScreenSize reads the screen from this application, so expected sizes follow the
     * configured display rather than fixed numbers.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void withNoCamcorderProfileTheScreenIsRecordedAtDefaults() {
        Point screen = Helper.getRawScreenSize(context);
        RecorderProfile profile = RecorderProfile.getRecorderProfile(context, CamcorderProfile.QUALITY_1080P, 0.5f);
        assertEquals(screen.x, profile.width);
        assertEquals(screen.y, profile.height);
        // 4,000,000 bps, 30 fps and profileQuality -1 are what the call gives when no profile is
        // registered.
        assertEquals(4000000, profile.videoBitRate);
        assertEquals(30, profile.videoFrameRate);
        assertEquals(-1, profile.profileQuality);
    }

    @Test
    public void theBestProfileUpToTheRequestedOneCapsTheScreenSize() {
        Point screen = Helper.getRawScreenSize(context);
        RobolectricHost.addCamcorderProfile(CamcorderProfile.QUALITY_1080P, 1920, 1080, 9000000);
        RobolectricHost.addCamcorderProfile(CamcorderProfile.QUALITY_720P, 1280, 720, 5000000);
        RobolectricHost.addCamcorderProfile(CamcorderProfile.QUALITY_480P, 200, 100, 1000000);

        // 720P is registered, so it is used as it is. The 320 x 470 screen fits inside 720 x 1280,
        // the profile with its sides swapped for portrait, so the screen size stays. Factor -1
        // keeps the profile's own 5,000,000 bit rate, and the 24 fps, unlike the default 30, comes
        // from the profile as registered.
        RecorderProfile fits = RecorderProfile.getRecorderProfile(context, CamcorderProfile.QUALITY_720P, -1);
        assertEquals(CamcorderProfile.QUALITY_720P, fits.profileQuality);
        assertEquals(screen.x, fits.width);
        assertEquals(screen.y, fits.height);
        assertEquals(5000000, fits.videoBitRate);
        assertEquals(24, fits.videoFrameRate);

        // in portrait the profile's sides are swapped
        RecorderProfile capped = RecorderProfile.getRecorderProfile(context, CamcorderProfile.QUALITY_480P, -1);
        // 480P's 200 x 100 becomes 100 x 200 in portrait, and both sides are below those of the
        // 320 x 470 screen, so each side is capped.
        assertEquals(100, capped.width);
        assertEquals(200, capped.height);
    }

    @Test
    public void qualityBlendsTheBitRateRangeUpToTheProfilesOwn() {
        RobolectricHost.addCamcorderProfile(CamcorderProfile.QUALITY_720P, 1280, 720, 3000000);
        // With the profile at 3,000,000, factor 0.5 giving 2,750,000 means the range starts at
        // 2,500,000: 2,500,000 + 0.5 x 500,000. Factor 1 reaches the profile's own rate.
        assertEquals(2750000, RecorderProfile.getRecorderProfile(context, CamcorderProfile.QUALITY_720P, 0.5f).videoBitRate);
        assertEquals(3000000, RecorderProfile.getRecorderProfile(context, CamcorderProfile.QUALITY_720P, 1f).videoBitRate);
        // A negative factor gives the profile's own rate, the same as factor 1.
        assertEquals(3000000, RecorderProfile.getRecorderProfile(context, CamcorderProfile.QUALITY_720P, -1f).videoBitRate);
    }

    @Test
    @Config(shadows = DeviceCamcorderProfile.class)
    public void levelsTheDeviceLacksAreSkipped() {
        RobolectricHost.addCamcorderProfile(CamcorderProfile.QUALITY_LOW, 176, 144, 500000);
        // Only QUALITY_LOW exists, so the shadow throws for 1080P and for the other missing
        // levels; those levels are skipped rather than failing the call.
        assertEquals(CamcorderProfile.QUALITY_LOW, RecorderProfile.getRecorderProfile(context, CamcorderProfile.QUALITY_1080P, -1).profileQuality);
        RobolectricHost.addCamcorderProfile(CamcorderProfile.QUALITY_720P, 1280, 720, 3000000);
        // Once 720P is added it wins over LOW, so the highest level present at or below the
        // request is taken.
        assertEquals(CamcorderProfile.QUALITY_720P, RecorderProfile.getRecorderProfile(context, CamcorderProfile.QUALITY_1080P, -1).profileQuality);
    }

    /** As on a device, asking for a level the camera lacks throws instead of giving null. */
    @Implements(CamcorderProfile.class)
    public static class DeviceCamcorderProfile extends ShadowCamcorderProfile {
        @Implementation
        protected static CamcorderProfile get(int cameraId, int quality) {
            // ShadowCamcorderProfile.get gives null for a level no test registered; this turns
            // that null into a throw, but only in tests that name this shadow in @Config.
            CamcorderProfile profile = ShadowCamcorderProfile.get(cameraId, quality);
            if (profile == null) throw new RuntimeException("Error retrieving camcorder profile params");
            return profile;
        }
    }
}
