/*
 * Drives FileUpdateHandler through the Copilot activity against a local HTTPS update server from
 * UpdateServer, started anew for each test. serveUpdates points the default TLS socket factory and
 * the https proxy properties at that server so the handler's requests are answered from a temp
 * folder, and stopServing puts them back. serveDescriptor fills the folder with a descriptor and a
 * support.zip, and installLibrary lays down an engine at a given version. Comparing the served
 * version with the installed one leads to an engine start, an update dialog, a space error or a
 * download failure.
 */
package com.elrorio.copilot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class FileUpdateHandlerTest extends EngineTestSupport {
	/**
	 * Packed into support.zip as data/na.map and expected back byte for byte on the SD card after
	 * the mandatory update.
	 */
	private static final byte[] MAP = "map data".getBytes();

	private File served;
	private File filesDir;
	private ServerSocket server;
	/**
	 * Saved before the swap so stopServing can restore it, and so updateBranches can switch back
	 * to it to make the server's certificate untrusted.
	 */
	private SSLSocketFactory deviceDefault;
	/** The stand-in's key, made once */
	private static SSLContext tls;

	@Before
	public void serveUpdates() throws Exception {
		served = Files.createTempDirectory("update").toFile();
		// the device trusts the stand-in's certificate as it trusts the real server's
		deviceDefault = HttpsURLConnection.getDefaultSSLSocketFactory();
		// The key store is made by running keytool, so the context is built once per JVM and
		// shared by every later test; its .p12 file sits beside the first test's temp folder.
		if (tls == null) {
			tls = UpdateServer.tls(new File(served.getPath() + ".p12"));
		}
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
		// Port 0 takes any free port, and the proxy port property is then read from the socket.
		server = UpdateServer.start(served, 0, tls);
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(server.getLocalPort()));
		Copilot.OTA_SHARED_LIB_DOWNLOAD = true;
		filesDir = RuntimeEnvironment.getApplication().getFilesDir();
		// 100000 total, free and available blocks leave room for the descriptor's unzipped size of
		// 30000; updateBranches later drops free and available to 1 to force the out-of-space
		// path.
		ShadowStatFs.registerStats(filesDir, 100000, 100000, 100000);
	}

	@After
	public void stopServing() throws Exception {
		server.close();
		HttpsURLConnection.setDefaultSSLSocketFactory(deviceDefault);
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
	}

	private void serveDescriptor(int version) throws Exception {
		// The version section is what the handler weighs against the installed version file; the
		// file names section names the archive to fetch.
		Files.write(new File(served, FileUpdateHandler.DESCRIPTOR_FILE).toPath(),
				("[version]\n" + version + "\n[unzippedsize]\n30000\n[filenames]\nsupport.zip\n").getBytes());
		// The archive holds the test engine at its root and the map under data/, and the mandatory
		// update test expects them in the files dir and on the SD card.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(served, "support.zip")))) {
			zip.putNextEntry(new ZipEntry("libcopilot.so"));
			zip.write(Files.readAllBytes(ENGINE.toPath()));
			zip.putNextEntry(new ZipEntry("data/na.map"));
			zip.write(MAP);
		}
	}

	/**
	 * Writes the engine and its version file, so between tests only the version compared with the
	 * descriptor's differs.
	 */
	private void installLibrary(String version) throws Exception {
		Files.copy(ENGINE.toPath(), new File(filesDir, "libcopilot.so").toPath());
		Files.write(new File(filesDir, FileUpdateHandler.LIB_VERSION_FILE).toPath(), version.getBytes());
	}

	@Test
	public void latestVersionInstalledStartsTheEngine() throws Exception {
		serveDescriptor(1);
		installLibrary("1");

		// Served and installed versions match, so no dialog appears and the engine initialises
		// with the native renderer as the content view.
		Copilot copilot = startCopilot(Copilot.class).get();
		assertTrue(NativeApp.getNativeApp().initCalled());
		assertTrue(engine().get(0).startsWith("init "));
		assertTrue(shadowOf(copilot).getContentView() instanceof NativeRenderer);
	}

	@Test
	public void mandatoryUpdateDownloadsTheFilesAndPromptsTheInstall() throws Exception {
		// With no library installed, version 2 is offered as a mandatory update; accepting it
		// unpacks the archive, writes version "2", starts the package installer on the APK and
		// finishes the activity.
		serveDescriptor(2);
		Copilot copilot = Robolectric.buildActivity(Copilot.class).setup().get();

		click(waitForDialog("Mandatory Update Required"), AlertDialog.BUTTON_POSITIVE);
		waitFor(copilot::isFinishing);
		assertArrayEquals(Files.readAllBytes(ENGINE.toPath()), Files.readAllBytes(new File(filesDir, "libcopilot.so").toPath()));
		assertArrayEquals(MAP, Files.readAllBytes(new File(sdCopilot(), "data/na.map").toPath()));
		assertEquals("2", new String(Files.readAllBytes(new File(filesDir, FileUpdateHandler.LIB_VERSION_FILE).toPath())));
		Intent install = shadowOf(copilot).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("file://" + sdCopilot().getAbsolutePath() + "/CopilotDevel.apk", install.getDataString());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}

	@Test
	public void updateBranches() throws Exception {
		// an optional update declined starts what is installed
		serveDescriptor(2);
		// Installed 1 against served 2 makes the update optional, so it can be declined.
		installLibrary("1");
		Copilot copilot = Robolectric.buildActivity(Copilot.class).setup().get();
		setGpsEnabled();
		click(waitForDialog("Optional Update Available"), AlertDialog.BUTTON_NEGATIVE);
		// Waits until the activity clears its splashView field before checking that the engine was
		// initialised.
		waitFor(() -> ReflectionHelpers.getField(copilot, "splashView") == null);
		assertTrue(NativeApp.getNativeApp().initCalled());

		// not enough space for the update
		ShadowStatFs.registerStats(filesDir, 100000, 1, 1);
		// With only one free block, accepting the update ends in the ErrorCopying dialog with the
		// out-of-space message.
		Copilot full = Robolectric.buildActivity(Copilot.class).setup().get();
		click(waitForDialog("Optional Update Available"), AlertDialog.BUTTON_POSITIVE);
		assertEquals(text(R.string.YouAreOutOfSpace), message(waitForDialog(text(R.string.ErrorCopying))));

		// the APK download
		Files.write(new File(served, FileUpdateHandler.APK_NAME).toPath(), "apk".getBytes());
		// Reads the activity's private handler to call downloadAPKFile directly, which copies the
		// served APK_NAME file into the SD card's copilot folder.
		FileUpdateHandler handler = ReflectionHelpers.getField(full, "fileHandler");
		assertTrue(handler.downloadAPKFile());
		assertEquals("apk", new String(Files.readAllBytes(new File(sdCopilot(), FileUpdateHandler.APK_NAME).toPath())));

		// a server whose certificate the device does not trust gives no descriptor
		HttpsURLConnection.setDefaultSSLSocketFactory(deviceDefault);
		// With the device's default factory back, the server's keytool certificate fails the TLS
		// check, so the descriptor fetch fails and the download-failed dialog shows.
		Robolectric.buildActivity(Copilot.class).setup();
		assertEquals("Could not download Descriptor File.", message(waitForDialog("Download faild")));
	}
}
