// Stand-in for the Xiaomi ad SDK's reward video loader
// (com.xiaomi.ad.mediation.rewardvideoad.MMAdRewardVideo): answers with one video; for placement
// "skip" the user skips it.
package com.xiaomi.ad.mediation.rewardvideoad;

import android.content.Context;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.StandIn;

public class MMAdRewardVideo {
    public interface RewardVideoAdListener {
        void onRewardVideoAdLoaded(MMRewardVideoAd ad);

        void onRewardVideoAdLoadError(MMAdError error);
    }

    private final String code;

    public MMAdRewardVideo(Context context, String code) {
        this.code = code;
    }

    public void load(MMAdConfig config, final RewardVideoAdListener listener) {
        StandIn.answer(code, new StandIn.Loaded() {
            @Override
            public void onLoaded() {
                listener.onRewardVideoAdLoaded(new MMRewardVideoAd("skip".equals(code)));
            }

            @Override
            public void onError(MMAdError error) {
                listener.onRewardVideoAdLoadError(error);
            }
        });
    }
}
