/*
 * Loads and shows rewarded video ads through the mediation SDK. load builds a config for the
 * current activity's orientation and loads through a loader that is reused while the code stays
 * the same, storing the loaded ad in videoMap by ADParam id. open attaches an interaction listener
 * and shows that ad. isVideoReward is reset on each open and set by reward or completion events;
 * close uses it to give the param either openSuccess or openFail, then tells ADManager and marks
 * the param closed.
 */
package com.brilavan.mi.ADAgents;

import android.app.Activity;
import android.content.res.Configuration;

import com.brilavan.ad.common.ADContainer;
import com.brilavan.ad.common.ADManager;
import com.brilavan.ad.common.ADParam;
import com.brilavan.ad.common.SDKManager;
import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.mi.adapter.MiAdaperApi;
import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.rewardvideoad.MMAdReward;
import com.xiaomi.ad.mediation.rewardvideoad.MMAdRewardVideo;
import com.xiaomi.ad.mediation.rewardvideoad.MMRewardVideoAd;

import java.util.HashMap;

public class MiVideoAgent implements MiAdaperApi {

    private String TAG="MiVideoAgent";
    /**
     * Rebuilt in load when no loader exists yet or when the code differs from codeIdVideo, using
     * the current activity's application.
     */
    private MMAdRewardVideo mAdRewardVideo;
    /**
     * Reset in open and set by onAdVideoComplete or onAdReward; read by close to pick success or
     * failure. A single flag serves the ad opened last.
     */
    private boolean isVideoReward;
    private String codeIdVideo;
    /**
     * Loaded ads keyed by ADParam id; a put with an id already present replaces the earlier entry.
     */
    private HashMap<Integer, MMRewardVideoAd> videoMap = new HashMap<Integer, MMRewardVideoAd>();
    /**
     * If isVideoReward is true the param gets openSuccess, otherwise openFail with an empty code;
     * both paths then close the position and mark the param closed. A null param is ignored.
     */
    @Override
    public void close(ADParam adParam) {
        if (adParam != null) {
            if (isVideoReward) {
                adParam.openSuccess();

            } else {
                adParam.openFail("", "onAdClosed fail");

            }
            LogUtil.i("MMAdapter",TAG+" Video onAdClosed,isVideoReward:"+isVideoReward);
            ADManager.getInstance().closeAD(adParam.getPositionName());
            adParam.setStatusClosed();
        }
    }

    @Override
    public boolean init(String... params) {
        return true;
    }

    @Override
    public void load(final ADParam adParam) {
        Activity activity = SDKManager.getInstance().getCurrentActivity();
        // Checked before the loader is built, since building it needs the activity's application.
        if (activity == null) {
            adParam.setStatusLoadFail("", "loadVideo fail, activity is null");
            return;
        }
        if (mAdRewardVideo==null||!adParam.getCode().equals(codeIdVideo)) {
            mAdRewardVideo = new MMAdRewardVideo(activity.getApplication(), adParam.getCode());
            codeIdVideo=adParam.getCode();
        }
        LogUtil.i("MMAdapter",TAG+" loadVideo");
        final MMAdConfig mmVidAdsInfo = new MMAdConfig();
        // These portrait values are overwritten by the orientation branch below; for example, a
        // landscape activity ends with a 1920x1080 image and view.
        mmVidAdsInfo.imageWidth = 1080;
        mmVidAdsInfo.imageHeight = 1920;
        // Fixed reward count and name passed to the SDK in the config.
        mmVidAdsInfo.rewardCount = 5;
        mmVidAdsInfo.rewardName = "金币";
        mmVidAdsInfo.userId = "test1234";
        Configuration mConfiguration = activity.getResources().getConfiguration(); //获取设置的配置信息
        int ori = mConfiguration.orientation; //获取屏幕方向
        if (ori == Configuration.ORIENTATION_LANDSCAPE) {
            //如果是横屏样式
            mmVidAdsInfo.videoOrientation = MMAdConfig.Orientation.ORIENTATION_HORIZONTAL;
            mmVidAdsInfo.imageHeight = 1080;
            mmVidAdsInfo.imageWidth = 1920;
            mmVidAdsInfo.viewWidth = 1920;
            mmVidAdsInfo.viewHeight = 1080;
        } else {
            //否则，如果是竖屏样式
            mmVidAdsInfo.videoOrientation = MMAdConfig.Orientation.ORIENTATION_VERTICAL;
            mmVidAdsInfo.imageHeight = 1920;
            mmVidAdsInfo.imageWidth = 1080;
            mmVidAdsInfo.viewWidth = 1080;
            mmVidAdsInfo.viewHeight = 1920;
        }
        // The activity is attached after the sizes are set; the same activity is used for both.
        mmVidAdsInfo.setRewardVideoActivity(activity);
        mAdRewardVideo.load(mmVidAdsInfo, new MMAdRewardVideo.RewardVideoAdListener() {
            @Override
            public void onRewardVideoAdLoadError(MMAdError mmAdError) {
                LogUtil.e("MMAdapter",TAG+" Video load error,errorCode="+mmAdError.errorCode+",externalErrorCode="+mmAdError.externalErrorCode+",errorMsg="+mmAdError.errorMessage);
                adParam.setStatusLoadFail("", "error:" + mmAdError.errorMessage);
            }

            @Override
            public void onRewardVideoAdLoaded(MMRewardVideoAd mmRewardVideoAd) {
                LogUtil.i("MMAdapter",TAG+" Video load success");
                adParam.onDataLoaded();
                adParam.setStatusLoadSuccess();
                videoMap.put(adParam.getId(), mmRewardVideoAd);
            }
        });
    }

    @Override
    public void onDestroy(Activity activity) {

    }

    @Override
    public void open(final ADParam adParam, ADContainer adContainer) {
        MMRewardVideoAd mmRewardVideoAd = videoMap.get(adParam.getId());
        // The show uses the current activity from SDKManager, not the one in adContainer.
        Activity activity = SDKManager.getInstance().getCurrentActivity();
        if (mmRewardVideoAd != null) {
            // Cleared before the listener is set, so only reward or completion events from this
            // showing can mark it rewarded.
            isVideoReward = false;
            mmRewardVideoAd.setInteractionListener(new MMRewardVideoAd.RewardVideoAdInteractionListener() {
                @Override
                public void onAdShown(MMRewardVideoAd mmRewardVideoAd) {
                    LogUtil.i("MMAdapter",TAG+" Video onAdShown");
                    adParam.onADShow();
                }

                @Override
                public void onAdVideoComplete(MMRewardVideoAd mmRewardVideoAd) {
                    LogUtil.i("MMAdapter",TAG+" Video onAdVideoComplete");
                    // Completion alone counts as rewarded, the same as onAdReward.
                    isVideoReward = true;
                }

                @Override
                public void onAdVideoSkipped(MMRewardVideoAd mmRewardVideoAd) {
                    LogUtil.i("MMAdapter",TAG+" Video onAdVideoSkipped");
                    // A skip closes as well; the close event that follows then finds the param
                    // closed and reports nothing more.
                    close(adParam);
                }

                @Override
                public void onAdClicked(MMRewardVideoAd mmRewardVideoAd) {
                    LogUtil.i("MMAdapter",TAG+" Video onAdClicked");
                    adParam.onClicked();
                }

                @Override
                public void onAdClosed(MMRewardVideoAd mmRewardVideoAd) {
                    if (adParam.getStatus() != ADParam.ADItemStaus_Closed) {
                        close(adParam);
                    }
                }

                @Override
                public void onAdReward(MMRewardVideoAd mmRewardVideoAd, MMAdReward mmAdReward) {
                    LogUtil.i("MMAdapter",TAG+" Video onAdReward");
                    isVideoReward=true;
                }

                @Override
                public void onAdError(MMRewardVideoAd mmRewardVideoAd, MMAdError mmAdError) {
                    LogUtil.e("MMAdapter",TAG+" Video interaction error,errorCode="+mmAdError.errorCode+",externalErrorCode="+mmAdError.externalErrorCode+",errorMsg="+mmAdError.errorMessage);
                    // Reports openFail but neither closes the param nor changes isVideoReward.
                    adParam.openFail("", "error:" + mmAdError.errorMessage);
                }
            });
            mmRewardVideoAd.showAd(activity);
        } else {

            // With no stored ad for this id, the open fails without calling the SDK.
            adParam.openFail("", "openVideo fail");
        }
    }
}
