// Stand-in for the Xiaomi ad SDK's interstitial (com.xiaomi.ad.mediation.interstitialad.MMInterstitialAd):
// a full-screen ad that reports shown, then dismissed.
package com.xiaomi.ad.mediation.interstitialad;

public class MMInterstitialAd {
    public interface AdInsertActionListener {
        void onAdShow();

        void onAdClicked();

        void onAdDismissed();

        void onAdRenderFail(int errorCode, String errorMessage);
    }

    MMInterstitialAd() {
    }

    public void show(AdInsertActionListener listener) {
        listener.onAdShow();
        listener.onAdDismissed();
    }

    public void onDestroy() { }
}
