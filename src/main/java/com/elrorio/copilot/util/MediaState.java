package com.elrorio.copilot.util;

import android.content.Context;
import android.os.Environment;

import com.elrorio.copilot.R;
import com.elrorio.copilot.log.ALKLog;

/**
 * Utility class to easily obtain the media state.
 */
public class MediaState {
	private static final String TAG = "MediaState";
	/**
	 * Checks the state of the external storage device
	 * @return Text describing the error if it occured, null if there is 
	 * no error. This text is suitable for use in an Alert.
	 */
	public static CharSequence[] getExternalStorageState(final Context ctx) {
		// Only MEDIA_MOUNTED counts as usable. Every other state, including read-only, returns an
		// error pair.
		String state = Environment.getExternalStorageState();
		CharSequence[] retval = null;
		if(!state.equals(Environment.MEDIA_MOUNTED)) {
			ALKLog.w(TAG, "SDCard was not mounted, state is "+state);
			if(state.equals(Environment.MEDIA_SHARED)) {
				// Each result is a {title, message} pair, the form AssetExtraction's SHOW_ERROR
				// expects.
				retval = new CharSequence[] { ctx.getResources().getText(R.string.SDCardNotAvailable), ctx.getResources().getText(R.string.CoPilotCannotWorkWhileInMassStorageMode) };
			} else if(state.equals(Environment.MEDIA_REMOVED) || state.equals(Environment.MEDIA_UNMOUNTED)) {
				retval = new CharSequence[] { ctx.getResources().getText(R.string.SDCardNotAvailable), ctx.getResources().getText(R.string.PleaseInsertSDCard) };
			} else {
				retval = new CharSequence[] { ctx.getResources().getText(R.string.SDCardNotAvailable), ctx.getResources().getText(R.string.SDCardNotAvailableDescGeneric) };
			}
		}
		return retval;
	}
}
