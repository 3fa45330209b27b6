/*
 * Forwards each message to Android's Log at the matching level, with its throwable; nothing is
 * buffered, so flush and close do nothing.
 */
package com.elrorio.copilot.log;

import android.util.Log;

import java.io.IOException;

public class ALKLogCatLog extends ALKLog {

	@Override
	public void flush() throws IOException {
		return;
	}

	@Override
	public void close() throws IOException {
		return;
	}

	@Override
	public void log(LogLevel level, String tag, String msg, Throwable t) {
		// Filters direct calls on an instance too, not only those arriving through ALKLog's static
		// methods.
		if(level.isEnabled()) {
			switch(level) {
			case VERBOSE:
				Log.v(tag, msg, t);
				break;
			case DEBUG:
				Log.d(tag, msg, t);
				break;
			case INFO:
				Log.i(tag, msg, t);
				break;
			case WARNING:
				Log.w(tag, msg, t);
				break;
			case ERROR:
				Log.e(tag, msg, t);
				break;
			default:
				break;
			}
		}
	}

}
