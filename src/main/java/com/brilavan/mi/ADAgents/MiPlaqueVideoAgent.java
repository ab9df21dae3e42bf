/*
 * Loads and shows full-screen interstitial video ads through the mediation SDK for the ADParam
 * objects handed in by the ad manager. load builds an MMAdConfig sized to the current activity's
 * orientation and passes it to the shared loader. On success it stores the returned ad in
 * adSparseArray under adParam.getId(). open looks that entry up, attaches an interaction listener
 * and shows it. The listener reports show, click, close and render failure back to the same
 * ADParam, and drops the entry on close or render failure.
 */
package com.brilavan.mi.ADAgents;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.SparseArray;

import com.brilavan.ad.common.ADContainer;
import com.brilavan.ad.common.ADManager;
import com.brilavan.ad.common.ADParam;
import com.brilavan.ad.common.SDKManager;
import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.mi.adapter.MiAdaperApi;
import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.fullscreeninterstitial.MMAdFullScreenInterstitial;
import com.xiaomi.ad.mediation.fullscreeninterstitial.MMFullScreenInterstitialAd;

/**
 * Adapter for full-screen interstitial video ads. One shared SDK loader is created on the first
 * load and again whenever the code changes; each loaded ad is kept under its ADParam id until it
 * is closed or fails to render.
 */
public class MiPlaqueVideoAgent implements MiAdaperApi {

    private final String TAG="MiPlaqueVideoAgent";
    /**
     * Loader reused across loads while the code stays the same; codeId records the code it was
     * built with, so the check in load can tell when to rebuild it.
     */
    private MMAdFullScreenInterstitial mmAdFullScreenInterstitial;
    private String codeId;
    /**
     * Loaded ads keyed by ADParam id, filled by the load callback and read by open; a put with an
     * id already present replaces the earlier entry.
     */
    private SparseArray<MMFullScreenInterstitialAd> adSparseArray = new SparseArray<MMFullScreenInterstitialAd>();
    /**
     * Reset in open and set only by onAdShown, so onAdClosed can tell a displayed ad from one that
     * closed without showing; one flag serves whichever ad was opened last.
     */
    private boolean hasShow;


    /**
     * Marks the param closed, destroys its stored ad if there is one and tells ADManager the
     * position is closed; the entry itself is left in adSparseArray. A null param is ignored.
     */
    @Override
    public void close(ADParam adParam) {
        if (adParam != null) {
            adParam.setStatusClosed();
            MMFullScreenInterstitialAd sInterstialAd=adSparseArray.get(adParam.getId());
            if (sInterstialAd!=null){
                sInterstialAd.onDestroy();
            }
            ADManager.getInstance().closeAD(adParam.getPositionName());
        }
    }

    /**
     * No setup is needed here, so this always reports success.
     */
    @Override
    public boolean init(String... params) {
        return true;
    }

    @Override
    public void load(final ADParam adParam) {
        // The loader is rebuilt whenever the code changes, so plaque and plaqueVideo loads each
        // use their own code.
        if (mmAdFullScreenInterstitial==null||!adParam.getCode().equals(codeId)){
            mmAdFullScreenInterstitial = new MMAdFullScreenInterstitial(SDKManager.getInstance().getApplication(), adParam.getCode());
            // onCreate runs once on each newly built loader, before that loader is used for any
            // load.
            mmAdFullScreenInterstitial.onCreate();
            codeId=adParam.getCode();
        }
        LogUtil.i("MMAdapter","MiPlaqueVideoAgent loadFullIntersitial,id="+adParam.getId());
        Activity activity=SDKManager.getInstance().getCurrentActivity();
        // With no activity the load fails with code -10 before anything reaches the SDK, although
        // the loader may already have been rebuilt above.
        if (activity==null){
            adParam.setStatusLoadFail("-10","FullIntersitial load failed, activity is null");
            return;
        }
        final MMAdConfig mLoadAdsInfo = new MMAdConfig();
        mLoadAdsInfo.supportDeeplink=true;
        mLoadAdsInfo.setInsertActivity(activity);
        // The size and orientation settings below depend on the current activity.
        Configuration mConfiguration = activity.getResources().getConfiguration(); //获取设置的配置信息
        int ori = mConfiguration.orientation; //获取屏幕方向
        // Example: a landscape activity gets horizontal video and a 1920x1080 image and view,
        // while any other orientation, including undefined, gets vertical video at 1080x1920.
        if (ori == Configuration.ORIENTATION_LANDSCAPE) {
            //如果是横屏样式
            mLoadAdsInfo.videoOrientation = MMAdConfig.Orientation.ORIENTATION_HORIZONTAL;
            mLoadAdsInfo.imageHeight = 1080;
            mLoadAdsInfo.imageWidth =1920;
            mLoadAdsInfo.viewWidth = 1920;
            mLoadAdsInfo.viewHeight = 1080;
        } else {
            //否则，如果是竖屏样式
            mLoadAdsInfo.videoOrientation = MMAdConfig.Orientation.ORIENTATION_VERTICAL;
            mLoadAdsInfo.imageHeight = 1920;
            mLoadAdsInfo.imageWidth = 1080;
            mLoadAdsInfo.viewWidth = 1080;
            mLoadAdsInfo.viewHeight = 1920;
        }
        // The anonymous listener captures adParam, so each load result reaches the param that
        // asked for it even when several loads overlap.
        mmAdFullScreenInterstitial.load(mLoadAdsInfo, new MMAdFullScreenInterstitial.FullScreenInterstitialAdListener() {
            @Override
            public void onFullScreenInterstitialAdLoadError(MMAdError mmAdError) {
                LogUtil.e("MMAdapter","MiPlaqueVideoAgent FullIntersitial error,errorCode="+mmAdError.errorCode+",externalErrorCode="+mmAdError.externalErrorCode+",errorMsg="+mmAdError.errorMessage);
                adParam.setStatusLoadFail(mmAdError.errorCode+"","FullIntersitial error,errorCode="+mmAdError.errorCode+",externalErrorCode="+mmAdError.externalErrorCode+",errorMsg="+mmAdError.errorMessage);
            }

            @Override
            public void onFullScreenInterstitialAdLoaded(MMFullScreenInterstitialAd mmFullScreenInterstitialAd) {
                LogUtil.i("MMAdapter","MiPlaqueVideoAgent FullIntersitial load success,id="+adParam.getId());
                // The ad is stored before the param is told it loaded, so an open that follows
                // those status calls finds it in adSparseArray.
                adSparseArray.put(adParam.getId(),mmFullScreenInterstitialAd);
                adParam.onDataLoaded();
                adParam.setStatusLoadSuccess();
            }
        });
    }

    /**
     * Nothing is held per activity, so there is nothing to release here.
     */
    @Override
    public void onDestroy(Activity activity) {

    }

    @Override
    public void open(final ADParam adParam, ADContainer adContainer) {
        LogUtil.i("MMAdapter","MiPlaqueVideoAgent openFullIntersitial,id="+adParam.getId());
        MMFullScreenInterstitialAd fAd=adSparseArray.get(adParam.getId());
        // Needs both a stored ad and a container activity; without either, the open fails with
        // code -10 and nothing is shown.
        if (fAd!=null&&adContainer.getActivity()!=null) {
            hasShow = false;
            fAd.setInteractionListener(new MMFullScreenInterstitialAd.FullScreenInterstitialAdInteractionListener() {
                @Override
                public void onAdShown(MMFullScreenInterstitialAd mmFullScreenInterstitialAd) {
                    LogUtil.i("MMAdapter","MiPlaqueVideoAgent FullIntersitial opened,id="+adParam.getId());
                    hasShow = true;
                    adParam.onADShow();
                }

                @Override
                public void onAdRenderFail(MMFullScreenInterstitialAd mmFullScreenInterstitialAd, int errorCode, String errorMessage) {
                    LogUtil.i("MMAdapter","MiPlaqueVideoAgent FullIntersitial render fail,errorCode="+errorCode+",errorMsg="+errorMessage);
                    adParam.openFail(errorCode+"","FullIntersitial render fail,errorCode="+errorCode+",errorMsg="+errorMessage);
                    // The entry is dropped and the ad destroyed, so a later open for this id fails
                    // until it is loaded again.
                    adSparseArray.remove(adParam.getId());
                    mmFullScreenInterstitialAd.onDestroy();
                }

                @Override
                public void onAdVideoSkipped(MMFullScreenInterstitialAd mmFullScreenInterstitialAd) {
                    LogUtil.i("MMAdapter","MiPlaqueVideoAgent FullIntersitial skipped");
                }

                @Override
                public void onAdVideoComplete(MMFullScreenInterstitialAd mmFullScreenInterstitialAd) {
                    LogUtil.i("MMAdapter","MiPlaqueVideoAgent FullIntersitial play complete");
                }

                @Override
                public void onAdClicked(MMFullScreenInterstitialAd mmFullScreenInterstitialAd) {
                    LogUtil.i("MMAdapter","MiPlaqueVideoAgent FullIntersitial clicked");
                    adParam.onClicked();
                }

                @Override
                public void onAdClosed(MMFullScreenInterstitialAd mmFullScreenInterstitialAd) {
                    LogUtil.i("MMAdapter","MiPlaqueVideoAgent FullIntersitial closed");
                    // openSuccess is reported only if onAdShown fired first; either way the param
                    // is closed, the entry removed and the ad released.
                    if (hasShow) {
                        adParam.openSuccess();
                    }
                    adParam.setStatusClosed();
                    adSparseArray.remove(adParam.getId());
                    mmFullScreenInterstitialAd.onDestroy();
                }
            });
            fAd.showAd(adContainer.getActivity());
        }else {
            LogUtil.i("MMAdapter","MiPlaqueVideoAgent FullIntersitial is null or activity is null,id="+adParam.getId());
            adParam.openFail("-10","FullIntersitial open failed");
        }
    }
}
