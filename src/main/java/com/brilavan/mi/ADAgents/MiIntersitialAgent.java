/*
 * Loads and shows interstitial ads through the Xiaomi mediation SDK for the host's ADParam
 * objects. load builds or reuses a single MMAdInterstitial and sets image size, view size and
 * video orientation from the current activity's orientation. On success it stores the first
 * returned ad in plaqueMap under the param's id. open looks up that stored ad, shows it and
 * forwards show, click, dismiss and render-failure events to the ADParam. Dismissal and render
 * failure both end in close, which destroys the ad and removes its entry, so each id needs a fresh
 * load before it can be opened again.
 */
package com.brilavan.mi.ADAgents;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.brilavan.ad.common.ADContainer;
import com.brilavan.ad.common.ADManager;
import com.brilavan.ad.common.ADParam;
import com.brilavan.ad.common.SDKManager;
import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.mi.adapter.MiAdaperApi;
import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.interstitialad.MMAdInterstitial;
import com.xiaomi.ad.mediation.interstitialad.MMInterstitialAd;

import java.util.List;

public class MiIntersitialAgent implements MiAdaperApi {
    private static final String TAG = "MiIntersitialAgent";
    /**
     * Loaded ads keyed by ADParam id, one per id: onInsertAdLoaded fills it, open reads it and
     * close empties it, and a later load for the same id replaces the entry.
     */
    private SparseArray<MMInterstitialAd> plaqueMap = new SparseArray<>();
    /**
     * Shared loader, with the code and activity it was built for kept beside it so load can tell
     * when it must be rebuilt.
     */
    private MMAdInterstitial mmAdInterstitial;
    private String codeId;
    private Activity loaderActivity;

    @Override
    public void close(final ADParam adParam) {
        // A null param is ignored entirely.
        if (adParam != null) {
            adParam.setStatusClosed();
            MMInterstitialAd plaque = plaqueMap.get(adParam.getId());
            if (plaque != null) {
                plaque.onDestroy();
            }
            // Runs even when no ad was stored; removing a missing key leaves the map unchanged, so
            // a repeated close only repeats the status and manager calls.
            plaqueMap.remove(adParam.getId());
            // Tells the manager by position name, not by id, that the ad has closed.
            ADManager.getInstance().closeAD(adParam.getPositionName());
        }
    }

    @Override
    public boolean init(String... params) {
        // Needs no setup and reports success for any arguments.
        return true;
    }

    @Override
    public void load(final ADParam adParam) {
        Activity activity = SDKManager.getInstance().getCurrentActivity();
        // Without a foreground activity the load fails with code "-10" before any SDK object is
        // created.
        if (activity == null) {
            adParam.setStatusLoadFail("-10", "Intersitial load failed, activity is null");
            return;
        }
        // The MMAdInterstitial is rebuilt whenever the code or the current activity changes, and
        // is reused while both stay the same.
        if (mmAdInterstitial == null || !adParam.getCode().equals(codeId) || activity != loaderActivity) {
            mmAdInterstitial = new MMAdInterstitial(activity, adParam.getCode());
            mmAdInterstitial.onCreate();
            codeId = adParam.getCode();
            loaderActivity = activity;
        }
        LogUtil.i("MMAdapter", TAG + " loadIntersitial,id=" + adParam.getId());
        // A new config is built on every load, so orientation is read again each time.
        MMAdConfig adConfig = new MMAdConfig();
        adConfig.supportDeeplink = true;
        adConfig.setInsertActivity(activity);
        Configuration cf = activity.getResources().getConfiguration();
        int ori = cf.orientation;
        boolean isLandscape = ori == Configuration.ORIENTATION_LANDSCAPE;

        // Landscape asks for a 1920x1080 image, a full-width view with wrapped height and
        // horizontal video; portrait swaps this, for example imageWidth 1080 and imageHeight 1920,
        // full-height view and vertical video.
        if (isLandscape) {
            adConfig.imageWidth = 1920;
            adConfig.imageHeight = 1080;
            adConfig.viewWidth = ViewGroup.LayoutParams.MATCH_PARENT;
            adConfig.viewHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
            adConfig.videoOrientation = MMAdConfig.Orientation.ORIENTATION_HORIZONTAL;

        } else {
            adConfig.imageHeight = 1920;
            adConfig.imageWidth = 1080;
            adConfig.viewWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
            adConfig.viewHeight = ViewGroup.LayoutParams.MATCH_PARENT;
            adConfig.videoOrientation = MMAdConfig.Orientation.ORIENTATION_VERTICAL;
        }
        // The listener captures adParam, so the result is recorded against the id of the param
        // that started this load.
        mmAdInterstitial.load(adConfig, new MMAdInterstitial.InsertAdListener() {
            @Override
            public void onInsertAdLoadError(MMAdError mmAdError) {
                LogUtil.e("MMAdapter", TAG + " Intersitial error,errorCode=" + mmAdError.errorCode + ",externalErrorCode=" + mmAdError.externalErrorCode + ",errorMsg=" + mmAdError.errorMessage);
                adParam.setStatusLoadFail(mmAdError.errorCode + "", "Intersitial error,errorCode=" + mmAdError.errorCode + ",externalErrorCode=" + mmAdError.externalErrorCode + ",errorMsg=" + mmAdError.errorMessage);
            }

            @Override
            public void onInsertAdLoaded(List<MMInterstitialAd> list) {
                // Only the first ad is kept; a null or empty list is reported as failure "-13".
                if (list != null && !list.isEmpty()) {
                    LogUtil.i("MMAdapter", TAG + " Intersitial load success,id=" + adParam.getId());
                    plaqueMap.put(adParam.getId(), list.get(0));
                    // The data-loaded callback runs before the status is set to success.
                    adParam.onDataLoaded();
                    adParam.setStatusLoadSuccess();
                    return;
                }
                LogUtil.e("MMAdapter", TAG + " Intersitial onInsertAdLoaded, NO AD");
                adParam.setStatusLoadFail("-13", "Intersitial load data failed");
            }
        });
    }

    /**
     * Does nothing; ads are released only through close.
     */
    @Override
    public void onDestroy(Activity activity) {

    }

    @Override
    public void open(final ADParam adParam, ADContainer adContainer) {
        LogUtil.i("MMAdapter", TAG + " openIntersilial,id=" + adParam.getId());
        MMInterstitialAd plaque = plaqueMap.get(adParam.getId());
        // With no stored ad for this id, open does nothing and reports no failure.
        if (plaque != null) {
            plaque.show(new MMInterstitialAd.AdInsertActionListener() {
                @Override
                public void onAdShow() {
                    LogUtil.i("MMAdapter", TAG + " Intersitial opened,id=" + adParam.getId());
                    adParam.onADShow();
                }

                @Override
                public void onAdDismissed() {
                    LogUtil.i("MMAdapter", TAG + " Intersitial closed");
                    // Success is reported only when the ad is dismissed, not when it is shown, and
                    // close then releases it.
                    adParam.openSuccess();
                    close(adParam);
                }

                @Override
                public void onAdClicked() {
                    LogUtil.i("MMAdapter", TAG + " Intersitial clicked");
                    adParam.onClicked();
                }

                @Override
                public void onAdRenderFail(int errorCode, String errorMessage) {
                    LogUtil.i("MMAdapter", TAG + " Intersitial render fail,errorCode=" + errorCode + ",errorMsg=" + errorMessage);
                    // The SDK's numeric error code becomes the string code, then the ad is closed
                    // and released.
                    adParam.openFail(errorCode + "", errorMessage);
                    close(adParam);
                }
            });
        }

    }

}
