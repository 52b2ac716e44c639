/*
 * Stand-in for the Pgyer crash report SDK (com.pgyersdk.crash.PgyCrashManager). There is no
 * report server here, so registering does nothing.
 */
package com.pgyersdk.crash;

import android.content.Context;

public class PgyCrashManager {

	public static void register(Context context) {
	}
}
