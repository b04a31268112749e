/*
 * Debug logging that stays silent unless APPLibrary.init() was given debug on; the one-argument
 * form uses the tag LogUtil.
 */
package com.garvolin.library.util;

import android.util.Log;

import com.garvolin.library.APPLibrary;

/**
 * Logs through android.util.Log only when APPLibrary was initialised with debug on.
 */
public class LogUtil {

    private static final String TAG = "LogUtil";

    public static void d(String tag, String msg) {
        if (APPLibrary.getInstance().isDebug()) {
            // A null message is logged as the text null.
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void d(String msg) {
        d(TAG, msg);
    }
}
