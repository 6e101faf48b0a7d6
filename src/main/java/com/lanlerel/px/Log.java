/*
 * Forwards debug and info messages to android.util.Log with the same tag.
 */
package com.lanlerel.px;

public final class Log
{
	private Log() {}

	public static void d(String tag, String msg) { android.util.Log.d(tag, msg); }
	public static void i(String tag, String msg) { android.util.Log.i(tag, msg); }
}
