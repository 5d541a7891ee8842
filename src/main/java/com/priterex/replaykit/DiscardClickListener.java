/*
 * Click handler that deletes the cached recording, if any, through the shared ReplayKitHandler and
 * drops its stored path.
 */
package com.priterex.replaykit;

import android.view.View;

class DiscardClickListener implements View.OnClickListener {
	MainActivity mainActivity;

	DiscardClickListener(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	@Override
	public void onClick(View view) {
		ReplayKitHandler.getInstance().discardRecording();
	}
}
