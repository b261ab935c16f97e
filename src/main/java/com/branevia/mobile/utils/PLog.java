/*
 * Sends info and error messages to one SLF4J logger named by TAG; the two-argument forms accept a
 * tag but log only the message.
 */
package com.branevia.mobile.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PLog {

	public final static String TAG = "PassportMobile";

	public static final boolean debug = false;
	private static final Logger pLogger = LoggerFactory.getLogger(TAG);		

	public static void i(String msg) {
		pLogger.info(msg);
	}

	public static void e(String msg) {
		pLogger.error(msg);
	}
	public static void i(String TAG, String msg) {
		pLogger.info(msg);
	}

	public static void e(String TAG, String msg) {
		pLogger.error(msg);
	}

}
