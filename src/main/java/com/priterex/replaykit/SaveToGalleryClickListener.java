/*
 * Click handler that logs the cached recording path, then asks the shared ReplayKitHandler to save
 * that recording to the gallery under the fixed name ReplayKitRecordedVideo.
 */
package com.priterex.replaykit;

import android.util.Log;
import android.view.View;

class SaveToGalleryClickListener implements View.OnClickListener {
	MainActivity mainActivity;

	SaveToGalleryClickListener(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	@Override
	public void onClick(View view) {
		Log.d("MainActivity", "Recording Path : " + ReplayKitHandler.getInstance().getRecordingPath());
		ReplayKitHandler.getInstance().savePreviewRecordingToGallery("ReplayKitRecordedVideo");
	}
}
