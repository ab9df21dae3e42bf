// Stand-in for the ad-mediation host's library (com.brilavan.core.common): runs on the main thread,
// right away when already on it.
package com.brilavan.core.common.utils;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtil {
    public static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
