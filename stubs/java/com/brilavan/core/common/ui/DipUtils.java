// Stand-in for the ad-mediation host's library (com.brilavan.core.common): converts between dp and
// pixels with the display density.
package com.brilavan.core.common.ui;

import android.content.Context;

public class DipUtils {
    public static int dip2px(Context context, float dip) {
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int px2dip(Context context, float px) {
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
