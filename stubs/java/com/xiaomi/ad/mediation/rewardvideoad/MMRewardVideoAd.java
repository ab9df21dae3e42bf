// Stand-in for the Xiaomi ad SDK's reward video (com.xiaomi.ad.mediation.rewardvideoad.MMRewardVideoAd):
// showAd reports shown, video complete, reward, then closed; a skipped video reports shown, skipped,
// then closed.
package com.xiaomi.ad.mediation.rewardvideoad;

import android.app.Activity;

import com.xiaomi.ad.mediation.MMAdError;

public class MMRewardVideoAd {
    public interface RewardVideoAdInteractionListener {
        void onAdShown(MMRewardVideoAd ad);

        void onAdClicked(MMRewardVideoAd ad);

        void onAdVideoComplete(MMRewardVideoAd ad);

        void onAdVideoSkipped(MMRewardVideoAd ad);

        void onAdReward(MMRewardVideoAd ad, MMAdReward reward);

        void onAdClosed(MMRewardVideoAd ad);

        void onAdError(MMRewardVideoAd ad, MMAdError error);
    }

    private RewardVideoAdInteractionListener listener;
    private final boolean skipped;

    MMRewardVideoAd(boolean skipped) {
        this.skipped = skipped;
    }

    public void setInteractionListener(RewardVideoAdInteractionListener listener) {
        this.listener = listener;
    }

    /**
     * The activity is ignored and nothing is drawn, where the SDK plays the video over that
     * activity.
     */
    public void showAd(Activity activity) {
        listener.onAdShown(this);
        if (skipped) {
            listener.onAdVideoSkipped(this);
        } else {
            listener.onAdVideoComplete(this);
            listener.onAdReward(this, new MMAdReward());
        }
        listener.onAdClosed(this);
    }
}
