/*
 * Tests AssetExtraction, which copies the app's assets to the files dir and the SD card as listed
 * in a manifest of MD5 hashes, and PrepareManifest, which writes that manifest and splits large
 * files into chunks. The first two tests use the app's own assets, compared with target/assets;
 * the chunk test packs a temp folder into an APK and serves it through OtherAssetsActivity's
 * AssetManager, so extraction reads those assets instead. ManifestHash.readFromStream is checked
 * against malformed manifests.
 */
package com.elrorio.copilot.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.res.AssetManager;

import com.elrorio.copilot.EngineTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AssetExtractionTest extends EngineTestSupport {
	/**
	 * The folder whose files the tests compare with what extraction writes.
	 */
	private static final File BUNDLED = new File("target/assets");

	/** The test screen on an app whose assets are those of a given APK */
	public static class OtherAssetsActivity extends AssetExtractionTestActivity {
		/**
		 * Static because Robolectric creates the activity; the test sets it before building one.
		 */
		static AssetManager assets;

		@Override
		public AssetManager getAssets() {
			return assets;
		}
	}

	private static String md5(byte[] data) throws Exception {
		// Lowercase hex, 32 characters, the form the manifest stores and the zeroing regex in
		// extractionRules matches.
		return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
	}

	private static void write(File f, byte[] data) throws IOException {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
	}

	private static byte[] read(File f) throws IOException {
		return Files.readAllBytes(f.toPath());
	}

	@Test
	public void screenExtractsTheBundledAssets() throws Exception {
		AssetExtractionTestActivity screen = Robolectric.buildActivity(AssetExtractionTestActivity.class).setup().get();

		assertArrayEquals(read(new File(BUNDLED, "libcopilot.so")), read(new File(screen.getFilesDir(), "libcopilot.so")));
		assertArrayEquals(read(new File(BUNDLED, ManifestHash.FILENAME)), read(new File(sdCopilot(), ManifestHash.FILENAME)));
	}

	@Test
	public void extractionRules() throws Exception {
		AssetExtractionTestActivity screen = Robolectric.buildActivity(AssetExtractionTestActivity.class).setup().get();
		File lib = new File(screen.getFilesDir(), "libcopilot.so");
		File sdManifest = new File(sdCopilot(), ManifestHash.FILENAME);
		// Kept to build an altered manifest from and to check that extraction writes the bundled
		// one back.
		String manifest = new String(read(sdManifest), StandardCharsets.UTF_8);

		// up to date: nothing is extracted again
		write(lib, "old".getBytes());
		AssetExtraction.extractAssets(screen);
		assertEquals("old", new String(read(lib)));

		// a changed hash, a deleted file and an unreadable manifest each extract again
		write(sdManifest, manifest.replaceAll("\t[0-9a-f]{32}\t", "\t00000000000000000000000000000000\t").getBytes());
		AssetExtraction.extractAssets(screen);
		assertArrayEquals(read(new File(BUNDLED, "libcopilot.so")), read(lib));
		assertEquals(manifest, new String(read(sdManifest), StandardCharsets.UTF_8));

		// A missing file is extracted again even though its hash in the manifest still matches.
		lib.delete();
		AssetExtraction.extractAssets(screen);
		assertTrue(lib.exists());

		write(lib, "old".getBytes());
		// A manifest that cannot be parsed counts as out of date, so the stale library is
		// replaced.
		write(sdManifest, "not a manifest".getBytes());
		AssetExtraction.extractAssets(screen);
		assertArrayEquals(read(new File(BUNDLED, "libcopilot.so")), read(lib));
	}

	@Test
	public void prepareManifestSplitsBigFilesAndExtractionJoinsThem() throws Exception {
		File dir = Files.createTempDirectory("assets").toFile();
		// One mebibyte plus 1000 bytes splits into a 1048576-byte chunk and a 1000-byte chunk;
		// seed 1 keeps the content fixed between runs.
		byte[] map = new byte[1024 * 1024 + 1000];
		new Random(1).nextBytes(map);
		write(new File(dir, "maps/na.map"), map);
		write(new File(dir, "voice.txt"), "hello".getBytes());
		// The .svn file must be skipped and the old manifest replaced, so the manifest lists only
		// the two real files.
		write(new File(dir, ".svn/entries"), "skipped".getBytes());
		write(new File(dir, ManifestHash.FILENAME), "old".getBytes());

		PrepareManifest.main(new String[] {dir.getPath()});
		List<String> lines = Files.readAllLines(new File(dir, ManifestHash.FILENAME).toPath());
		assertEquals("1", lines.get(0));
		// Each entry is name, MD5 of the whole file and chunk count, tab separated: 2 for the
		// split map, 1 for the small text file.
		assertEquals(new HashSet<String>(Arrays.asList("maps/na.map\t" + md5(map) + "\t2", "voice.txt\t" + md5("hello".getBytes()) + "\t1")),
				new HashSet<String>(lines.subList(1, lines.size())));
		// The split file is removed once its chunks are written.
		assertFalse(new File(dir, "maps/na.map").exists());
		assertEquals(1024 * 1024, new File(dir, "maps/na.map_chunk_0").length());
		assertEquals(1000, new File(dir, "maps/na.map_chunk_1").length());
		// Reading the written lines back must yield both entries.
		ManifestHash read = ManifestHash.readFromStream(new BufferedReader(new StringReader(String.join("\n", lines))));
		assertEquals(2, read.getElements().size());

		// packed as an app's assets, the chunks are joined back into the file on the SD card
		File apk = new File(dir.getParentFile(), dir.getName() + ".apk");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			// Only the manifest, the small file and the two chunks go under assets/, where
			// AssetManager looks for an app's assets.
			for (String name : new String[] {ManifestHash.FILENAME, "voice.txt", "maps/na.map_chunk_0", "maps/na.map_chunk_1"}) {
				zip.putNextEntry(new ZipEntry("assets/" + name));
				zip.write(read(new File(dir, name)));
			}
		}
		// A fresh AssetManager over the new APK replaces the app's assets for OtherAssetsActivity.
		OtherAssetsActivity.assets = new AssetManager();
		OtherAssetsActivity.assets.addAssetPath(apk.getPath());
		Robolectric.buildActivity(OtherAssetsActivity.class).setup();
		// The chunks are joined back into one file under the name in the manifest.
		assertArrayEquals(map, read(new File(sdCopilot(), "maps/na.map")));
		assertEquals("hello", new String(read(new File(sdCopilot(), "voice.txt"))));
	}

	@Test
	public void prepareManifestWithoutAFolderPrintsItsUsage() {
		// System.out is captured and then restored in finally, even if main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			PrepareManifest.main(new String[0]);
			PrepareManifest.main(new String[] {"no/such/folder"});
		} finally {
			System.setOut(out);
		}
		// Splitting with limit -1 keeps trailing empty pieces, so pieces minus one counts the
		// usage lines: one for no argument and one for the missing folder.
		assertEquals(2, printed.toString().split("Usage: PrepareManifest", -1).length - 1);
		assertTrue(printed.toString().contains("no/such/folder is not a directory"));
	}

	@Test
	public void readFromStreamRejectsBadManifests() {
		// Each string must throw IOException: empty input, a non-numeric header, a header of 2,
		// and entries missing the hash, missing the count, or with a non-numeric count.
		for (String bad : new String[] {"", "x", "2", "1\nname", "1\nname\thash", "1\nname\thash\tx"}) {
			try {
				ManifestHash.readFromStream(new BufferedReader(new StringReader(bad)));
				fail(bad);
			} catch (IOException expected) {
			}
		}
	}
}
