/*
 * Hosts the native navigation engine inside a single Android activity and bridges platform events
 * into it. onCreate takes a partial wake lock, builds a main-thread message handler and starts
 * startup work: either an update check that may download files, or a startup thread. The handler
 * swaps the splash and render views, drives the progress dialog and error and update dialogs, and
 * registers for GPS once the engine reports it is initialized. Touch, key and trackball input is
 * turned into integer event codes for NativeApp.sendEvent. Location fixes and GPS status changes
 * go to NativeApp.updateLocation. Lifecycle callbacks pause or resume the engine and the screen
 * wake lock.
 */
package com.elrorio.copilot;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.elrorio.copilot.log.ALKLog;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class Copilot extends CommonCopilotActivity implements
		DialogInterface.OnClickListener {
	/***********************
	 * Members Start
	 **********************/
	private static final String LOG = "CoPilot";

	/**
	 * Static handle to the latest created instance, set in onCreate and returned by getCopilot.
	 */
	static Copilot mCopilot = null;

	private LocationListener mGPSLocationListener;

	protected NativeApp mNativeApp;

	protected CoPilot_Splash_View splashView = null;

	private NativeRenderer mView = null;
	private String locProvider;

	private boolean hasGPS = false;

	/**
	 * Location speeds are in metres per second, so 90.0 is about 324 km/h; onLocationChanged drops
	 * any fix whose speed is at or above this.
	 */
	private float speedUpperBound = 90.0f;

	private AlertDialog.Builder builder = null;

	private AlertDialog updateDialog = null;
	private AlertDialog closeDialog = null;
	private AlertDialog gpsOffDialog = null;

	private FileUpdateHandler fileHandler;

	private static final int GPS_NO_INTERFACE = -1;
	private static final int GPS_DETERMINING_POSITION = 0;
	private static final int GPS_2DFIX_OBTAINED = 1;
	private static final int GPS_3DFIX_OBTAINED = 2;
	private Timer gpsStatusTimer;
	/**
	 * Holds one of the GPS_* constants; it is written by the location listener and read by the
	 * timer task on the timer thread.
	 */
	private int gpsStatus;// Indicates the current status of the GPS interface

	public static boolean OTA_SHARED_LIB_DOWNLOAD = false;
	
	/**
	 * Lock object guarding creation and cancellation of gpsStatusTimer across the main thread and
	 * the location callbacks.
	 */
	private Object gpsStatusTimerSyncObj = new Object();
	
	/**
	 * Desired screen-on state set through setBacklight; onResume and onPause use it to decide
	 * whether to take or drop the full wake lock and keyguard.
	 */
	private boolean isBacklightOn = false;
	
	private boolean isAltSet = false;
	private boolean isShiftSet = false;
	private boolean backKeyDown = false;
	/**
	 * Trackball motion below one step is carried here between events until it adds up to a whole
	 * key press.
	 */
	private float xAccumulator = 0;
	private float yAccumulator = 0;

	private PowerManager.WakeLock wakeLock;
	private PowerManager.WakeLock cpuLock;

	private KeyguardManager.KeyguardLock keyguardLock;

	/***********************
	 * Members End
	 **********************/

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Copilot.mCopilot = this;
		ALKLog.v(LOG, "onCreate");

		this.getWindow().setFormat(PixelFormat.RGB_565);

		// The full lock keeps the screen on and wakes it when taken; it is held only while
		// isBacklightOn is true and the activity is in the foreground.
		wakeLock = mPowerManager.newWakeLock(
				PowerManager.FULL_WAKE_LOCK
						| PowerManager.ACQUIRE_CAUSES_WAKEUP, LOG);
		cpuLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP, LOG);

		// The partial lock keeps the CPU running for the whole life of the activity and is
		// released only in onDestroy.
		cpuLock.acquire();

		if (!cpuLock.isHeld()) {
			ALKLog.w(LOG, "Warning; could not acquire partial wake lock!");
		}

		keyguardLock = mKeyguardManager.newKeyguardLock(LOG);

		// The handler has to exist before either startup path runs, since initializeNativeApp and
		// the dialog clicks post messages to it.
		setHandler();
		
		/*
		 * Register a MediaStateReceiver with this activity.
		 */
		MediaStateReceiver.initializeMediaStateReceiver(this);

		splashView = new CoPilot_Splash_View(this);

		mView = new NativeRenderer(this);

		// The renderer is shown first; SHOW_SPLASH_SCREEN may replace it with the splash view
		// until INITIALIZE_COPILOT_APP swaps it back.
		setContentView(mView);
		if (OTA_SHARED_LIB_DOWNLOAD) {
			// checks the update server, then initializes the native app or offers the update
			fileHandler = new FileUpdateHandler(this);
		} else {
			StartupThread startupThread = new StartupThread(this);
			startupThread.start();
		}

	}

	public static Copilot getCopilot() {
		return mCopilot;
	}

	/**
	 * Lazily fetches the shared NativeApp instance, so this can still return null before startup
	 * has created one.
	 */
	private NativeApp getNativeApp() {
		if (mNativeApp == null) {
			mNativeApp = NativeApp.getNativeApp();
		}

		return mNativeApp;
	}

	/**
	 * Creates the engine wrapper; only when its init has run does it post INITIALIZE_COPILOT_APP,
	 * which shows the renderer and starts GPS registration.
	 */
	private void initializeNativeApp() {
		mNativeApp = new NativeApp(this);
		if (mNativeApp.initCalled())
			myGUIUpdateHandler.sendEmptyMessage(INITIALIZE_COPILOT_APP);
	}

	private void setHandler() {
		// Runs on the main thread, so every view, dialog and progress-bar change from worker
		// threads is routed through messages handled here.
		myGUIUpdateHandler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				switch (message.what) {
				case SHOW_SPLASH_SCREEN: {
					ALKLog.v(LOG, "Showing splash screen");
					if (splashView != null) {
						setContentView(splashView);
					}
					break;
				}
				case INITIALIZE_COPILOT_APP: {
					ALKLog.v(LOG, "Received initialize message");
					// Startup is complete, so any leftover progress dialog is closed, the splash
					// view is dropped for garbage collection and location updates begin.
					if (mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
					setContentView(mView);
					splashView = null;
					registerForLocationUpdates();
					break;
				}
				case UPDATE_PROGBAR: {
					// arg1 is the progress value. With max 100, the first message only shows the
					// dialog, later ones set the progress, and a value of 100 or more on a visible
					// dialog dismisses it.
					if (!mProgressDialog.isShowing())
						mProgressDialog.show();
					else if (mProgressDialog.isShowing()
							&& message.arg1 >= mProgressDialog.getMax()) {
						mProgressDialog.dismiss();
					}

					if (mProgressDialog.isShowing()
							&& message.arg1 <= mProgressDialog.getMax())
						mProgressDialog.setProgress(message.arg1);
					break;
				}
				case CLOSE_COPILOT_DIALOG: {
					if (mProgressDialog.isShowing())
						mProgressDialog.hide();
						
					// The dialog is kept in closeDialog so that onClick can tell it apart from the
					// other dialogs by reference.
					builder = new AlertDialog.Builder(Copilot.this);
					closeDialog = builder.create();
					/**
					 * If the msg is being used to pass in a custom title or
					 * custom message
					 */
					if (message.obj instanceof CharSequence[]) {
						// obj may carry one element (title only) or two (title and message); other
						// object types, or none, fall back to the generic startup error text.
						CharSequence[] csa = (CharSequence[]) message.obj;

						if (csa.length >= 1) {
							closeDialog.setTitle(csa[0]);

							if (csa.length >= 2) {
								closeDialog.setMessage(csa[1]);
							}
						}
					}
					/**
					 * Otherwise use the default Title and Message
					 */
					else {

						closeDialog.setTitle(R.string.Error);
						closeDialog.setMessage(Copilot.this.getResources()
								.getText(
										R.string.AnErrorOccurredAttemptingToStartCoPilot));
					}
					// OK is BUTTON1; onClick either finishes the activity or just dismisses,
					// depending on bContinueAfterMessageBox.
					closeDialog.setButton(Copilot.this.getResources()
							.getText(R.string.OK), Copilot.this);
					// The user cannot back out or tap outside, so the only exit is the OK button.
					closeDialog.setCancelable(false);
					closeDialog.setCanceledOnTouchOutside(false);
					closeDialog.show();
					break;
				}
				case UPDATE_DIALOG: {
					builder = new AlertDialog.Builder(Copilot.this);
					updateDialog = builder.create();
					/**
					 * If the msg is being used to pass in a custom title or
					 * custom message
					 */
					if (message.obj instanceof CharSequence[]) {
						CharSequence[] csa = (CharSequence[]) message.obj;

						if (csa.length >= 1) {
							updateDialog.setTitle(csa[0]);

							if (csa.length >= 2) {
								updateDialog.setMessage(csa[1]);
							}
						}
					} else// Otherwise use the default Title and Message
					{
						updateDialog.setTitle("Default Title");
						updateDialog.setMessage("Default Message");
					}
					// OK and Cancel arrive in onClick as BUTTON1 and BUTTON2; OK starts the
					// update, Cancel either finishes or continues with the installed version.
					updateDialog.setButton(Copilot.this.getResources()
							.getText(R.string.OK), Copilot.this);
					updateDialog.setButton2(Copilot.this.getResources()
							.getText(R.string.Cancel), Copilot.this);
					updateDialog.setCancelable(false);
					updateDialog.setCanceledOnTouchOutside(false);
					updateDialog.show();
					break;
				}
				case INITIALIZE_NATIVE_APP: {
					initializeNativeApp();
					break;
				}
				default:
					break;
				}
				super.handleMessage(message);
			}
		};
	}

	/**
	 * Reads the comma-separated list of allowed location providers and looks for "gps" without
	 * regard to case, e.g. "network,gps" sets hasGPS. If it is absent, the enable-GPS dialog is
	 * shown. It returns true in every case, so registration goes ahead either way.
	 */
	private boolean turnGPSOn() {
		locProvider = getLocationProviderString();
		if (!locProvider.equals("")) {
			String[] enabledProviders = locProvider.split(",");
			for (String s : enabledProviders) {
				if (s.equalsIgnoreCase("gps")) {
					hasGPS = true;
					break;
				}
			}
		}
		if (!hasGPS) {
			setLocationProviderString("");
		}
		return true;
	}

	/**
	 * A null setting is turned into an empty string so the caller can compare and split it without
	 * a null check.
	 */
	private String getLocationProviderString() {
		String ret = android.provider.Settings.System.getString(
				getContentResolver(),
				android.provider.Settings.System.LOCATION_PROVIDERS_ALLOWED);
		if (ret == null) {
			ret = "";
		}
		return ret;
	}

	/**
	 * Builds and shows the GPS-disabled prompt; its buttons are handled in onClick under the
	 * gpsOffDialog branch.
	 */
	private void setLocationProviderString(String provider) {
		builder = new AlertDialog.Builder(Copilot.this);
		gpsOffDialog = builder.create();
		gpsOffDialog.setTitle(R.string.GPSIsDisabled);
		gpsOffDialog
				.setMessage(getResources()
						.getText(
								R.string.WouldYouLikeToEnableTheGPSQuestionmark));
		gpsOffDialog.setButton(getResources().getText(R.string.OK),
				Copilot.this);
		gpsOffDialog.setButton2(getResources().getText(R.string.Cancel),
				Copilot.this);		
		gpsOffDialog.setCancelable(false);
		gpsOffDialog.show();
	}

	@Override
	protected void onStart() {
		super.onStart();
		ALKLog.v(LOG, "onStart");
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Resumes the engine only once init has run: screen on, sound back, and a redraw event so
		// the view is repainted.
		if (getNativeApp() != null && getNativeApp().initCalled()) {
			NativeApp.activateScreen();
			NativeApp.silence(false);
			NativeApp.sendEvent(eAlkEventType.SysDraw, 0, 0, 0, false);
		}

		ALKLog.v(LOG, "onResume");

		// Reapplies the backlight request made through setBacklight, since onPause gives up the
		// screen lock while the activity is hidden.
		synchronized (wakeLock) {
			if (isBacklightOn) {
				keyguardLock.disableKeyguard();

				if (!wakeLock.isHeld()) {
					wakeLock.acquire();

					ALKLog.d(LOG, "WakeLock was acquired: "
							+ wakeLock.isHeld());
				}
			}
		}
	}

	@Override
	protected void onPause() {
		ALKLog.v(LOG, "onPause");
		super.onPause();
		// Uses isLibraryLoaded rather than initCalled, so the engine is paused whenever its
		// library is present, even before init has finished.
		if (getNativeApp() != null && getNativeApp().isLibraryLoaded()) {
			NativeApp.deactivateScreen();
			NativeApp.silence(true);
		}
		ALKLog.v(LOG, "onPause");

		synchronized (wakeLock) {
			if (isBacklightOn) {
				// Reenable the keyguard
				keyguardLock.reenableKeyguard();

				if (wakeLock.isHeld()) {
					wakeLock.release();
					ALKLog.d(LOG, "WakeLock was released: "
							+ !wakeLock.isHeld());
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// The engine is told to exit before the activity is torn down, and the process is then
		// ended with System.exit so no native state outlives the activity.
		if (getNativeApp() != null && getNativeApp().isLibraryLoaded()) {
			NativeApp.exitApp();
		}
		super.onDestroy();
		ALKLog.v(LOG, "onDestroy");

		cpuLock.release();

		if (cpuLock.isHeld()) {
			ALKLog.e(LOG, "Error; we did not release the partial wake lock!");
		}

		// Kill the process completely
		System.exit(0);
	}

	@Override
	protected void onStop() {
		super.onStop();
		ALKLog.v(LOG, "onStop");
	}

	/**
	 * Called when one of the dialog boxes is clicked
	 */
	@Override
	public void onClick(DialogInterface dialogInterface, int which) {
		// Buttons from all three dialogs land here; the branch is chosen by comparing the dialog
		// against the stored references.
		AlertDialog d = (AlertDialog) dialogInterface;
		if (d == closeDialog) {
			if (which == AlertDialog.BUTTON1) {
				if (!bContinueAfterMessageBox)
					finish();
				else {
					d.dismiss();
				}
			}
		}
		/**
		 * If the update dialog box is open
		 */
		else if (d == updateDialog) {
			/**
			 * If they picked the OK button
			 */
			if (which == AlertDialog.BUTTON1) {

				// The checks run in order: disk space first, then library, then package, so a full
				// card stops the update before any download.
				if (!fileHandler.isEnoughSpace()) {
					Message msg = new Message();
					msg.what = CLOSE_COPILOT_DIALOG;
					msg.obj = new CharSequence[] {
							Copilot.this.getResources().getText(
									R.string.ErrorCopying),
							Copilot.this.getResources().getText(
									R.string.YouAreOutOfSpace) };
					myGUIUpdateHandler.sendMessage(msg);
				}
				/**
				 * If the library needs updating
				 */
				else if (!fileHandler.isLIBUpToDate()) {

					(new Thread() {
						@Override
						public void run() {
							if (fileHandler.downloadSupportFiles()) {// Downloads
																		// the
																		// support
																		// files
								try {
									Intent promptInstall = new Intent(
											Intent.ACTION_VIEW)
											.setDataAndType(
													Uri
															.parse("file://"
																	+ fileHandler
																			.getSdCardPath()
																			.getAbsolutePath()
																	+ "/CopilotDevel.apk"),
													"application/vnd.android.package-archive");
									startActivity(promptInstall);
									finish();
								} catch (Exception e) {
									ALKLog
											.e(
													LOG,
													"An Error occured while trying to download the latest apk: "
															+ e.getMessage());
									Message msg = new Message();
									msg.what = CLOSE_COPILOT_DIALOG;
									msg.obj = new CharSequence[] {
											"Error Updating Software",
											"An Error occured while trying to update CoPilot!" };
									myGUIUpdateHandler.sendMessage(msg);
								}
							} else {
								Message msg = new Message();
								msg.what = CLOSE_COPILOT_DIALOG;
								msg.obj = new CharSequence[] {
										"Copilot Initialize Error",
										"Make sure the sdcard is in the device and you have an internet connection." };
								myGUIUpdateHandler.sendMessage(msg);
							}
						}
					}).start();
				}
				/**
				 * If the apk needs updating
				 */
				else if (!fileHandler.isAPKUpToDate()) {
					/**
					 * Install apk
					 */
					try {
						// Library files are current but the package is not, so the installer is
						// launched straight away on the package already on the SD card.
						Intent promptInstall = new Intent(Intent.ACTION_VIEW)
								.setDataAndType(Uri.parse("file://"
										+ fileHandler.getSdCardPath()
												.getAbsolutePath()
										+ "/CopilotDevel.apk"),
										"application/vnd.android.package-archive");
						startActivity(promptInstall);
						finish();
					} catch (Exception e) {
						ALKLog
								.e(
										LOG,
										"An Error occured while trying to download the latest apk: "
												+ e.getMessage());
						// On failure the library version file is removed.
						try {
							String filename = fileHandler.getSdCardPath()
									.getAbsolutePath()
									+ "/libversion.txt";
							File f = new File(filename);
							f.delete();
						} catch (Exception e1) {
							ALKLog
									.e(
											LOG,
											"An Error occured while trying to delete the apk on the sdcard: "
													+ e1.getMessage());
						}

						Message msg = new Message();
						msg.what = CLOSE_COPILOT_DIALOG;
						msg.obj = new CharSequence[] {
								"Error Updating Software",
								"An Error occured while trying to update CoPilot!" };
						myGUIUpdateHandler.sendMessage(msg);
					}
				}
			}
			/**
			 * If the dialog is the optional update and they chose not to
			 * install the update then start at whatever was last installed
			 */
			else if (which == AlertDialog.BUTTON2) {
				d.dismiss();

				// Declining a required update closes the app; declining an optional one starts the
				// engine from the currently installed files.
				if (!fileHandler.isOptionalUpdate())
					finish();
				else {
					initializeNativeApp();
				}
			}
		}
		else if (d == gpsOffDialog) {
			if (which == AlertDialog.BUTTON2) {
				d.dismiss();
			} else if (which == AlertDialog.BUTTON1) {
				// OK opens the system location settings so the user can enable GPS; the activity
				// itself stays open.
				Intent gpsOptionsIntent = new Intent(
						Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(gpsOptionsIntent);
			}
			else if (which == AlertDialog.BUTTON3) {
				finish();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/*
	 * Touch Event
	 */
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// Touches are ignored and left to the system until the engine has run its init.
		if (NativeApp.getNativeApp() == null
				|| NativeApp.getNativeApp().initCalled() == false) {
			return false;
		}

		int eventType = event.getAction();
		// cancelled gestures are not forwarded to the native side
		if (eventType != MotionEvent.ACTION_CANCEL) {
			// event type must be correctly mapped!
			switch (eventType) {
			case MotionEvent.ACTION_DOWN:
				eventType = eAlkEventType.MouseLPress;
				break;
			case MotionEvent.ACTION_UP:
				eventType = eAlkEventType.MouseLRelease;
				break;
			case MotionEvent.ACTION_MOVE:
				eventType = eAlkEventType.MouseMove;
				break;
			default:
				break;
			}

			// Coordinates are cut to whole pixels before being sent.
			NativeApp.sendEvent(eventType, 0, (long) event.getX(),
					(long) event.getY(), false);
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (NativeApp.getNativeApp() == null
				|| NativeApp.getNativeApp().initCalled() == false) {
			return false;
		}

		// Alt and Shift are latched here and stay set until the next character key, which then
		// applies them.
		if (event.isAltPressed())
			isAltSet = true;

		if (event.isShiftPressed())
			isShiftSet = true;
		
		// Modifier keys are consumed without sending anything; they only affect the latched flags.
		if (KeyEvent.isModifierKey(keyCode) == true) {
			return true;
		}
		
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_MENU:
			// These navigation keys go to the engine as raw key codes with a matching release in
			// onKeyUp.
			NativeApp
					.sendEvent(eAlkEventType.KeyPress, keyCode, 0, 0, false);
			break;
		case KeyEvent.KEYCODE_BACK:
			// Back is remembered as pressed so that onKeyUp only forwards a release for a press
			// the engine has seen.
			backKeyDown = true;
			NativeApp.sendEvent(eAlkEventType.KeyPress, keyCode, 0, 0, false);
			break;

		case KeyEvent.KEYCODE_DEL:
			NativeApp.sendEvent(eAlkEventType.CharPress, keyCode, 0, 0, false);
			break;
		
		case KeyEvent.KEYCODE_CAMERA:
			NativeApp.sendEvent(eAlkEventType.KeyCamera, keyCode, 0, 0, false);
			break;

		case KeyEvent.KEYCODE_CALL:
			// Returning false lets the system handle the call key.
			return false;
			
		default:
			// Builds the meta state for getUnicodeChar from the latched flags: Alt adds 2 and
			// Shift adds 1, so Alt+Shift gives 3 and neither gives 0.
			int alt = 0;

			if (isAltSet)
				alt += 2;
			if (isShiftSet)
				alt += 1;
			NativeApp.sendEvent(eAlkEventType.CharPress, event
					.getUnicodeChar(alt), 0, 0, false);

			// Clearing both flags makes a modifier apply to one character only.
			isAltSet = isShiftSet = false;
			break;
		}
		return true;
	}


	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (NativeApp.getNativeApp() == null
				|| NativeApp.getNativeApp().initCalled() == false) {
			return false;
		}
		
		// Only keys whose press was sent as KeyPress get a KeyRelease; DPAD keys send presses
		// only.
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_MENU:
			NativeApp.sendEvent(eAlkEventType.KeyRelease, keyCode, 0, 0,
					false);		
			break;
		case KeyEvent.KEYCODE_BACK:
			// A back release with no recorded press is consumed without being forwarded.
			if (backKeyDown == true) {
				backKeyDown = false;
				NativeApp
						.sendEvent(eAlkEventType.KeyRelease, keyCode, 0, 0, false);
				break;
			} else
				return true;
		default:
			break;
		}
		return true;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		// Movement is summed until it reaches a whole unit. For example, three x moves of 0.4 give
		// 1.2, which sends one RIGHT press and keeps 0.2. Y is negated so that upward rolls, which
		// have negative y, send UP.
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			xAccumulator += event.getX();
			yAccumulator -= event.getY();

			while (xAccumulator >= 1.0f) {
				NativeApp.sendEvent(eAlkEventType.KeyPress,
						KeyEvent.KEYCODE_DPAD_RIGHT, 0, 0, false);
				xAccumulator -= 1.0f;
			}

	          while (xAccumulator <= -1.0f) {
				NativeApp.sendEvent(eAlkEventType.KeyPress,
						KeyEvent.KEYCODE_DPAD_LEFT, 0, 0, false);
				xAccumulator += 1.0f;
			}

	          while (yAccumulator >= 1.0f) {
				NativeApp.sendEvent(eAlkEventType.KeyPress,
						KeyEvent.KEYCODE_DPAD_UP, 0, 0, false);
				yAccumulator -= 1.0f;
			}

	          while (yAccumulator <= -1.0f) {
				NativeApp.sendEvent(eAlkEventType.KeyPress,
						KeyEvent.KEYCODE_DPAD_DOWN, 0, 0, false);
				yAccumulator += 1.0f;
			}
		} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
			NativeApp.sendEvent(eAlkEventType.KeyPress,
					KeyEvent.KEYCODE_ENTER, 0, 0, false);
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			NativeApp.sendEvent(eAlkEventType.KeyRelease,
					KeyEvent.KEYCODE_ENTER, 0, 0, false);
		} else {
			// Some other event we don't care about
			return false;
		}

		return true;
	}

	@Override
	public void onLowMemory() {
		// Forwards the system low-memory signal only after the engine has run its init.
		if (mNativeApp != null && mNativeApp.initCalled()) {
			NativeApp.lowMem();
		}
	}

	@Override
	public void setBacklight(boolean backlight) {
		ALKLog.v(LOG,  "A " + backlight + " call to setBacklight was made");
		if (isBacklightOn != backlight) { 
			synchronized(wakeLock) {
				if (backlight) {
					keyguardLock.disableKeyguard();
		            if (!wakeLock.isHeld()) {
		                wakeLock.acquire();

		                ALKLog.v(LOG, "WakeLock was acquired by request: " + wakeLock.isHeld());
		            }
				} else {
					// Reenable the keyguard
					keyguardLock.reenableKeyguard();
					
		            if (wakeLock.isHeld()) {
		                wakeLock.release();
		                ALKLog.i(LOG, "WakeLock was released by request: " + !wakeLock.isHeld());
		            }				
				}
				isBacklightOn = backlight;
			}
		}

	}

	/**
	 * This method registers for location updates with standard minimum thresholds
	 * 
	 */
	private void registerForLocationUpdates() {
		// Requests a GPS fix at most once per second with no minimum distance. The status timer is
		// created now, and onStatusChanged schedules a task on it when the provider is temporarily
		// unavailable.
		if (turnGPSOn()) {
			mGPSLocationListener = new GPSLocationListener();
			try {
					ALKLog.i("CopilotGps", "requestLocationUpdates.");
					mLocation.requestLocationUpdates(
							LocationManager.GPS_PROVIDER, 1000, 0, mGPSLocationListener);
					synchronized(gpsStatusTimerSyncObj) {
						if (gpsStatusTimer == null) {
							gpsStatusTimer = new Timer();
						}
	                    
					}
			} catch (IllegalArgumentException e) {
				// A rejected provider request is reported through the close dialog, whose title
				// and message come from the two array entries.
				Message msg = new Message();
				msg.what = CLOSE_COPILOT_DIALOG;
				msg.obj = new String[]{"GPS Error","Unable to register for GPS updates"};
				myGUIUpdateHandler.sendMessage(msg);
			}
		}
	}
	private class GPSLocationListener implements LocationListener {
		/**
		 * Starts at -1, which is not a provider status, so the first status report is always acted
		 * on.
		 */
		private int prevStatus = -1;

		// called when the listener is notified with a location update from the GPS
		@Override
		public void onLocationChanged(Location location) {
            // Fixes arriving before the engine has run its init are dropped.
            if (getNativeApp() != null && mNativeApp.initCalled()) {
                if (location.hasSpeed() == false)
                    ALKLog.i("CopilotGps", "Location update! hasSpeed is false!");
                if (location.hasBearing() == false)
                    ALKLog.i("CopilotGps", "Location update! hasBearing is false!");

                double lon = location.getLongitude();
                double lat = location.getLatitude();
                double alt = location.getAltitude();
                float speed = location.getSpeed();
                float heading = location.getBearing();
                float accuracy = location.getAccuracy();
                long locTime = location.getTime();
                if (speed < speedUpperBound) {
                    // Every accepted fix is reported with the 3D-fix status code; missing speed or
                    // bearing is only logged, and the values are passed on as read.
                    NativeApp.updateLocation(lon, lat, alt, speed, heading, accuracy,
                            locTime, GPS_3DFIX_OBTAINED);
                } else {
                    // something is wrong.  Ignore this position report.
                    ALKLog.w("CopilotGps", "Over speed upper bound: " + speed);
                }

            }
		}

		// called when the listener is notified that the provider has been disabled
		@Override
		public void onProviderDisabled(String provider) {
		}

		// called when the listener is notified that the provider has been enabled
		@Override
		public void onProviderEnabled(String provider) {
		}

		/**
		 * Called when the provider status changes.  This method is called when a provider
		 * is unable to fetch a location or if the provider has recently become available
		 * after a period of unavailability.
		 * 
		 * @param status can be one of OUT_OF_SERVICE, TEMPORARILY_UNAVAILABLE, or AVAILABLE.
		 */
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			// Repeated reports of the same status are ignored, so timers are not scheduled or
			// cancelled twice.
			if (status != prevStatus) {
				prevStatus = status;
				switch (status) {
	    			case android.location.LocationProvider.OUT_OF_SERVICE://0x00
	    				ALKLog.i("CopilotGps", "onStatusChanged: " + provider + " out of service");
	    				// Out of service stops the polling timer; no further status reports are
	    				// sent until the status changes again.
	    				gpsStatus = GPS_NO_INTERFACE;
	    				if (gpsStatusTimer != null) {
	    					gpsStatusTimer.cancel();
	    					gpsStatusTimer = null;
	    				}
	    				break;    				
	    			case android.location.LocationProvider.TEMPORARILY_UNAVAILABLE://0x01
	    				ALKLog.i("CopilotGps", "onStatusChanged: " + provider + " temporary unavailable");
	    				gpsStatus = GPS_DETERMINING_POSITION;
	    				synchronized(gpsStatusTimerSyncObj) {
							if (gpsStatusTimer == null) {
								gpsStatusTimer = new Timer();
							}
							// Schedules a task to run at once and then every second, telling the
							// engine the position is still being determined.
							gpsStatusTimer.scheduleAtFixedRate(new gpsStatusTimerListener(),0,1000);
	    				}
	    				break;
	    			case android.location.LocationProvider.AVAILABLE://0x02
	    				ALKLog.i("CopilotGps", "onStatusChanged: " + provider + " available");
	    				// With a fix available, polling stops because real fixes now arrive
	    				// through onLocationChanged.
	    				gpsStatus = GPS_3DFIX_OBTAINED;
	    				synchronized(gpsStatusTimerSyncObj) {
								if (gpsStatusTimer != null) {
									gpsStatusTimer.cancel();
									gpsStatusTimer = null;
								}
	    				}
	    				break;
				}
			}//if (status != prevStatus)
		}//onStatusChanged
	}//GPSLocationListener

	/**
	 * Runs on the timer thread each second and sends an all-zero location with the
	 * determining-position status, only while that status is still current.
	 */
	private class gpsStatusTimerListener extends TimerTask {
		@Override
		public void run() {
			if (getNativeApp() != null && getNativeApp().initCalled()) {
				if (gpsStatus == GPS_DETERMINING_POSITION) {
					NativeApp.updateLocation(0,0,0,0,0,0,0, GPS_DETERMINING_POSITION);
				}
			}
		}//run()
	}//gpsStatusTimerListener

	/**
	 * Integer event codes passed as the first argument of NativeApp.sendEvent.
	 */
	private static class eAlkEventType {
		private static final int KeyPress = 1;
		private static final int KeyRelease = 2;
		private static final int CharPress = 3;
		private static final int MouseMove = 4;
		private static final int MouseLPress = 6;
		private static final int MouseLRelease = 7;
		private static final int KeyCamera = 8;
		private static final int SysDraw = 9;
	}
}
