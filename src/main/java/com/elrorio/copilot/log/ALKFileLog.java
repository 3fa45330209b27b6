package com.elrorio.copilot.log;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Appends each entry to copilot.log in the log directory on the SD card (copilot/log/java).
 */
public class ALKFileLog extends ALKLog {
	public static final String FILENAME = "copilot.log";

	private PrintWriter writer = null;

	public ALKFileLog() {
		try {
			// Flushed after every entry, so that the file holds everything logged before a crash
			writer = new PrintWriter(new FileWriter(new File(getLogDir(), FILENAME), true), true);
		} catch (IOException e) {
			Log.e("ALKFileLog", "Cannot open the log file", e);
		}
	}

	@Override
	public synchronized void log(LogLevel level, String tag, String msg, Throwable t) {
		if(writer != null && level.isEnabled()) {
			writer.println(String.format("%tF %<tT %s %s: %s", new Date(), level, tag, msg));
			if(t != null)
				t.printStackTrace(writer);
		}
	}

	@Override
	public synchronized void flush() throws IOException {
		if(writer != null)
			writer.flush();
	}

	@Override
	public synchronized void close() throws IOException {
		if(writer != null)
			writer.close();
	}
}
