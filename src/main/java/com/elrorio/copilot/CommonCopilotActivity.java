package com.elrorio.copilot;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.Window;
import android.view.WindowManager;

import com.elrorio.copilot.log.ALKLog;

/**
 * Base activity that runs fullscreen with no title bar and gathers the system services in
 * onCreate. It owns notification id 0, which is posted on pause and cancelled on resume and on
 * destroy.
 */
public abstract class CommonCopilotActivity extends Activity {

	public static final String COPILOT_DIR = "copilot";
	// Handler message codes
	public static final int SHOW_SPLASH_SCREEN = 0;
	public static final int INITIALIZE_COPILOT_APP = 1;
	public static final int UPDATE_PROGBAR = 2;
	public static final int CLOSE_COPILOT_DIALOG = 3;
	public static final int UPDATE_DIALOG = 4;
	public static final int INITIALIZE_NATIVE_APP = 6;

	public static final int PROGBAR_MAX = 1000;
	
	protected ProgressDialog mProgressDialog = null;
	protected NotificationManager mNoteManager;
	protected Notification mNote = null;
	protected PowerLevelManager mPowerLevelManager;

	/* volume stuff */
	protected AudioManager mAudio;

	/* gps lock stuff */
	protected LocationManager mLocation;
	/* power crap */
	protected PowerManager mPowerManager;
	/* keyguard stuff */
	protected KeyguardManager mKeyguardManager;
	/* vibration */
	protected Vibrator mVibrator;
	/* window manager for lock stuff */
	protected WindowManager mWindowManager;
	/* wifi crap */
	protected WifiManager mWifiManager;

	/* used to get off run thread and onto GUI thread */
	protected Handler myGUIUpdateHandler;

	private final static String LOG = "CommonCopilotActivity";

	protected boolean bContinueAfterMessageBox;

	public CommonCopilotActivity() {
		super();
		// A no-argument Handler binds to the constructing thread's looper, so posts run on the GUI
		// thread. Subclasses may replace this handler, and getHandler then returns theirs.
		this.myGUIUpdateHandler = new Handler();
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		ALKLog.v(LOG, "Copilot onCreate");

		// Window features must be requested before any content view is set. Subclasses therefore
		// call setContentView only after super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		bContinueAfterMessageBox = false;
		mAudio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mLocation = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		mNoteManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// also ties into phone power state stuff
		mPowerLevelManager = PowerLevelManager.getPowerLevelManager(this);
		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		setUpProgressBar();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// remove the notification when resuming
		if (mNoteManager != null) {
			// Id 0 matches the id posted in onPause. Clearing mNote means the next pause shows
			// nothing unless setUpNotification runs again.
			mNoteManager.cancel(0);
			mNote = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Notify the user we're running in the background
		if (mNoteManager != null) {
			// A notification is posted only if setUpNotification has run since the last resume.
			if (mNote != null)
				mNoteManager.notify(0, mNote);
		}
	}
	
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mNoteManager != null) {
            // Cancel any left over notifications
            mNoteManager.cancel(0);
        }
        // Cancel the power events registration
        mPowerLevelManager.unregister();
    }

	/**
	 * Creates the progress dialog without showing it.
	 */
	private void setUpProgressBar() {
		// Cancelable, so the back key can dismiss the dialog while loading.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setTitle(R.string.StartingCoPilot);
        mProgressDialog.setMessage(getResources().getText(R.string.PleaseWaitCoPilotIsLoading));
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setProgress(0);
		mProgressDialog.setMax(PROGBAR_MAX);
		mProgressDialog.setCancelable(true);
	}
	
	public Handler getHandler() {
		return this.myGUIUpdateHandler;
	}

	/**
	 * Returns the name of the library to load. Child classes that
	 * want to use a different library override this.
	 */
	public String getLibName() {
		return "libcopilot.so";
	}

	/**
	 * Does nothing. Can override in child classes to do any
	 * initialization before the app starts running.
	 */
	public boolean performInit() {
		return true;
	}

	/**
	 * Sets up the notification shown while the activity is paused, and the
	 * intent that is executed when the notification is clicked to bring the
	 * activity back to the front.
	 */
	public void setUpNotification(boolean animate) {
		// setup the intent to bring the app back to the front
		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		// The explicit component plus MAIN and LAUNCHER makes this match the launcher's own
		// intent, so a click resumes the running task rather than stacking a new copy.
		intent.setComponent(getComponentName());
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		// bring the existing task to the front
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

		// setup the notification
		mNote = new Notification(R.drawable.copilot, 
				animate ? "CoPilot minimized!"
						: null, System.currentTimeMillis());

		// setup the text of the notification
        CharSequence title = getResources().getText(R.string.CoPilotHasBeenMinimized);
        CharSequence message = getResources().getText(R.string.TouchHereToMaximizeCopilot);
		//what to do on click
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				intent, 0);
		// Request code 0 with no flags lets repeated calls reuse the matching PendingIntent. A
		// false animate leaves the ticker null, so no scrolling text appears.
		mNote.setLatestEventInfo(CommonCopilotActivity.this, title, message,
				contentIntent);
		
	}

	/**
	 * Adjusts the power state
	 * 
	 * @param enable
	 *            - true if you want to attempt to turn on the backlight
	 */
	public abstract void setBacklight(boolean enable);
	
	/**
	 * Set the volume level of the music stream. Doesn't show system volume panel.
	 * 
	 * @param volume
	 *            The volumen level to be set.
	 */
	public void setVolume(int volume){
		// Volume is a stream index from 0 to the music stream's maximum, not a percentage. Flags 0
		// show no panel and play no sound.
		mAudio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
	}
	
	/**
	 * Get the volume level of the music stream.
	 * 
	 * @return The volume for the stream.
	 */
	public int getVolume(){
		return mAudio.getStreamVolume(AudioManager.STREAM_MUSIC);
	}
	
	/**
	 * Vibrates for the specified time
	 * @param time the time in milliseconds for the phone to vibrate
	 */
	public void vibrate(int time) {
		mVibrator.vibrate(time);
	}
	
	/**
	 * Stops any vibration currently occuring
	 */
	public void stopVibrate() {
		mVibrator.cancel();
	}
	
	/**
	 * Returns the version code of the APK
	 * @return Version code for the APK as listed in the AndroidManifest.xml
	 */
	public int getAPKVersionCode(){
		// Stays -1 when the package manager is missing or the lookup fails, so callers must treat
		// a negative value as unknown.
		int ver = -1;
		//Get the package manager
		PackageManager pm=getPackageManager();
		if(pm!=null){
			try{
				ver=pm.getPackageInfo(getPackageName(),0).versionCode;
			}catch(NameNotFoundException e){//Error
				ALKLog.e(LOG,"Error retrieving package name: "+e.getMessage(),e);
			}
		}
		return ver;
	}

	/**
	 * Returns the version name of the APK from the AndroidManifest.xml file.
	 * If problems arise we return 0.0.0
	 */
	public String getAPKVersionName() {
		// 0.0.0 survives only a failed lookup. A manifest without a version name yields null
		// instead.
		String version = "0.0.0";
		String pkgName = getPackageName();
		PackageManager pm = getPackageManager();
		try {
			if(pm!=null){
				version = pm.getPackageInfo(pkgName, 0).versionName;
			}
		} catch (NameNotFoundException e) {
			// Error
			ALKLog.e(LOG, "Error retrieving package name: " + e.getMessage(), e);
		}
		return version;
	}

	/**
	 * Wrapper function that returns if the wifi is connected.
	 * @return true if wifi is enabled and connected to a network.
	 * false if not.
	 */
	public boolean isWifiConnected() {
		WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();
		if (mWifiInfo == null) {
			return false;
		} else {
			// Connected means the supplicant handshake reached COMPLETED. Scanning, associating or
			// disconnected states all return false.
			return mWifiInfo.getSupplicantState().equals (
					SupplicantState.COMPLETED);
		}
	}
	
}
