/*
 * Drives a started Copilot activity through touch, key and trackball input, GPS fixes and status,
 * lifecycle and surface changes, device services and battery broadcasts. Each test compares the
 * lines the engine writes to System.err, or the state of Robolectric's shadows, with what the job
 * should produce. Calls that block until the GUI thread answers, such as a waiting orientation
 * change or a playing sound, run on their own thread while the test advances the main looper.
 * Every test starts from the statics and mounted SD card that EngineTestSupport sets up.
 */
package com.elrorio.copilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CopilotJobsTest extends EngineTestSupport {

	/**
	 * Down time, event time and meta state are all 0; only the action and the coordinates reach
	 * the expected lines.
	 */
	private static MotionEvent motion(int action, float x, float y) {
		return MotionEvent.obtain(0, 0, action, x, y, 0);
	}

	/** Presses and releases each key, as the device does */
	private static void type(Copilot copilot, int meta, int... keyCodes) {
		for (int keyCode : keyCodes) {
			copilot.onKeyDown(keyCode, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, meta));
			copilot.onKeyUp(keyCode, new KeyEvent(0, 0, KeyEvent.ACTION_UP, keyCode, 0, meta));
		}
	}

	/**
	 * Key and character lines carry the type and code followed by a fixed "0 0 false"; touch lines
	 * put 0 where the code goes and the coordinates after it.
	 */
	private static String event(int type, long code) {
		return "sendEvent " + type + " " + code + " 0 0 false";
	}

	@Test
	public void inputReachesTheEngineOnlyAfterInit() {
		// with no SD card the engine is never initialised
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		Copilot early = Robolectric.buildActivity(Copilot.class).setup().get();
		// Both handlers return false; waiting for closeDialog lets the failed start finish before
		// checking that no sendEvent line appeared.
		assertFalse(early.onTouchEvent(motion(MotionEvent.ACTION_DOWN, 1, 2)));
		assertFalse(early.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		waitFor(() -> ReflectionHelpers.getField(early, "closeDialog") != null);
		assertFalse(engine().toString().contains("sendEvent"));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Copilot copilot = startCopilot(Copilot.class).get();
		clearEngine();
		assertTrue(copilot.onTouchEvent(motion(MotionEvent.ACTION_DOWN, 10, 20)));
		copilot.onTouchEvent(motion(MotionEvent.ACTION_MOVE, 11, 21));
		copilot.onTouchEvent(motion(MotionEvent.ACTION_UP, 12, 22));
		copilot.onTouchEvent(motion(MotionEvent.ACTION_CANCEL, 13, 23));
		type(copilot, 0, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_VOLUME_DOWN,
				KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DEL,
				KeyEvent.KEYCODE_CAMERA, KeyEvent.KEYCODE_A);
		type(copilot, KeyEvent.META_SHIFT_ON, KeyEvent.KEYCODE_A);
		// CALL is the one key here that the activity does not take: it returns false and adds no
		// line.
		assertFalse(copilot.onKeyDown(KeyEvent.KEYCODE_CALL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CALL)));
		// A trackball move of 2.5 in x and 1 in y becomes two right (22) presses and one down (20)
		// press; trackball press and release become ENTER (66) down and up.
		copilot.onTrackballEvent(motion(MotionEvent.ACTION_MOVE, 2.5f, 1f));
		copilot.onTrackballEvent(motion(MotionEvent.ACTION_DOWN, 0, 0));
		copilot.onTrackballEvent(motion(MotionEvent.ACTION_UP, 0, 0));

		// Touch down, move and up map to types 6, 4 and 7, and cancel sends nothing. DPAD_UP and
		// DPAD_CENTER send only a down (1), while volume down, ENTER, MENU and BACK send a down
		// and an up (2). DEL arrives as type 3 with key code 67, CAMERA as type 8, and a letter as
		// type 3 with its character, 'a', or 'A' with shift held.
		assertEquals(Arrays.asList("sendEvent 6 0 10 20 false", "sendEvent 4 0 11 21 false", "sendEvent 7 0 12 22 false",
				event(1, 19), event(1, 23), event(1, 25), event(2, 25),
				event(1, 66), event(2, 66), event(1, 82), event(2, 82), event(1, 4), event(2, 4),
				event(3, 67), event(8, 27), event(3, 'a'), event(3, 'A'),
				event(1, 22), event(1, 22), event(1, 20), event(1, 66), event(2, 66)), engine());
	}

	@Test
	public void gpsFixesAndStatusReachTheEngine() throws Exception {
		Copilot copilot = startCopilot(Copilot.class).get();
		LocationManager lm = (LocationManager) copilot.getSystemService(Context.LOCATION_SERVICE);
		clearEngine();

		// The expected line lists longitude, latitude, altitude, speed, bearing, accuracy and time
		// in that order, each float with six decimals.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(-83.25);
		fix.setLatitude(42.5);
		fix.setAltitude(180);
		fix.setSpeed(12.5f);
		fix.setBearing(270);
		fix.setAccuracy(4);
		fix.setTime(1234567);
		shadowOf(lm).simulateLocation(fix);
		// A second fix that differs only in its speed adds no line: the test expects a single
		// updateLocation.
		fix.setSpeed(90);
		shadowOf(lm).simulateLocation(fix);
		idle();
		assertEquals(Arrays.asList("updateLocation -83.250000 42.500000 180.000000 12.500000 270.000000 4.000000 1234567 2"),
				engine());

		// The test calls the listener that the activity registered for GPS directly to report
		// status changes.
		LocationListener listener = shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).get(0);
		String determining = "updateLocation 0.000000 0.000000 0.000000 0.000000 0.000000 0.000000 0 0";
		listener.onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.TEMPORARILY_UNAVAILABLE, null);
		// The all-zero line arrives asynchronously after the provider becomes temporarily
		// unavailable, so the test waits for it.
		waitFor(() -> engine().contains(determining));
		listener.onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.AVAILABLE, null);
		// After AVAILABLE, 100 ms let pending work finish; then 1.2 s without any engine line show
		// that the zero reports have stopped.
		Thread.sleep(100);
		clearEngine();
		Thread.sleep(1200);
		assertEquals(Arrays.asList(), engine());
	}

	@Test
	public void gpsOffAsksToOpenTheLocationSettings() {
		// Built without setGpsEnabled, so GPS is off when the activity starts and it asks for the
		// location settings.
		Copilot copilot = Robolectric.buildActivity(Copilot.class).setup().get();
		AlertDialog d = waitForDialog(text(R.string.GPSIsDisabled));

		click(d, AlertDialog.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(copilot).getNextStartedActivity().getAction());
		// The positive button closed the dialog, so it is shown again to try the negative button,
		// which starts nothing and leaves the screen running.
		d.show();
		click(d, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(d.isShowing());
		assertNull(shadowOf(copilot).getNextStartedActivity());
		assertFalse(copilot.isFinishing());
	}

	@Test
	public void lifecycleAndSystemEventsReachTheEngine() {
		ActivityController<Copilot> controller = startCopilot(Copilot.class);
		Copilot copilot = controller.get();
		NotificationManager notes = (NotificationManager) copilot.getSystemService(Context.NOTIFICATION_SERVICE);
		clearEngine();

		// Pause gives deactivateScreen and silence true; resume gives activateScreen, silence
		// false and a type-9 event.
		controller.pause().resume();
		copilot.onLowMemory();
		assertEquals(Arrays.asList("deactivateScreen", "silence true", "activateScreen", "silence false",
				event(9, 0), "lowMem"), engine());

		// minimize starts the home screen; a pause that follows posts notification 0, and resume
		// removes it.
		NativeApp.getNativeApp().minimize();
		assertTrue(shadowOf(copilot).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		controller.pause();
		assertNotNull(shadowOf(notes).getNotification(0));
		controller.resume();
		assertNull(shadowOf(notes).getNotification(0));

		// setBacklight(true) holds the activity's wake lock and disables its keyguard lock; false
		// releases the one and enables the other again.
		PowerManager.WakeLock wakeLock = ReflectionHelpers.getField(copilot, "wakeLock");
		KeyguardManager.KeyguardLock keyguard = ReflectionHelpers.getField(copilot, "keyguardLock");
		NativeApp.getNativeApp().setBacklight(true);
		assertTrue(wakeLock.isHeld());
		assertFalse(shadowOf(keyguard).isEnabled());
		NativeApp.getNativeApp().setBacklight(false);
		assertFalse(wakeLock.isHeld());
		assertTrue(shadowOf(keyguard).isEnabled());
	}

	@Test
	public void surfaceChangesReachTheEngine() throws Exception {
		setGpsEnabled();
		// create() alone leaves the surface callbacks to the test, which calls them on the
		// renderer by hand.
		Copilot copilot = Robolectric.buildActivity(Copilot.class).create().get();
		NativeRenderer renderer = (NativeRenderer) shadowOf(copilot).getContentView();
		SurfaceHolder holder = renderer.getHolder();
		// the first surface shows the splash screen while CoPilot loads
		renderer.surfaceCreated(holder);
		idle();
		assertTrue(shadowOf(copilot).getContentView() instanceof CoPilot_Splash_View);
		// The splash stays until the activity clears splashView and shows the renderer again.
		waitFor(() -> ReflectionHelpers.getField(copilot, "splashView") == null);
		assertTrue(shadowOf(copilot).getContentView() instanceof NativeRenderer);
		clearEngine();

		// Later callbacks map one to one to engine lines: created to SetSurface 0 0, changed to
		// sizeChanged with the new width and height, destroyed to DestroySurface.
		renderer.surfaceCreated(holder);
		renderer.surfaceChanged(holder, 0, 480, 800);
		renderer.surfaceDestroyed(holder);
		assertEquals(Arrays.asList("SetSurface 0 0", "sizeChanged 480 800 true", "DestroySurface"), engine());

		// the engine asks for landscape and waits for the new size
		clearEngine();
		int[] orientation = new int[1];
		// With wait true, setScreenOrientation blocks, so it runs on its own thread;
		// NativeRenderer.synchronous turns true while it waits, and the next surfaceChanged
		// releases it.
		Thread engineThread = new Thread(() -> orientation[0] = NativeApp.getNativeApp()
				.setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, true));
		engineThread.start();
		waitFor(() -> NativeRenderer.synchronous);
		renderer.surfaceChanged(holder, 0, 800, 480);
		// join waits at most 500 ms, so a call that stays blocked fails the isAlive check instead
		// of hanging the test.
		engineThread.join(500);
		assertFalse(engineThread.isAlive());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, orientation[0]);
		assertEquals(Arrays.asList("sizeChanged 800 480 false"), engine());

		// no size change arrives: it gives up after a second
		long start = System.currentTimeMillis();
		// Without a size change the call returns only after at least 1000 ms, and the requested
		// orientation is still recorded.
		NativeApp.getNativeApp().setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, true);
		assertTrue(System.currentTimeMillis() - start >= 1000);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, NativeApp.getNativeApp().getScreenOrientation());
	}

	/** The device's media store, holding two pictures */
	public static class MediaStoreProvider extends QueryOnlyProvider {
		/**
		 * Answers every query with the same two rows of two values each; MatrixCursor rejects rows
		 * whose length differs from the projection, so the query must name two columns.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor c = new MatrixCursor(projection);
			c.addRow(new Object[] {"/sdcard/Pictures/map.png", "image/png"});
			c.addRow(new Object[] {"/sdcard/DCIM/Camera/IMG_1.jpg", "image/jpeg"});
			return c;
		}
	}

	@Test
	public void engineServicesWorkOnTheDevice() throws Exception {
		Copilot copilot = startCopilot(Copilot.class).get();
		NativeApp na = NativeApp.getNativeApp();

		// With false as the last argument, OK only closes the box; branchesTheJobsRestOn checks
		// that true finishes the activity.
		na.messageScreen("Route ready", "CoPilot", false);
		AlertDialog box = waitForDialog("CoPilot");
		assertEquals("Route ready", message(box));
		click(box, AlertDialog.BUTTON_POSITIVE);
		assertFalse(box.isShowing());
		assertFalse(copilot.isFinishing());

		na.setVolume(5);
		// setVolume sets the music stream, and getVolume reads that stream back.
		assertEquals(5, ((AudioManager) copilot.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(5, na.getVolume());

		Vibrator vibrator = (Vibrator) copilot.getSystemService(Context.VIBRATOR_SERVICE);
		na.vibrate(300);
		assertTrue(shadowOf(vibrator).isVibrating());
		assertEquals(300, shadowOf(vibrator).getMilliseconds());
		na.stopVibrate();
		assertFalse(shadowOf(vibrator).isVibrating());

		na.callPhoneNumber("5551234");
		Intent call = shadowOf(copilot).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:5551234", call.getDataString());

		TelephonyManager tm = (TelephonyManager) copilot.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("356938035643809");
		shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		assertEquals("356938035643809", na.getIMEI());
		assertTrue(na.hasTelephony());
		shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertFalse(na.hasTelephony());

		// The expected camera folder is the folder of the JPEG row, with a trailing slash, not
		// that of the PNG row.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		assertEquals("/sdcard/DCIM/Camera/", na.getCameraDirectory());

		String sound = "/sdcard/copilot/turn.wav";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound), new ShadowMediaPlayer.MediaInfo(500, 0));
		boolean[] played = new boolean[1];
		// playSound returns only after the sound ends, so it runs on its own thread while the loop
		// advances the main looper in 100 ms steps, for up to five real seconds, until the 500 ms
		// sound is over.
		Thread engineThread = new Thread(() -> {
			na.playSound(sound, false);
			played[0] = true;
		});
		engineThread.start();
		Thread.sleep(100);
		assertTrue(engineThread.isAlive());
		long end = System.currentTimeMillis() + 5000;
		while (engineThread.isAlive() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		assertTrue(played[0]);
		// a sound that cannot be read is not played, and its player is released
		MediaPlayer[] player = new MediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = mp);
		// addException makes setting that source throw an IOException; the player is then in the
		// END state, so it has been released.
		ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/copilot/missing.wav"), new IOException("missing"));
		na.playSound("/sdcard/copilot/missing.wav", true);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player[0]).getState());

		assertEquals("1.0", na.getAPKVersion());
		// With false, the call returns at once and the orientation is recorded.
		na.setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, false);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, na.getScreenOrientation());

		WifiManager wifi = (WifiManager) copilot.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		// Only the COMPLETED supplicant state counts as connected.
		shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf(wifi).setConnectionInfo(info);
		assertTrue(na.isWifiConnected());
		shadowOf(info).setSupplicantState(SupplicantState.ASSOCIATING);
		assertFalse(na.isWifiConnected());

		na.showWifiSettingsActivity();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(copilot).getNextStartedActivity().getAction());
		na.openInBrowser("http://www.example.com/");
		assertEquals("http://www.example.com/", shadowOf(copilot).getNextStartedActivity().getDataString());
		// checkActivities(true) makes starting an activity that nothing handles fail;
		// openInBrowser then starts nothing and does not throw.
		shadowOf(copilot.getApplication()).checkActivities(true);
		na.openInBrowser("nothing://handles.this");
		assertNull(shadowOf(copilot).getNextStartedActivity());

		na.exitAndroidApp();
		assertTrue(copilot.isFinishing());
	}

	@Test
	public void alkGraphicsTestActivityLoadsItsLibraryFromTheSdCard() throws Exception {
		copyEngineToSdCard("libalkgraphics.so");
		// startCopilot takes this class because ALKGraphicsTestActivity extends Copilot; the
		// library copied to the card must end up in the files folder, with init as the first
		// engine line.
		ALKGraphicsTestActivity graphics = startCopilot(ALKGraphicsTestActivity.class).get();

		assertTrue(NativeApp.getNativeApp().initCalled());
		assertTrue(new File(graphics.getFilesDir(), "libalkgraphics.so").exists());
		assertTrue(engine().get(0).startsWith("init "));
	}

	/** Starts the screen and checks the error box that it ends on, whose OK closes it */
	private static void assertStartError(String title, String message) {
		// Uses setup() instead of startCopilot, since this screen is expected to end on an error
		// box and not on the renderer.
		ALKGraphicsTestActivity graphics = Robolectric.buildActivity(ALKGraphicsTestActivity.class).setup().get();
		assertErrorBoxCloses(graphics, title, message);
	}

	@Test
	public void alkGraphicsTestActivityWithoutAWorkingLibraryShowsItsError() throws Exception {
		assertStartError(text(R.string.Error), text(R.string.CannotFindCoPilotsFiles));

		// A file with the library's name that is not a library gives a different error from a
		// missing file.
		Files.write(new File(sdCopilot(), "libalkgraphics.so").toPath(), "not a library".getBytes());
		assertStartError("Invalid Library", text(R.string.InvalidLibraryDesc));
	}

	@Test
	public void branchesTheJobsRestOn() {
		Copilot copilot = startCopilot(Copilot.class).get();
		clearEngine();

		// battery bands: each reported once, reset while charging
		int[][] broadcasts = {{50, 0}, {40, 0}, {30, 0}, {25, 0}, {10, 0}, {5, 0}, {5, BatteryManager.BATTERY_STATUS_CHARGING},
				{5, 0}, {31, 0}};
		// Nine broadcasts give five lines: each band is reported once, and the charging broadcast
		// lets level 5 report band 2 again.
		for (int[] b : broadcasts) {
			copilot.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, b[0])
					.putExtra(BatteryManager.EXTRA_STATUS, b[1]));
		}
		// The broadcasts reach the receiver through the main looper, so idle delivers them before
		// the check.
		idle();
		assertEquals(Arrays.asList("setPowerLevel 0", "setPowerLevel 1", "setPowerLevel 2", "setPowerLevel 2",
				"setPowerLevel 0"), engine());

		// a message box that ends CoPilot
		NativeApp.getNativeApp().messageScreen("Cannot continue", "CoPilot", true);
		// Here the last argument was true, so OK finishes the activity.
		click(waitForDialog("CoPilot"), AlertDialog.BUTTON_POSITIVE);
		assertTrue(copilot.isFinishing());
	}
}
