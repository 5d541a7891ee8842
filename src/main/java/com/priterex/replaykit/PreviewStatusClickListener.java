/*
 * Click handler that tries to open the cached recording in a video player and logs whether that
 * launch was queued.
 */
package com.priterex.replaykit;

import android.util.Log;
import android.view.View;

class PreviewStatusClickListener implements View.OnClickListener {
	MainActivity mainActivity;

	PreviewStatusClickListener(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	@Override
	public void onClick(View view) {
		Log.d("MainActivity", "previewRecording ? " + ReplayKitHandler.getInstance().previewRecording());
	}
}
