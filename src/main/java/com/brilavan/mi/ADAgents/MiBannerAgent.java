/*
 * Shows banner ads through the mediation SDK's MMAdBanner. load only marks the ADParam loaded; the
 * real fetch happens when open posts openBanner through HandlerUtil. openBanner adds a
 * bottom-aligned FrameLayout to the ADContainer, sizes the request from the shorter screen side,
 * and registers the banner and its view under the ADParam id. When ads arrive, the first one is
 * shown, and its show callback closes any request that close recorded with the same id. close
 * tears down every tracked banner and view, not only the one passed in.
 */
package com.brilavan.mi.ADAgents;

import android.app.Activity;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.brilavan.ad.common.ADContainer;
import com.brilavan.ad.common.ADManager;
import com.brilavan.ad.common.ADParam;
import com.brilavan.ad.common.SDKManager;
import com.brilavan.core.common.ui.DipUtils;
import com.brilavan.core.common.utils.DeviceUtil;
import com.brilavan.core.common.utils.HandlerUtil;
import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.core.common.utils.Size;
import com.brilavan.mi.adapter.MiAdaperApi;
import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.bannermimo.MMAdBanner;
import com.xiaomi.ad.mediation.bannermimo.MMBannerAd;

import java.util.List;

public class MiBannerAgent implements MiAdaperApi {

    private static final String TAG = "MiBannerAgent";
    /**
     * Banner loaders by ADParam id; closeBanner empties this map.
     */
    private SparseArray<MMAdBanner> bannerHashMap = new SparseArray<>();
    /**
     * Container views by ADParam id. An entry is removed only once its view has been detached from
     * a parent.
     */
    private SparseArray<FrameLayout> bannerViews = new SparseArray<>();
    /**
     * ADParams that close received, by id. It is checked and then cleared on each onAdShow.
     */
    private SparseArray<ADParam> closeHashMap = new SparseArray<>();
    private int delay = 0;
    private int width;
    private MMBannerAd mmBannerAd;
    private boolean canLoadBanner;
    @Override
    public boolean init(String... params) {
        // Uses the shorter display side as the width, so the banner matches the portrait width
        // even in landscape. A 2340x1080 display gives 1080 either way.
        Size size=DeviceUtil.getDisplaySize(SDKManager.getInstance().getApplication());
        width=size.getWidth();
        int height=size.getHeight();
        if(width>height)
            width=height;
        return true;
    }

    @Override
    public void load(ADParam adParam) {
        // Makes no request. The ADParam is marked loaded at once, and the banner is fetched only
        // in openBanner.
        adParam.setStatusLoadSuccess();
    }

    @Override
    public void open(final ADParam adParam,final ADContainer container) {
        LogUtil.i("MMAdapter", "MiBannerAgent Banner open:");
        HandlerUtil.postDelayed(new Runnable() {
            @Override
            public void run() {
                openBanner(adParam,container);
            }
        },delay);
    }

    void openBanner(ADParam adParam,ADContainer container){
        // Without a container there is nowhere to attach the banner, so the open fails at once
        // with an empty code.
        if (container == null) {
            adParam.openFail("", "open banner fail");
            return;
        }
        LogUtil.i("MMAdapter", "MiBannerAgent openBanner");
        canLoadBanner=true;
        Activity activity = SDKManager.getInstance().getCurrentActivity();
        MMAdConfig adConfig = new MMAdConfig();
        final FrameLayout bannerContainer = new FrameLayout(activity);
        FrameLayout.LayoutParams layoutParams= new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity= Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
        bannerContainer.setLayoutParams(layoutParams);
        container.addADView(bannerContainer,"banner");
        adConfig.supportDeeplink=true;
        adConfig.imageWidth=640;
        adConfig.imageHeight=100;
        adConfig.viewWidth=DipUtils.px2dip(activity,width);
        // Height keeps a 360:54 ratio to width in dp, multiplying before dividing in integers. A
        // 1080 px width at density 3 gives 360 dp wide and 54 dp high.
        adConfig.viewHeight=adConfig.viewWidth*54/360;
        adConfig.setBannerContainer(bannerContainer);
        adConfig.setBannerActivity(activity);

        MMAdBanner mmAdBanner = new MMAdBanner(activity, adParam.getCode());
        mmAdBanner.onCreate();
        mmAdBanner.load(adConfig, new MMAdBanner.BannerAdListener() {
            @Override
            public void onBannerAdLoadError(MMAdError error) {
                LogUtil.e("MMAdapter", "MiBannerAgent Banner error,errorCode=" + error.errorCode +",externalErrorCode="+error.externalErrorCode+ ",errorMsg=" + error.errorMessage);
                adParam.openFail(error.errorCode+"", error.errorMessage);
            }

            @Override
            public void onBannerAdLoaded(List<MMBannerAd> ads) {
                // A result is used only while the ADParam is still opening. If its status changed
                // during the load, the open is reported as failed instead of shown.
                if(adParam.getStatus()==ADParam.ADItemStaus_Opening) {
                    if(ads!=null&&ads.size()>0) {
                        LogUtil.i("MMAdapter", "MiBannerAgent Banner loaded");
                        adParam.onDataLoaded();
                        // Only the first ad in the list is kept and shown.
                        mmBannerAd=ads.get(0);
                        if(!canLoadBanner){
                            ADManager.getInstance().closeAD(adParam.getPositionName());
                        }else{
                            bannerShow(adParam,ads.get(0));
                        }
                    }else {
                        LogUtil.e("MMAdapter", "MiBannerAgent Banner loaded, ad is null");
                        adParam.openFail("-10", "Banner loaded, ad is null");
                    }
                }else{
                    adParam.openFail("-10", "adParam status is not opening");
                }
            }
        });
        // Registered as soon as the load starts, keyed by ADParam id, so closeBanner can find both
        // the loader and its view. A second open with the same id replaces the earlier entries.
        bannerHashMap.put(adParam.getId(),mmAdBanner);
        bannerViews.put(adParam.getId(), bannerContainer);
    }

    private void bannerShow(final ADParam adParam, MMBannerAd ad) {
        ad.show(new MMBannerAd.AdBannerActionListener() {
            @Override
            public void onAdShow() {
                adParam.onADShow();
                // Applies any close that arrived for this id before the show. close puts the same
                // key again, which replaces the entry rather than growing the map. The whole map
                // is then cleared, which also drops entries for other ids.
                for(int i=0;i<closeHashMap.size();i++){
                    int key=closeHashMap.keyAt(i);
                    ADParam param=closeHashMap.get(key);
                    if(param.getId()==adParam.getId()){
                        LogUtil.i("MMAdapter", "MiBannerAgent Banner close key:"+key);
                        close(param);
                    }
                }
                closeHashMap.clear();
                adParam.openSuccess();
            }

            @Override
            public void onAdRenderFail(int code, String msg) {
                LogUtil.i("MMAdapter", "MiBannerAgent Banner renderFail");
                // A render failure both reports the open as failed and marks the ADParam closed.
                adParam.openFail(""+code,msg);
                adParam.setStatusClosed();
            }

            @Override
            public void onAdClicked() {
                LogUtil.i("MMAdapter", "MiBannerAgent Banner clicked");
                adParam.onClicked();
            }

            @Override
            public void onAdDismissed() {
                LogUtil.i("MMAdapter", "MiBannerAgent Banner dismissed");
                adParam.setStatusClosed();
            }
        });
    }

    @Override
    public void onDestroy(Activity activity) {

    }

    @Override
    public void close(ADParam adParam) {
        // Removes every tracked banner and its view, not only the one for adParam.
        closeBanner();
        if(adParam!=null){
            adParam.setStatusClosed();
            MMAdBanner bannerAd=bannerHashMap.get(adParam.getId());
            if(bannerAd!=null) {
                bannerHashMap.remove(adParam.getId());
            }
            // Recorded so that if this banner's show callback fires later, onAdShow closes it.
            closeHashMap.put(adParam.getId(), adParam);
        }
    }

    void closeBanner() {
        for (int i = bannerHashMap.size() - 1; i >= 0; i--) {
            int key = bannerHashMap.keyAt(i);
            // Walks backwards so removing an entry does not shift the ones still to visit. A view
            // is dropped from bannerViews only if it was attached to a parent.
            bannerHashMap.remove(key);
            FrameLayout bannerView = bannerViews.get(key);
            if (bannerView != null) {
                ViewGroup parent = (ViewGroup) bannerView.getParent();
                if (parent != null) {
                    parent.removeView(bannerView);
                    bannerViews.remove(key);
                }
            }
        }
    }
}
