// Stand-in for the ad-mediation host's library (com.brilavan.core.common): posts to the main looper.
package com.brilavan.core.common.utils;

import android.os.Handler;
import android.os.Looper;

public class HandlerUtil {
    public static void postDelayed(Runnable runnable, long delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMs);
    }
}
