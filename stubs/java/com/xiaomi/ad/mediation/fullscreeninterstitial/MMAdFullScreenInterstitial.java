// Stand-in for the Xiaomi ad SDK's full-screen interstitial loader
// (com.xiaomi.ad.mediation.fullscreeninterstitial.MMAdFullScreenInterstitial): answers with one ad.
package com.xiaomi.ad.mediation.fullscreeninterstitial;

import android.content.Context;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.StandIn;

public class MMAdFullScreenInterstitial {
    public interface FullScreenInterstitialAdListener {
        void onFullScreenInterstitialAdLoaded(MMFullScreenInterstitialAd ad);

        void onFullScreenInterstitialAdLoadError(MMAdError error);
    }

    private final String code;

    public MMAdFullScreenInterstitial(Context context, String code) {
        this.code = code;
    }

    public void onCreate() { }

    public void load(MMAdConfig config, final FullScreenInterstitialAdListener listener) {
        StandIn.answer(code, new StandIn.Loaded() {
            @Override
            public void onLoaded() {
                listener.onFullScreenInterstitialAdLoaded(new MMFullScreenInterstitialAd());
            }

            @Override
            public void onError(MMAdError error) {
                listener.onFullScreenInterstitialAdLoadError(error);
            }
        });
    }
}
