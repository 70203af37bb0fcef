/*
 * Static logging gated by per-level flags, which all start false, so nothing is logged until a
 * flag is turned on. Each message is tagged with the calling class's simple name, method and line,
 * found from the current stack trace. Messages go to the installed handler if there is one, or to
 * android.util.Log otherwise. Only debug and error methods exist; the other flags are not read
 * here.
 */
package com.evrivex.manga.intlnew.business.util;

import android.text.TextUtils;
import android.util.Log;

public class Logger {

	public static String tag = "";
	/**
	 * When set, it replaces Android Log entirely for every level.
	 */
	public static LogHandler handler;

	public static boolean debugEnabled = false;
	public static boolean errorEnabled = false;
	public static boolean verboseEnabled = false;
	public static boolean warnEnabled = false;
	public static boolean infoEnabled = false;
	public static boolean wtfEnabled = false;

	private static String formatCaller(StackTraceElement trace) {

		String preFix = "";
		String className = trace.getClassName();
		int cut = className.lastIndexOf(".");
		preFix = className.substring(cut + 1);
		String ret = String.format("%s.%s(L:%d)", preFix, trace.getMethodName(), trace.getLineNumber());
		if (!TextUtils.isEmpty(tag)) {
			ret = tag + ":" + ret;
		}
		return ret;
	}

	public static void debug(String message) {

		if (debugEnabled) {

			String caller = formatCaller(getCaller());

			if (handler != null) {
				handler.log(caller, message);
			} else {
				Log.d(caller, message);
			}
		}
	}

	public static StackTraceElement getCaller() {
		// The fixed frame index assumes getCaller is called directly from debug or error. Calling
		// it from anywhere else, or adding another wrapper method, shifts which frame gets
		// reported.
		return Thread.currentThread().getStackTrace()[4];
	}

	public static void debug(String message, Throwable tr) {

		if (debugEnabled) {

			String caller = formatCaller(getCaller());

			if (handler != null) {
				handler.log(caller, message, tr);
			} else {
				Log.d(caller, message, tr);
			}
		}
	}

	public static void error(String message, Throwable tr) {

		if (errorEnabled) {

			String caller = formatCaller(getCaller());

			if (handler != null) {
				handler.logError(caller, message, tr);
			} else {
				Log.e(caller, message, tr);
			}
		}
	}

	public interface LogHandler {

		void log(String tag, String message, Throwable tr);

		void log(String tag, String message);

		void logError(String tag, String message, Throwable tr);

	}
}
