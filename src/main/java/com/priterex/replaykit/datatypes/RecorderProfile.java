/*
 * Builds the video settings for a screen recording. It picks the highest camcorder profile that
 * the device supports and that is not above the caller's limit, falling back to QUALITY_LOW. It
 * then turns the profile's frame size to match the screen's orientation and caps it at the screen
 * size. The bit rate comes from a quality factor applied to a per-level range. If no profile can
 * be fetched, it uses the screen size, 4000000 bps, 30 fps and profileQuality -1.
 */
package com.priterex.replaykit.datatypes;

import android.content.Context;
import android.graphics.Point;
import android.media.CamcorderProfile;
import android.util.Log;
import android.util.Range;

import com.priterex.replaykit.utils.Helper;

import java.util.HashMap;
import java.util.Map;

public class RecorderProfile {

    public int width;
    public int height;
    public int videoBitRate;
    public int videoFrameRate;
    public int profileQuality;

    /**
     * Ordered from highest to lowest quality, so the first level found while scanning is the best
     * one allowed.
     */
    public static final int[] allProfiles = {CamcorderProfile.QUALITY_1080P,
                                             CamcorderProfile.QUALITY_720P,
                                             CamcorderProfile.QUALITY_480P};

    /**
     * Bit rate bounds in bits per second, keyed by quality level. QUALITY_LOW is listed because
     * the fallback can land on it.
     */
    private static final Map<Integer, Range<Integer>> bitRateMapping = new HashMap<>();

    static {
        bitRateMapping.put(CamcorderProfile.QUALITY_1080P, new Range<>(4000000, 8000000));
        bitRateMapping.put(CamcorderProfile.QUALITY_720P, new Range<>(1500000, 4000000));
        bitRateMapping.put(CamcorderProfile.QUALITY_480P, new Range<>(1200000, 1500000));
        bitRateMapping.put(CamcorderProfile.QUALITY_LOW, new Range<>(400000, 1000000));
    }

    /**
     * maxResolution is compared directly against CamcorderProfile quality constants. A negative
     * quality keeps the profile's own bit rate.
     */
    public static RecorderProfile getRecorderProfile(Context context, int maxResolution, float quality) {

        CamcorderProfile profile = null;
        RecorderProfile recorderProfile = new RecorderProfile();
        try {
            // iterate over all profiles and break whenever we find a match.
            for (int camcorderProfile : allProfiles) {
                // Relies on the numeric order of the quality constants so that levels above
                // maxResolution are skipped; allProfiles runs from highest to lowest, so the first
                // one the device has wins (get throws for a level it lacks).
                if (camcorderProfile <= maxResolution && CamcorderProfile.hasProfile(camcorderProfile)) {
                    profile = CamcorderProfile.get(camcorderProfile);
                    if (profile != null) break;
                }
            }
            // If QUALITY_LOW also fails, the exception is caught below and profile stays null,
            // which selects the default branch.
            if (profile == null) {
                profile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
            }
        } catch (Exception e) {
            Log.e("RecorderProfile", "Error fetching Camcorder profile : " + e.getMessage());
        }
        Point screenInfo = Helper.getRawScreenSize(context);
        boolean isLandscape = Helper.isLandscape(context);
        if (profile != null) {
            Log.d("RecorderProfile", "Bit rate : "+ profile.audioBitRate + " Sample Rate : " + profile.audioSampleRate + " Channels : "+ profile.audioChannels);
            // The profile reports a landscape frame, so its width and height are swapped in
            // portrait to match the screen's axes.
            int profileWidth = isLandscape ? profile.videoFrameWidth: profile.videoFrameHeight;
            int profileHeight = isLandscape ? profile.videoFrameHeight: profile.videoFrameWidth;
            // Both sides must cover the screen to record at screen size; otherwise the whole
            // profile size is used. Screen 1280x720 with profile 1920x1080 gives 1280x720; screen
            // 2400x1080 with that profile gives 1920x1080.
            if (profileWidth >= screenInfo.x && profileHeight >= screenInfo.y) {
                recorderProfile.width = screenInfo.x;
                recorderProfile.height = screenInfo.y;
            } else {
                recorderProfile.width = profileWidth;
                recorderProfile.height = profileHeight;
            }
            recorderProfile.videoBitRate = getPreferredBitRate(profile.quality, profile.videoBitRate, quality);
            recorderProfile.videoFrameRate = profile.videoFrameRate;
            recorderProfile.profileQuality = profile.quality;
        } else {
            Log.e("RecorderProfile", "Didn't find any camcorder profiles. Setting default settings");
            recorderProfile.width = screenInfo.x;
            recorderProfile.height = screenInfo.y;
            recorderProfile.videoBitRate = 4000000;
            recorderProfile.videoFrameRate = 30;
            // -1 marks that no camcorder profile was used.
            recorderProfile.profileQuality = -1;
        }
        return recorderProfile;
    }

    /**
     * Linear interpolation inside the level's range. For 720P with quality 0.5 this is 1500000 +
     * 2500000 * 0.5 = 2750000, then capped by the profile's bit rate. A level missing from the
     * map, or a negative quality, returns the profile's bit rate unchanged.
     */
    private static int getPreferredBitRate(int profileQuality, int defaultBitRate, float quality) {
        if (quality < 0) return defaultBitRate;

        Range<Integer> defaultRange = bitRateMapping.get(profileQuality);
        if (defaultRange == null) return defaultBitRate;

        int bitRate = (int) (defaultRange.getLower() + (defaultRange.getUpper() - defaultRange.getLower()) * quality);
        // Even a quality above 1 cannot push the result past the profile's own bit rate.
        return Math.min(bitRate, defaultBitRate);
    }

    @Override
    public String toString() {
        return "Width : " + width + " Height : " + height + " Bitrate : " + videoBitRate + " FrameRate : " + videoFrameRate;
    }
}
