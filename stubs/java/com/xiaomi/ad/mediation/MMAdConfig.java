// Stand-in for the Xiaomi ad SDK's request settings (com.xiaomi.ad.mediation.MMAdConfig). The
// stand-in ads show in the containers set here; the sizes only size the banner's placeholder.
package com.xiaomi.ad.mediation;

import android.app.Activity;
import android.view.ViewGroup;

public class MMAdConfig {
    public static class Orientation {
        public static final int ORIENTATION_VERTICAL = 1;
        public static final int ORIENTATION_HORIZONTAL = 2;
    }

    public int imageWidth;
    public int imageHeight;
    public int viewWidth;
    public int viewHeight;
    public boolean supportDeeplink;
    public int splashAdTimeOut;
    public int sloganColor;
    public int videoOrientation;
    public int rewardCount;
    public String rewardName;
    public String userId;
    private ViewGroup splashContainer;
    private ViewGroup bannerContainer;
    private ViewGroup templateContainer;

    public ViewGroup getSplashContainer() { return splashContainer; }

    public void setSplashContainer(ViewGroup container) { splashContainer = container; }

    public ViewGroup getBannerContainer() { return bannerContainer; }

    public void setBannerContainer(ViewGroup container) { bannerContainer = container; }

    public ViewGroup getTemplateContainer() { return templateContainer; }

    public void setTemplateContainer(ViewGroup container) { templateContainer = container; }

    // The stand-in draws into the containers above, so the activities are not kept.
    public void setSplashActivity(Activity activity) { }

    public void setBannerActivity(Activity activity) { }

    public void setInsertActivity(Activity activity) { }

    public void setRewardVideoActivity(Activity activity) { }
}
