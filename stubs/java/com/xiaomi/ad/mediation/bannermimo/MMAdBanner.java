// Stand-in for the Xiaomi ad SDK's banner loader (com.xiaomi.ad.mediation.bannermimo.MMAdBanner):
// answers with one banner for the configured container.
package com.xiaomi.ad.mediation.bannermimo;

import android.content.Context;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.StandIn;

import java.util.Collections;
import java.util.List;

public class MMAdBanner {
    public interface BannerAdListener {
        void onBannerAdLoaded(List<MMBannerAd> ads);

        void onBannerAdLoadError(MMAdError error);
    }

    private final String code;

    public MMAdBanner(Context context, String code) {
        this.code = code;
    }

    public void onCreate() { }

    public void load(final MMAdConfig config, final BannerAdListener listener) {
        StandIn.answer(code, new StandIn.Loaded() {
            @Override
            public void onLoaded() {
                listener.onBannerAdLoaded(Collections.singletonList(new MMBannerAd(config)));
            }

            @Override
            public void onError(MMAdError error) {
                listener.onBannerAdLoadError(error);
            }
        });
    }
}
