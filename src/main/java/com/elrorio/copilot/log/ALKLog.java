/*
 * Static logging front end: the v/d/i/w/e methods pass each message through logIfEnabled, which
 * drops it when its level's flag is off and otherwise hands it to one backend created on first
 * use. The backend is ALKFileLog when copilot/log/java exists on external storage and is writable,
 * otherwise ALKLogCatLog; that choice is made once and kept in mLog for the rest of the process.
 */
package com.elrorio.copilot.log;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

public abstract class ALKLog {
	/**
	 * Every level is built enabled and nothing here changes the flag, so all five levels pass
	 * logIfEnabled.
	 */
	public enum LogLevel {
		VERBOSE(true),
		DEBUG(true),
		INFO(true),
		WARNING(true),
		ERROR(true);
		private boolean enabled;
		private LogLevel(boolean enabled) {
			this.enabled = enabled;
		}
		
		public boolean isEnabled() {
			return enabled;
		}
	}
	private static ALKLog mLog;
	
	/**
	 * The directory is checked only while mLog is null, so creating the log directory after the
	 * first log call does not switch an already chosen logcat backend to file logging.
	 */
	private static ALKLog getLog() {
		if(mLog == null) {
			if(getLogDir() != null) {
				mLog = new ALKFileLog();
			}
			else {
				mLog = new ALKLogCatLog();
			}
		}
		return mLog;
	}
	
	public abstract void log(LogLevel level, String tag, String msg, Throwable t);
	
	public void log(LogLevel level, String tag, String msg) {
		log(level, tag, msg, null);
	}
	
	public abstract void flush() throws IOException;
	
    public abstract void close() throws IOException;

	private static void logIfEnabled(LogLevel level, String tag, String msg, Throwable t) {
		if(level.enabled)
			getLog().log(level, tag, msg, t);
	}
	
	public static void v(String tag, String msg) {
		logIfEnabled(LogLevel.VERBOSE, tag, msg, null);
	}
	
	public static void d(String tag, String msg) {
		logIfEnabled(LogLevel.DEBUG, tag, msg, null);
	}
	
	public static void i(String tag, String msg) {
		logIfEnabled(LogLevel.INFO, tag, msg, null);
	}
	
	public static void w(String tag, String msg) {
		logIfEnabled(LogLevel.WARNING, tag, msg, null);
	}
	
	public static void e(String tag, String msg) {
		logIfEnabled(LogLevel.ERROR, tag, msg, null);
	}
	
	public static void v(String tag, String msg, Throwable t) {
		logIfEnabled(LogLevel.VERBOSE, tag, msg, t);
	}
	
	public static void d(String tag, String msg, Throwable t) {
		logIfEnabled(LogLevel.DEBUG, tag, msg, t);
	}
	
	public static void i(String tag, String msg, Throwable t) {
		logIfEnabled(LogLevel.INFO, tag, msg, t);
	}
	
	public static void w(String tag, String msg, Throwable t) {
		logIfEnabled(LogLevel.WARNING, tag, msg, t);
	}
	
	public static void e(String tag, String msg, Throwable t) {
		logIfEnabled(LogLevel.ERROR, tag, msg, t);
	}
	
	/**
	 * Returns null both when the directory is missing and when it is not writable.
	 */
	protected static File getLogDir() {
		File ret = new File(Environment.getExternalStorageDirectory(), "copilot/log/java");
		if(!ret.exists()) return null;
		if(!ret.canWrite()) return null;
		return ret;
	}
}
