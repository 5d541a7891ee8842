package com.priterex.replaykit.interfaces;

import android.content.Intent;

/**
 * Answer to the screen capture consent prompt; a grant carries the consent data for the projection.
 */
public interface IScreenRecorderPermissionRequestCallback {
    /**
     * The grant data holds the projection token under EXTRA_MEDIA_PROJECTION.
     */
    void onScreenRecordingPermissionGranted(Intent data);

    void onScreenRecordingPermissionDenied(String reason);
}
