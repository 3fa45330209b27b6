/*
 * Stand-in for the phone's SMS radio, which Robolectric does not have at SDK 35 (its
 * SmsManager.divideMessage throws "Sms is not supported" and nothing reports parts sent).
 * robolectric.properties makes Robolectric use it in place of android.telephony.SmsManager,
 * which android.telephony.gsm.SmsManager hands on to. It divides a text into parts of at most
 * 160 characters and, when the parts are sent, records them and reports each one sent by
 * delivering its sent intent with RESULT_OK, as a radio does. A test may set result to report
 * another code instead.
 */
package stubs;

import android.app.Activity;
import android.app.PendingIntent;
import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(SmsManager.class)
public class SmsRadio {
	public static final int PART_LENGTH = 160;

	/** The result code that the radio reports for each part */
	public static int result = Activity.RESULT_OK;

	/** Every part sent, as "number: text" */
	public static final List<String> sent = new ArrayList<String>();

	/** Back to a radio that sends, with nothing sent yet */
	public static void reset() {
		result = Activity.RESULT_OK;
		sent.clear();
	}

	@Implementation
	protected ArrayList<String> divideMessage(String text) {
		ArrayList<String> parts = new ArrayList<String>();
		for (int i = 0; i < text.length(); i += PART_LENGTH) {
			parts.add(text.substring(i, Math.min(text.length(), i + PART_LENGTH)));
		}
		return parts;
	}

	@Implementation
	protected void sendMultipartTextMessage(String destinationAddress, String scAddress,
			ArrayList<String> parts, ArrayList<PendingIntent> sentIntents,
			ArrayList<PendingIntent> deliveryIntents) throws PendingIntent.CanceledException {
		for (int i = 0; i < parts.size(); i++) {
			sent.add(destinationAddress + ": " + parts.get(i));
			if (sentIntents != null && sentIntents.get(i) != null) {
				sentIntents.get(i).send(result);
			}
		}
	}
}
