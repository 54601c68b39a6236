/*
 * Creates a new AndroidLogger on every call, with no caching; the tag is the part of the name
 * after its last dot.
 */
package com.newland.mtype.log;

import android.util.Log;

/**
 * Gives loggers that write to the Android log, tagged with the simple name of the class they
 * are named after.
 */
public class DeviceLoggerFactory {

	public static DeviceLogger getLogger(Class<?> clazz) {
		return getLogger(clazz.getName());
	}

	public static DeviceLogger getLogger(String name) {
		// For "a.b.Reader" the tag is "Reader"; with no dot lastIndexOf gives -1, so substring(0)
		// keeps the whole name, and a nested class keeps its "Outer$Inner" form.
		return new AndroidLogger(name.substring(name.lastIndexOf('.') + 1));
	}

	private static class AndroidLogger implements DeviceLogger {
		private final String tag;

		AndroidLogger(String tag) {
			this.tag = tag;
		}

		@Override
		public void debug(String msg) {
			Log.d(tag, msg);
		}

		@Override
		public void info(String msg) {
			Log.i(tag, msg);
		}

		@Override
		public void info(String msg, Throwable t) {
			Log.i(tag, msg, t);
		}

		@Override
		public void error(String msg) {
			Log.e(tag, msg);
		}

		@Override
		public void error(String msg, Throwable t) {
			Log.e(tag, msg, t);
		}
	}
}
