// Stand-in for the ad-mediation host's library (com.brilavan.core.common): removes a view from its
// parent, if it has one.
package com.brilavan.core.common.ui;

import android.view.View;
import android.view.ViewGroup;

public class UIConmentUtil {
    public static void removeView(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
