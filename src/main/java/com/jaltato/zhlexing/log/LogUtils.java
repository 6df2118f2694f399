/*
 * Thin wrappers over android.util.Log: debug output can be switched off, while info output always
 * prints.
 */
package com.jaltato.zhlexing.log;

import android.util.Log;

public class LogUtils {
    static boolean debugEnabled = true;

    public static void debug(String tag, String msg) {
        if (debugEnabled) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
