/*
 * Sets LogUtils' debug switch from the build's debuggable flag; until init runs, debug messages
 * are printed.
 */
package com.jaltato.zhlexing.log;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class LogConfig {
    /**
     * Debug logging is on in a debuggable build only.
     */
    public static void init(Context context) {
        LogUtils.debugEnabled = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
