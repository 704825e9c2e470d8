/*
 * Thin static wrapper over android.util.Log that adds overloads using the app's log tag and folds
 * a throwable's stack trace into the message text. Every level except the throwable forms of e
 * goes through println, so the returned value is what Log.println reports.
 */
package com.obtavex.commerce.web;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ESLog {

	private static final boolean RELEASE = false;

	private static final String TAG = AppConst.LOG_TAG;

	public static final int VERBOSE = Log.VERBOSE;

	public static final int DEBUG = Log.DEBUG;

	public static final int INFO = Log.INFO;

	public static final int WARN = Log.WARN;

	public static final int ERROR = Log.ERROR;

	public static final int ASSERT = Log.ASSERT;

	/**
	 * Private constructor: only the static methods are meant to be used.
	 */
	private ESLog() {
	}

	/**
	 * Single-argument forms log under the shared app tag instead of a caller tag.
	 */
	public static int v(String msg) {
		return println(Log.VERBOSE, TAG, msg);
	}

	public static int v(String tag, String msg) {
		return println(Log.VERBOSE, tag, msg);
	}

	public static int v(String tag, String msg, Throwable tr) {
		// The trace is joined after a newline, so a null throwable leaves the message followed by
		// an empty line.
		return println(Log.VERBOSE, tag, msg + '\n'
				+ getStackTraceString(tr));
	}

	public static int d(String msg) {
		return println(Log.DEBUG, TAG, msg);
	}

	public static int d(String tag, String msg) {
		return println(Log.DEBUG, tag, msg);
	}

	public static int d(String tag, String msg, Throwable tr) {
		return println(Log.DEBUG, tag, msg + '\n'
				+ getStackTraceString(tr));
	}

	public static int i(String msg) {
		return println(Log.INFO, TAG, msg);
	}

	public static int i(String tag, String msg) {
		return println(Log.INFO, tag, msg);
	}

	public static int i(String tag, String msg, Throwable tr) {
		return println(Log.INFO, tag, msg + '\n'
				+ getStackTraceString(tr));
	}

	public static int w(String msg) {
		return println(Log.WARN, TAG, msg);
	}

	public static int w(String tag, String msg) {
		return println(Log.WARN, tag, msg);
	}

	public static int w(String tag, String msg, Throwable tr) {
		return println(Log.WARN, tag, msg + '\n'
				+ getStackTraceString(tr));
	}

	public static int w(String tag, Throwable tr) {
		return println(Log.WARN, tag, getStackTraceString(tr));
	}

	public static int e(String msg) {
		return println(Log.ERROR, TAG, msg);
	}

	public static int e(String tag, String msg) {
		return println(Log.ERROR, tag, msg);
	}

	public static int e(String msg, Throwable tr) {
		// Unlike the other levels, error-with-throwable goes to Log.e directly and lets it format
		// the trace.
		return (Log.e(TAG, msg, tr));
	}

	public static int e(String tag, String msg,
			Throwable tr) {
		return (Log.e(tag, msg, tr));
	}

	public static String getStackTraceString(Throwable tr) {
		// Null yields an empty string rather than an exception, which keeps the concatenating
		// overloads safe to call with null.
		if (tr == null) {
			return "";
		}
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		// printStackTrace writes into the StringWriter, so the result holds the full trace
		// including causes.
		tr.printStackTrace(pw);
		return sw.toString();
	}

	public static int println(int priority, String tag, String msg) {
		return Log.println(priority, tag, msg);
	}

}
