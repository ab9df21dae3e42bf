/*
 * Shows a splash ad over the current activity in a full-screen FrameLayout added to its content,
 * driven either by an ADParam or by a bare code string. Both openSplash forms set mADParam, null
 * for the string form, and then call requestSplashAd, which builds the SDK splash object and
 * config and loads it. Each callback reports to mADParam when one is set, and otherwise goes
 * through ADParam.splashTrack with the stored code. Dismiss, skip and error all end in
 * removeSplash, which closes the param or tracks a close, detaches the layout and clears isAdOpen.
 */
package com.brilavan.mi.ADAgents;

import android.app.Activity;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.brilavan.ad.common.ADContainer;
import com.brilavan.ad.common.ADManager;
import com.brilavan.ad.common.ADParam;
import com.brilavan.ad.common.SDKManager;
import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.mi.adapter.MiAdaperApi;
import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.splashad.MMAdSplash;

public class MiSplash implements MiAdaperApi {
    private String TAG = "MiSplash";
    /**
     * mADParam, code and splashLayout describe the splash most recently requested; each new
     * request overwrites them on the single shared instance.
     */
    private ADParam mADParam;
    private String code;
    private static MiSplash mSplash;
    private FrameLayout splashLayout;
    /**
     * True from the start of requestSplashAd until removeSplash runs.
     */
    static boolean isAdOpen = false;
    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static MiSplash getInstance()
    {
        if (mSplash == null)
        {
            mSplash = new MiSplash();
        }
        return mSplash;
    }

    private void removeSplash() {
        if (mADParam != null) {
            ADManager.getInstance().closeAD(mADParam.getPositionName());
            mADParam.setStatusClosed();
        } else {
            ADParam.splashTrack("mi", ADParam.EVENTStatus.CLOSE, code);
        }
        // The parent check leaves the view tree untouched when the layout was never attached or
        // has already been removed.
        if (splashLayout != null && splashLayout.getParent() != null) {
            ((ViewGroup) splashLayout.getParent()).removeView(splashLayout);
        }
        isAdOpen = false;

    }

    private void requestSplashAd(String splashId) {
        code = splashId;
        Activity context =  SDKManager.getInstance().getCurrentActivity();
        isAdOpen = true;
        LogUtil.e("MMAdapter",TAG+" CODE:"+code);
        MMAdSplash mSplashAd = new MMAdSplash(context, code);
        final MMAdConfig adConfig = new MMAdConfig();
        adConfig.imageHeight = 1920;
        adConfig.imageWidth = 1080;
        adConfig.supportDeeplink = true;
        // 6*1000 gives a 6000 ms splash timeout.
        adConfig.splashAdTimeOut = 6*1000;
        adConfig.setSplashActivity(context);
        splashLayout = new FrameLayout(context);
        // If adding the container fails, the error is only printed and the load still proceeds
        // without the container or the slogan color set.
        try {
            context.addContentView(splashLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            adConfig.setSplashContainer(splashLayout);// 设置用于显示开屏广告的容器
            // 设置开屏Slogan字体颜色
            adConfig.sloganColor = Color.WHITE;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        LogUtil.i("MMAdapter",TAG+" Splash load");
        mSplashAd.load(adConfig, new MMAdSplash.SplashAdInteractionListener() {

            @Override
            public void onAdClicked() {
                LogUtil.i("MMAdapter",TAG+" Splash clicked");
                if (mADParam != null) {
                    mADParam.onClicked();
                } else {
                    ADParam.splashTrack("mi", ADParam.EVENTStatus.CLICKED, code);
                }

            }

            @Override
            public void onAdDismissed() {
                LogUtil.i("MMAdapter",TAG+" Splash clicked");
                if (mADParam != null) {
                    mADParam.openSuccess();
                } else {
                    // With no param, a dismissal is tracked as SHOW, just as onAdShow and onAdSkip
                    // are.
                    ADParam.splashTrack("mi", ADParam.EVENTStatus.SHOW, code);
                }
                removeSplash();
            }

            @Override
            public void onAdShow() {
                LogUtil.i("MMAdapter",TAG+" Splash showed");
                if (mADParam != null) {
                    mADParam.onADShow();
                } else {
                    ADParam.splashTrack("mi", ADParam.EVENTStatus.SHOW, code);
                }
            }

            @Override
            public void onAdSkip() {
                LogUtil.i("MMAdapter",TAG+" Splash skip");
                if (mADParam != null) {
                    mADParam.openSuccess();
                } else {
                    ADParam.splashTrack("mi", ADParam.EVENTStatus.SHOW, code);
                }
                removeSplash();
            }

            @Override
            public void onError(MMAdError error) {
                LogUtil.i("MMAdapter",TAG+" Splash error,errorCode="+error.errorCode+",externalErrorCode"+error.externalErrorCode+",errorMsg="+error.errorMessage);
                if (mADParam != null) {
                    mADParam.openFail(error.errorCode+"", "error:" + error.errorMessage);
                } else {
                    ADParam.splashTrack("mi", ADParam.EVENTStatus.LOADFAIL, code);

                }
                removeSplash();
            }
        });
    }

    /**
     *
     * @param param 广告位参数
     */
    public void openSplash(ADParam param)
    {
        mADParam=param;
        requestSplashAd(param.getCode());
    }
    /**
     * String form for callers without an ADParam; all events then go through splashTrack with this
     * code.
     */
    public void openSplash(String codeid)
    {
        mADParam=null;
        requestSplashAd(codeid);
    }

    @Override
    public boolean init(String... params) {
        return true;
    }

    /**
     * Nothing is preloaded because the ad is requested only when open runs, so load just reports
     * success.
     */
    @Override
    public void load(ADParam adParam) {
        adParam.setStatusLoadSuccess();
    }

    @Override
    public void open(ADParam adParam, ADContainer container) {
        openSplash(adParam);
    }

    /**
     * The argument is ignored; this tears down whatever splash is current.
     */
    @Override
    public void close(ADParam adParam) {
        removeSplash();
    }

    @Override
    public void onDestroy(Activity activity) {

    }

}
