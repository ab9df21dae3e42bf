// Not an SDK class: the shared plumbing of the Xiaomi ad SDK stand-in (com.xiaomi.ad.mediation).
// Loads answer on the main looper; shown ads put a plain placeholder view into their container.
package com.xiaomi.ad.mediation;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public final class StandIn {
    /** Answers a load on the main looper: with the error when the placement code is empty. */
    public static void answer(final String code, final Loaded loaded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(code)) {
                    loaded.onError(new MMAdError(-100, "empty placement code"));
                } else {
                    loaded.onLoaded();
                }
            }
        });
    }

    public interface Loaded {
        void onLoaded();

        void onError(MMAdError error);
    }

    /** A plain coloured view with the ad's name, added to the container; clicks go to the listener. */
    public static TextView placeholder(ViewGroup container, String text, int heightPx, View.OnClickListener click) {
        TextView view = new TextView(container.getContext());
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.rgb(255, 103, 0));
        view.setOnClickListener(click);
        container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightPx));
        return view;
    }
}
