// Stand-in for the Xiaomi ad SDK's splash ad (com.xiaomi.ad.mediation.splashad.MMAdSplash): shows a
// placeholder with a skip mark in the splash container, reports shown, and reports dismissed once
// the splash time (splashAdTimeOut) has passed, unless it was skipped first.
package com.xiaomi.ad.mediation.splashad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.StandIn;

public class MMAdSplash {
    public interface SplashAdInteractionListener {
        void onAdShow();

        void onAdClicked();

        void onAdSkip();

        void onAdDismissed();

        void onError(MMAdError error);
    }

    private final String code;

    public MMAdSplash(Context context, String code) {
        this.code = code;
    }

    public void load(final MMAdConfig config, final SplashAdInteractionListener listener) {
        StandIn.answer(code, new StandIn.Loaded() {
            @Override
            public void onLoaded() {
                final Handler handler = new Handler(Looper.getMainLooper());
                final Runnable dismiss = new Runnable() {
                    @Override
                    public void run() {
                        listener.onAdDismissed();
                    }
                };
                ViewGroup container = config.getSplashContainer();
                if (container != null) {
                    StandIn.placeholder(container, "Mi splash ad", ViewGroup.LayoutParams.MATCH_PARENT, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onAdClicked();
                        }
                    });
                    TextView skip = new TextView(container.getContext());
                    skip.setText(" Skip ");
                    skip.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handler.removeCallbacks(dismiss);
                            listener.onAdSkip();
                        }
                    });
                    container.addView(skip, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
                }
                listener.onAdShow();
                handler.postDelayed(dismiss, config.splashAdTimeOut);
            }

            @Override
            public void onError(MMAdError error) {
                listener.onError(error);
            }
        });
    }
}
