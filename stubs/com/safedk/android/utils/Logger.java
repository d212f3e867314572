/*
 * Stand-in for SafeDK's logger (an outside SDK, not served by any registry): only the member that
 * the project calls. It writes the line to logcat.
 */
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
