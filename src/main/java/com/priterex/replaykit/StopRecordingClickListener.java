/*
 * Click handler that asks the shared ReplayKitHandler to stop the current recording.
 */
package com.priterex.replaykit;

import android.view.View;

class StopRecordingClickListener implements View.OnClickListener {
	MainActivity mainActivity;

	StopRecordingClickListener(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	@Override
	public void onClick(View view) {
		ReplayKitHandler.getInstance().stopRecording();
	}
}
