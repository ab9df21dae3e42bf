// Stand-in for the Xiaomi ad SDK's interstitial loader
// (com.xiaomi.ad.mediation.interstitialad.MMAdInterstitial): answers with one interstitial.
package com.xiaomi.ad.mediation.interstitialad;

import android.content.Context;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.StandIn;

import java.util.Collections;
import java.util.List;

public class MMAdInterstitial {
    public interface InsertAdListener {
        void onInsertAdLoaded(List<MMInterstitialAd> ads);

        void onInsertAdLoadError(MMAdError error);
    }

    private final String code;

    public MMAdInterstitial(Context context, String code) {
        this.code = code;
    }

    public void onCreate() { }

    public void load(MMAdConfig config, final InsertAdListener listener) {
        StandIn.answer(code, new StandIn.Loaded() {
            @Override
            public void onLoaded() {
                listener.onInsertAdLoaded(Collections.singletonList(new MMInterstitialAd()));
            }

            @Override
            public void onError(MMAdError error) {
                listener.onInsertAdLoadError(error);
            }
        });
    }
}
