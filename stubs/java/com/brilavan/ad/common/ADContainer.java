// Stand-in for the ad-mediation host's ad container (com.brilavan.ad.common.ADContainer): adds the
// adapter's views to a layout of an Activity.
package com.brilavan.ad.common;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class ADContainer {
    private final Activity activity;
    private final ViewGroup layout;

    public ADContainer(Activity activity, ViewGroup layout) {
        this.activity = activity;
        this.layout = layout;
    }

    public Activity getActivity() { return activity; }

    public void addADView(View view, String type) {
        layout.addView(view);
    }
}
