package com.elrorio.copilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.elrorio.copilot.gsm.SmsHandler;
import com.elrorio.copilot.licensing.EnterpriseKey;
import com.elrorio.copilot.log.ALKLog;
import com.elrorio.copilot.util.AssetExtraction;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.SmsRadio;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Starts the app's screens as a device would (SD card mounted, the app's files as the build
 * packed them) and reads the lines that the engine stand-in writes to System.err.
 */
public abstract class EngineTestSupport {
	/** The engine stand-in as the build compiled it */
	public static final File ENGINE = new File("target/assets/libcopilot.so");

	private static final Pattern ENGINE_LINE = Pattern.compile("(init|sendEvent|updateLocation|silence|activateScreen|"
			+ "deactivateScreen|sizeChanged|SetSurface|DestroySurface|lowMem|setPowerLevel|exitApp|testGetContact\\w+)( .*)?");

	private final ByteArrayOutputStream engineOut = new ByteArrayOutputStream();
	private PrintStream err;

	@Before
	public void resetAppAndMountSdCard() {
		// app classes keep their static state between tests in one JVM
		ReflectionHelpers.setStaticField(NativeApp.class, "mNativeApp", null);
		ReflectionHelpers.setStaticField(NativeApp.class, "activity", null);
		ReflectionHelpers.setStaticField(Copilot.class, "mCopilot", null);
		Copilot.OTA_SHARED_LIB_DOWNLOAD = false;
		ReflectionHelpers.setStaticField(PowerLevelManager.class, "instance", null);
		ReflectionHelpers.setStaticField(SmsHandler.class, "singleton", null);
		ReflectionHelpers.setStaticField(ALKLog.class, "mLog", null);
		ReflectionHelpers.setStaticField(AssetExtraction.class, "setupCalled", false);
		ReflectionHelpers.setStaticField(AssetExtraction.class, "extractionHandler", null);
		ReflectionHelpers.setStaticField(EnterpriseKey.class, "setupCalled", false);
		SmsRadio.reset();

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		err = System.err;
		System.setErr(new PrintStream(engineOut, true));
	}

	@After
	public void restoreErr() {
		System.setErr(err);
	}

	/** A device's content store that answers queries only */
	public abstract static class QueryOnlyProvider extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** The lines that the engine has written so far (Robolectric writes to System.err too) */
	protected List<String> engine() {
		return engineOut.toString().lines().filter(line -> ENGINE_LINE.matcher(line).matches())
				.collect(Collectors.toList());
	}

	/** Forgets the engine's lines so far */
	protected void clearEngine() {
		engineOut.reset();
	}

	/** Runs the GUI thread until the condition holds, for at most ten seconds */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		idle();
	}

	/** Runs what is due on the GUI thread */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The SD card's copilot folder */
	protected static File sdCopilot() {
		return new File(Environment.getExternalStorageDirectory(), "copilot");
	}

	/** Copies the engine stand-in to the SD card's copilot folder, as a user copies CoPilot's files */
	protected static void copyEngineToSdCard(String name) throws Exception {
		sdCopilot().mkdirs();
		Files.copy(ENGINE.toPath(), new File(sdCopilot(), name).toPath());
	}

	protected static void setGpsEnabled() {
		Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.System.LOCATION_PROVIDERS_ALLOWED, "gps");
	}

	/** Starts Copilot (or a subclass) and waits until it ends on the renderer with the engine initialised */
	protected static <T extends Copilot> ActivityController<T> startCopilot(Class<T> type) {
		setGpsEnabled();
		ActivityController<T> controller = Robolectric.buildActivity(type).setup();
		waitFor(() -> ReflectionHelpers.getField(controller.get(), "splashView") == null);
		return controller;
	}

	/** Waits for a dialog with the given title and returns it */
	protected static AlertDialog waitForDialog(CharSequence title) {
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& title.toString().equals(String.valueOf(shadowOf(ShadowDialog.getLatestDialog()).getTitle()))
				&& ShadowDialog.getLatestDialog().isShowing());
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Waits for the error box with the given title, checks its message and that its OK closes the screen */
	protected static void assertErrorBoxCloses(Activity screen, CharSequence title, String message) {
		AlertDialog d = waitForDialog(title);
		assertEquals(message, message(d));
		click(d, AlertDialog.BUTTON_POSITIVE);
		assertTrue(screen.isFinishing());
	}

	/** Taps a button of the dialog */
	protected static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle();
	}

	protected static String message(AlertDialog dialog) {
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	protected static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
