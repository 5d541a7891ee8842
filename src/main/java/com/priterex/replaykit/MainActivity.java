package com.priterex.replaykit;

import android.app.Activity;
import android.os.Bundle;
import android.widget.RadioGroup;

import com.unity3d.player.UnityPlayer;

/**
 * Debug screen: a quality choice and one button for each handler call.
 */
public class MainActivity extends Activity {
	private RadioGroup radioGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The handler takes Unity's current activity as its context when it is first used.
		UnityPlayer.currentActivity = this;
		setContentView(R.layout.activity_main);
		// This must come after setContentView, or findViewById returns null.
		radioGroup = findViewById(R.id.quality_group);
		// Every id used here must exist in activity_main, or setOnClickListener is called on null.
		findViewById(R.id.initialise).setOnClickListener(new InitialiseClickListener(this));
		findViewById(R.id.availability).setOnClickListener(new AvailabilityClickListener(this));
		findViewById(R.id.start_recording).setOnClickListener(new StartRecordingClickListener(this));
		findViewById(R.id.stop_recording).setOnClickListener(new StopRecordingClickListener(this));
		findViewById(R.id.preview).setOnClickListener(new PreviewStatusClickListener(this));
		findViewById(R.id.discard).setOnClickListener(new DiscardClickListener(this));
		findViewById(R.id.log_path).setOnClickListener(new LogPathClickListener(this));
		findViewById(R.id.save_to_gallery).setOnClickListener(new SaveToGalleryClickListener(this));
	}

	/**
	 * Package-private accessor for the quality choice; it stays null until onCreate has run.
	 */
	RadioGroup getRadioGroup() {
		return radioGroup;
	}
}
