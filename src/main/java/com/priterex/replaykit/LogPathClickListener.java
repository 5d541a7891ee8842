/*
 * Click handler that logs the shared ReplayKitHandler's cached recording path, which is null when
 * no recording is held.
 */
package com.priterex.replaykit;

import android.util.Log;
import android.view.View;

class LogPathClickListener implements View.OnClickListener {
	MainActivity mainActivity;

	LogPathClickListener(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	@Override
	public void onClick(View view) {
		Log.d("MainActivity", "Recording Path : " + ReplayKitHandler.getInstance().getRecordingPath());
	}
}
