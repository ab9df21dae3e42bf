// Stand-in for the Xiaomi ad SDK's banner (com.xiaomi.ad.mediation.bannermimo.MMBannerAd): shows a
// placeholder of the configured height (viewHeight, in dp) in the banner container.
package com.xiaomi.ad.mediation.bannermimo;

import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.StandIn;

public class MMBannerAd {
    public interface AdBannerActionListener {
        void onAdShow();

        void onAdClicked();

        void onAdDismissed();

        void onAdRenderFail(int code, String msg);
    }

    private final MMAdConfig config;

    MMBannerAd(MMAdConfig config) {
        this.config = config;
    }

    public void show(final AdBannerActionListener listener) {
        ViewGroup container = config.getBannerContainer();
        float density = container.getResources().getDisplayMetrics().density;
        StandIn.placeholder(container, "Mi banner ad", (int) (config.viewHeight * density), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAdClicked();
            }
        });
        listener.onAdShow();
    }
}
