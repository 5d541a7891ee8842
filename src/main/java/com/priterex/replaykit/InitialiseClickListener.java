/*
 * Click handler that runs the shared ReplayKitHandler's initialisation, which reports success to
 * its listener right away.
 */
package com.priterex.replaykit;

import android.view.View;

class InitialiseClickListener implements View.OnClickListener {
	MainActivity mainActivity;

	InitialiseClickListener(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	@Override
	public void onClick(View view) {
		ReplayKitHandler.getInstance().initialise();
	}
}
