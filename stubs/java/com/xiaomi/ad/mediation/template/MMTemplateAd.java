// Stand-in for the Xiaomi ad SDK's template ad (com.xiaomi.ad.mediation.template.MMTemplateAd):
// renders a placeholder into the template container, then reports rendered and shown.
package com.xiaomi.ad.mediation.template;

import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.StandIn;

public class MMTemplateAd {
    public interface TemplateAdInteractionListener {
        void onAdLoaded();

        void onAdShow();

        void onAdClicked();

        void onAdDismissed();

        void onAdRenderFailed();

        void onError(MMAdError error);
    }

    private final MMAdConfig config;

    MMTemplateAd(MMAdConfig config) {
        this.config = config;
    }

    public void showAd(final TemplateAdInteractionListener listener) {
        ViewGroup container = config.getTemplateContainer();
        int height = (int) (100 * container.getResources().getDisplayMetrics().density);
        StandIn.placeholder(container, "Mi template ad", height, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAdClicked();
            }
        });
        listener.onAdLoaded();
        listener.onAdShow();
    }
}
