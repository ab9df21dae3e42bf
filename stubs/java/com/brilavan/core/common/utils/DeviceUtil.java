// Stand-in for the ad-mediation host's library (com.brilavan.core.common): the display size in
// pixels.
package com.brilavan.core.common.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class DeviceUtil {
    public static Size getDisplaySize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Size(metrics.widthPixels, metrics.heightPixels);
    }
}
