package com.elrorio.copilot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Message;

import com.elrorio.copilot.log.ALKLog;
import com.elrorio.copilot.util.MediaState;

/**
 * Watches the SD card while an activity runs. When the card goes away or is shared, the
 * activity's handler gets the error as CLOSE_COPILOT_DIALOG, whose OK closes the activity.
 */
public class MediaStateReceiver extends BroadcastReceiver {
	private static final String TAG = "MediaStateReceiver";

	private final CommonCopilotActivity activity;

	private MediaStateReceiver(CommonCopilotActivity activity) {
		this.activity = activity;
	}

	/**
	 * Registers a MediaStateReceiver with the given activity.
	 */
	public static void initializeMediaStateReceiver(CommonCopilotActivity activity) {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_REMOVED);
		filter.addAction(Intent.ACTION_MEDIA_SHARED);
		filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		// media broadcasts carry the mount point as a file: uri
		filter.addDataScheme("file");
		activity.registerReceiver(new MediaStateReceiver(activity), filter);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		ALKLog.i(TAG, "Received " + intent.getAction());
		CharSequence[] error = MediaState.getExternalStorageState(activity);
		if (error != null) {
			Message.obtain(activity.getHandler(), CommonCopilotActivity.CLOSE_COPILOT_DIALOG, error).sendToTarget();
		}
	}
}
