package com.elrorio.copilot;

import android.content.Context;
import android.view.View;

/**
 * The splash screen shown while CoPilot loads: the portrait image when the view is taller than
 * wide, the landscape one otherwise, filling the view.
 */
public class CoPilot_Splash_View extends View {

	public CoPilot_Splash_View(Context context) {
		super(context);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		setBackgroundResource(h > w ? R.drawable.splash : R.drawable.splash_ls);
	}
}
