/*
 * Runs extraction when the activity is created: setupUIThread builds the dialogs and handler
 * first, then extractAssets copies changed assets; extractAssets logs its IOException and shows
 * the error dialog itself, so the catch stays empty.
 */
package com.elrorio.copilot.util;

import android.os.Bundle;

import com.elrorio.copilot.CommonCopilotActivity;
import com.elrorio.copilot.R;

import java.io.IOException;

public class AssetExtractionTestActivity extends CommonCopilotActivity {
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		// Must come before extractAssets, which otherwise throws at once.
		AssetExtraction.setupUIThread(this);
		try {
			AssetExtraction.extractAssets(this);
		} catch (IOException e) {}
	}

	@Override
	public void setBacklight(boolean enable) {}
}
