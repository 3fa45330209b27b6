package com.elrorio.copilot.uri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;

import com.elrorio.copilot.Copilot;
import com.elrorio.copilot.EngineTestSupport;
import com.elrorio.copilot.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CopilotURIHandlerActivityTest extends EngineTestSupport {
	/**
	 * Five groups of five characters; the two-group AAAAA-BBBBB later is rejected as an invalid
	 * key.
	 */
	private static final String KEY = "AAAAA-BBBBB-CCCCC-DDDDD-EEEEE";

	private static Intent link(String uri) {
		// A null uri gives an intent with no data, which produces the no-URI error.
		return new Intent(Intent.ACTION_VIEW, uri == null ? null : Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
	}

	/** Opens the link and checks the error box that it shows, whose OK closes the screen */
	private static void assertError(String uri, int title, String message) {
		assertErrorBoxCloses(Robolectric.buildActivity(CopilotURIHandlerActivity.class, link(uri)).setup().get(), text(title), message);
	}

	@Test
	public void productKeyLinkWritesTheKeyAndStartsCopilot() throws Exception {
		Intent intent = link("copilot://setdata/productkey=" + KEY);
		// Resolving through the package manager checks that the manifest routes the browsable link
		// to this activity.
		ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		assertEquals(CopilotURIHandlerActivity.class.getName(), handler.activityInfo.name);

		Activity screen = Robolectric.buildActivity(CopilotURIHandlerActivity.class, intent).setup().get();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(text(R.string.ChangesPerformed), String.valueOf(shadowOf(d).getTitle()));
		// Each action performed is listed on its own line after "- ", below the heading string.
		assertEquals(text(R.string.FollowingActionsWerePerformed) + "\n- " + text(R.string.ProductKeySet) + "\n", message(d));
		assertEquals(KEY, new String(Files.readAllBytes(new File(sdCopilot(), "save/pk.txt").toPath())));

		click(d, AlertDialog.BUTTON_POSITIVE);
		// OK starts Copilot and finishes the handler screen.
		assertEquals(Copilot.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void badLinksShowTheirErrors() throws Exception {
		assertError(null, R.string.Error, text(R.string.NoUriPassedError));
		// Without "//" the link is incomplete, and so is a productkey with no "=" value.
		assertError("copilot:setdata", R.string.Error, "Incomplete URI: copilot:setdata");
		assertError("copilot://setdata/productkey", R.string.Error, "Incomplete URI: copilot://setdata/productkey");
		// A well-formed link with getdata in place of setdata is reported as not yet supported.
		assertError("copilot://getdata/productkey=" + KEY, R.string.Error,
				"Sorry, the URI is not yet supported: copilot://getdata/productkey=" + KEY);
		// An unknown setting is not an error but gets the NoActionTaken title.
		assertError("copilot://setdata/colour=red", R.string.NoActionTaken, "No actions were given in the URI: copilot://setdata/colour=red");
		assertError("copilot://setdata/productkey=AAAAA-BBBBB", R.string.InvalidKey, "The product key provided is invalid: AAAAA-BBBBB");

		// An alkreg.dat in the files dir counts as an existing licence and blocks a new key.
		File licence = new File(RuntimeEnvironment.getApplication().getFilesDir(), "alkreg.dat");
		licence.createNewFile();
		assertError("copilot://setdata/productkey=" + KEY, R.string.KeyAlreadyExists, text(R.string.LicenseInfoAlreadyExists));
		licence.delete();

		// With the licence file gone, an existing save/pk.txt on the SD card blocks the key
		// instead.
		new File(sdCopilot(), "save").mkdirs();
		new File(sdCopilot(), "save/pk.txt").createNewFile();
		assertError("copilot://setdata/productkey=" + KEY, R.string.KeyAlreadyExists, text(R.string.PKAlreadyExists));

		// pk.txt is still there, yet removed storage gives the SD card error rather than
		// PKAlreadyExists.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertError("copilot://setdata/productkey=" + KEY, R.string.SDCardNotAvailable, text(R.string.PleaseInsertSDCard));
	}
}
