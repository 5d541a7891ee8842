/*
 * Click handler that logs whether the shared ReplayKitHandler reports screen recording as
 * available on this Android version.
 */
package com.priterex.replaykit;

import android.util.Log;
import android.view.View;

class AvailabilityClickListener implements View.OnClickListener {
	MainActivity mainActivity;

	AvailabilityClickListener(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	@Override
	public void onClick(View view) {
		Log.d("MainActivity", "isAvailable :" + ReplayKitHandler.getInstance().isRecordingApiAvailable());
	}
}
