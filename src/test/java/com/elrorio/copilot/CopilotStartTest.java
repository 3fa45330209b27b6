/*
 * Checks how the Copilot activity starts: unpacking files to the SD card and the app's files
 * folder, loading and initialising the engine, switching to the renderer and listening to GPS. It
 * also checks the error boxes for an SD card that is missing at start or shared while running,
 * logging to a file, and that the ids in R match the packaged resources.
 */
package com.elrorio.copilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.location.LocationManager;
import android.os.Environment;
import android.view.Display;

import com.elrorio.copilot.log.ALKFileLog;
import com.elrorio.copilot.log.ALKLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CopilotStartTest extends EngineTestSupport {

	@Test
	public void startExtractsLoadsAndInitialisesTheEngine() {
		Copilot copilot = startCopilot(Copilot.class).get();

		// The SD card's copilot folder gets .nomedia and save/ek.txt, while libcopilot.so goes
		// into the app's private files folder.
		assertTrue(new File(sdCopilot(), ".nomedia").exists());
		assertTrue(new File(sdCopilot(), "save/ek.txt").exists());
		assertTrue(new File(copilot.getFilesDir(), "libcopilot.so").exists());
		assertTrue(NativeApp.getNativeApp().initCalled());
		Display d = copilot.mWindowManager.getDefaultDisplay();
		// init's arguments are the default display's width and height, the files folder and the SD
		// card's copilot folder.
		assertEquals("init " + d.getWidth() + " " + d.getHeight() + " " + copilot.getFilesDir().getAbsolutePath()
				+ " " + Environment.getExternalStorageDirectory().getAbsolutePath() + "/copilot", engine().get(0));
		assertTrue(shadowOf(copilot).getContentView() instanceof NativeRenderer);
		// A dialog was made during start, and it must no longer be showing once the renderer is
		// up.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		LocationManager lm = (LocationManager) copilot.getSystemService(Context.LOCATION_SERVICE);
		assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
	}

	@Test
	public void startWithoutSdCardShowsItsDialogWhoseOkCloses() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		Copilot copilot = Robolectric.buildActivity(Copilot.class).setup().get();

		assertErrorBoxCloses(copilot, text(R.string.SDCardNotAvailable), text(R.string.PleaseInsertSDCard));
		assertFalse(NativeApp.getNativeApp().isLibraryLoaded());
	}

	@Test
	public void sdCardSharedWhileRunningShowsItsDialogWhoseOkCloses() {
		Copilot copilot = startCopilot(Copilot.class).get();

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_SHARED);
		// The broadcast carries a file: URI because MediaStateReceiver's filter matches only that
		// scheme.
		copilot.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SHARED, Uri.fromFile(Environment.getExternalStorageDirectory())));
		assertErrorBoxCloses(copilot, text(R.string.SDCardNotAvailable), text(R.string.CoPilotCannotWorkWhileInMassStorageMode));
	}

	@Test
	public void logGoesToAFileWhenTheSdCardHasTheLogFolder() throws Exception {
		File dir = new File(sdCopilot(), "log/java");
		// The folder exists before the first ALKLog call, which is expected to write to
		// copilot.log there; ALKFileLog flushes on each println, so the file can be read at once.
		dir.mkdirs();

		ALKLog.e("CopilotStartTest", "went wrong", new IllegalStateException("broken"));
		String log = new String(Files.readAllBytes(new File(dir, ALKFileLog.FILENAME).toPath()));
		assertTrue(log, log.contains("ERROR CopilotStartTest: went wrong"));
		assertTrue(log, log.contains("java.lang.IllegalStateException: broken"));
		assertTrue(log, log.contains("at com.elrorio.copilot.CopilotStartTest.logGoesToAFile"));
	}

	@Test
	public void resourcesKeepTheIdsOfTheCommittedR() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		// Each field of each nested R class must equal the id that the resources return for that
		// name and type.
		for (Class<?> type : R.class.getClasses()) {
			for (Field id : type.getFields()) {
				assertEquals(id.getName(), id.getInt(null), res.getIdentifier(id.getName(), type.getSimpleName(), "com.elrorio.copilot"));
			}
		}
	}
}
