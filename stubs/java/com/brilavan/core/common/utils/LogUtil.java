// Stand-in for the ad-mediation host's library (com.brilavan.core.common): logs through
// android.util.Log.
package com.brilavan.core.common.utils;

import android.util.Log;

public class LogUtil {
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
