/*
 * Click handler that turns the checked quality button into 0 (low), 1 (medium) or 2 (high), or -1
 * when none is checked, then starts a recording with the microphone on and a bit-rate factor of
 * -1.
 */
package com.priterex.replaykit;

import android.view.View;

class StartRecordingClickListener implements View.OnClickListener {
	MainActivity mainActivity;

	StartRecordingClickListener(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	@Override
	public void onClick(View view) {
		int videoQuality = -1;
		switch (mainActivity.getRadioGroup().getCheckedRadioButtonId()) {
			case R.id.quality_low:
				videoQuality = 0;
				break;
			case R.id.quality_high:
				videoQuality = 2;
				break;
			case R.id.quality_med:
				videoQuality = 1;
				break;
		}
		ReplayKitHandler.getInstance().startRecording(true, videoQuality, -1);
	}
}
