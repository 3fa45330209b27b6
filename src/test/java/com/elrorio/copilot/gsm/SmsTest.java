/*
 * Checks that SmsHandler sends through SmsRadio, from the test screen's buttons, by direct calls
 * and from the native app. SmsRadio.sent collects every part as "number: text", so each test
 * compares it with the parts it expects; SmsRadio.result sets the code reported for each part,
 * which drives the failure case. send runs a send on a worker thread and waits for its answer.
 */
package com.elrorio.copilot.gsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.widget.Button;

import com.elrorio.copilot.Copilot;
import com.elrorio.copilot.EngineTestSupport;
import com.elrorio.copilot.NativeApp;
import com.elrorio.copilot.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import stubs.SmsRadio;

@RunWith(RobolectricTestRunner.class)
public class SmsTest extends EngineTestSupport {
	/**
	 * 350 characters, which the radio divides into parts of 160, 160 and 30.
	 */
	private static final String LONG_TEXT = "0123456789".repeat(35);

	/**
	 * The three entries recorded when LONG_TEXT goes to one number, cut at the same 160-character
	 * marks as SmsRadio.divideMessage.
	 */
	private static List<String> parts(String number) {
		return Arrays.asList(number + ": " + LONG_TEXT.substring(0, 160), number + ": " + LONG_TEXT.substring(160, 320),
				number + ": " + LONG_TEXT.substring(320));
	}

	/** Runs the send on a thread of its own, as the callers do, while the GUI thread delivers the radio's reports */
	private static boolean send(Callable<Boolean> sender) throws Exception {
		FutureTask<Boolean> task = new FutureTask<Boolean>(sender);
		new Thread(task).start();
		waitFor(task::isDone);
		// isDone is already true here, so get returns at once, rethrowing anything the sender
		// threw as an ExecutionException.
		return task.get();
	}

	@Test
	public void testScreenSendsThroughTheRadio() {
		SMSTestActivity screen = Robolectric.buildActivity(SMSTestActivity.class).setup().get();

		((Button) screen.findViewById(R.id.smstest_1rec1msg)).performClick();
		// The screen shows Success! only after the send returns true, so the wait covers every
		// part's report.
		waitFor(() -> "Success!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(Arrays.asList("555-555-1234: Short text message"), SmsRadio.sent);

		SmsRadio.sent.clear();
		ShadowToast.reset();
		((Button) screen.findViewById(R.id.smstest_3rec3msg)).performClick();
		waitFor(() -> "Success!".equals(ShadowToast.getTextOfLatestToast()));
		// The three-recipient button sends LONG_TEXT to each number in turn, so nine entries are
		// expected in recipient order.
		List<String> expected = new ArrayList<String>(parts("555-555-2345"));
		expected.addAll(parts("555-555-3456"));
		expected.addAll(parts("555-555-4567"));
		assertEquals(expected, SmsRadio.sent);
	}

	@Test
	public void sendRules() throws Exception {
		SMSTestActivity screen = Robolectric.buildActivity(SMSTestActivity.class).setup().get();
		SmsHandler handler = SmsHandler.getHandler(screen);

		// the sent intent of an earlier send's part is still pending: the new send gets its own reports
		PendingIntent.getBroadcast(screen, 0, new Intent(screen, SmsHandler.SmsBroadcastReceiver.class)
				.putExtra("message_id", 99), PendingIntent.FLAG_ONE_SHOT);
		assertTrue(send(() -> handler.sendMessage(new String[] {"555-0001"}, "text")));
		// Cleared so the next assertion sees only the failing send's parts.
		SmsRadio.sent.clear();

		// a failed part fails the send and skips the other recipients
		SmsRadio.result = Activity.RESULT_CANCELED;
		assertFalse(send(() -> handler.sendMessage(new String[] {"555-0001", "555-0002"}, LONG_TEXT)));
		// All three parts of the first number reach the radio, since SmsRadio reports only after
		// sending each part, but nothing goes to 555-0002.
		assertEquals(parts("555-0001"), SmsRadio.sent);

		SmsRadio.sent.clear();
		// Empty text divides into no parts, so the send returns false with nothing sent; no
		// reports are awaited, so the test thread can call it directly.
		assertFalse(handler.sendMessage(new String[] {"555-0001"}, ""));
		assertTrue(SmsRadio.sent.isEmpty());

		try {
			// An empty recipient list is rejected with IllegalArgumentException.
			handler.sendMessage(new String[0], "text");
			fail();
		} catch (IllegalArgumentException expectedError) {
		}
	}

	@Test
	public void engineSendsAnSms() throws Exception {
		startCopilot(Copilot.class);

		// Once Copilot has started the engine, NativeApp.sendSMS reaches the same radio.
		assertTrue(send(() -> NativeApp.getNativeApp().sendSMS(new String[] {"555-0003"}, "Arriving at 5")));
		assertEquals(Arrays.asList("555-0003: Arriving at 5"), SmsRadio.sent);
	}
}
