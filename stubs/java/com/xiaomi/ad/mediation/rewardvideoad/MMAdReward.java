// Stand-in for the Xiaomi ad SDK's reward (com.xiaomi.ad.mediation.rewardvideoad.MMAdReward).
package com.xiaomi.ad.mediation.rewardvideoad;

public class MMAdReward {
}
