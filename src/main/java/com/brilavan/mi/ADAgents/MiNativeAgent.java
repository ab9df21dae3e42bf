/*
 * Adapts Xiaomi mediation feed ads (MMAdFeed/MMFeedAd) to the host ad framework's ADParam
 * lifecycle for three ad types, chosen by param.getType(): "msg", "natBanner" and "natPlaque". For
 * "msg" and "natPlaque", load fetches the ad ahead of time, wraps it in a NativeAdData and stores
 * it in adDataSparseArray under the ADParam id. Plaque open and the close methods later read or
 * drop that entry. "natBanner" load only reports success; the real fetch, rendering and attachment
 * happen in openBanner, and the wrapper frame is kept in bannerArray so the close methods can
 * detach it. init must run before plaque loads, because the plaque width it computes feeds the
 * image-based height stored in plaqueHeightArray and read at plaque open.
 */
package com.brilavan.mi.ADAgents;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.example.mediation_mimonew.R;
import com.brilavan.ad.common.ADContainer;
import com.brilavan.ad.common.ADManager;
import com.brilavan.ad.common.ADParam;
import com.brilavan.ad.common.SDKManager;
import com.brilavan.ad.nat.NativeAdData;
import com.brilavan.ad.nat.NativeBannerView;
import com.brilavan.ad.nat.NativeData;
import com.brilavan.ad.nat.NativePlaqueView;
import com.brilavan.core.common.img.PictureLoader;
import com.brilavan.core.common.ui.DipUtils;
import com.brilavan.core.common.utils.DeviceUtil;
import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.core.common.utils.Size;
import com.brilavan.mi.adapter.MiAdaperApi;
import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.MMAdImage;
import com.xiaomi.ad.mediation.feedad.MMAdFeed;
import com.xiaomi.ad.mediation.feedad.MMFeedAd;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MiNativeAgent implements MiAdaperApi {
    private final String TAG = "MiNativeAgent";
    /**
     * Shorter side of the display in pixels, set by init.
     */
    private int width;
    /**
     * Loaded ad data for "msg" and "natPlaque" ads, keyed by ADParam id. It is filled in
     * onFeedAdLoaded and cleared by closeMsg, closeIntersitial or openInterstitial.
     */
    private SparseArray<NativeAdData> adDataSparseArray;
    /**
     * Wrapper frames of opened banners, keyed by ADParam id. An entry is removed only after its
     * frame has been detached from a parent.
     */
    private SparseArray<FrameLayout> bannerArray;
    /**
     * Plaque height in pixels per ADParam id, written asynchronously once the plaque's first image
     * has loaded.
     */
    private SparseArray<Integer> plaqueHeightArray = new SparseArray<>();
    /**
     * Plaque width in pixels, 90% of the display's shorter side as computed in init.
     */
    private int plaqueWidth;

    public MiNativeAgent() {
        this.adDataSparseArray = new SparseArray<>();
        this.bannerArray = new SparseArray<>();
    }

    /**
     * Dispatches on the ad type string; unknown types are ignored. For "natBanner" every tracked
     * banner is closed, not only the one for this param.
     */
    @Override
    public void close(ADParam param) {
        switch (param.getType()) {
            case "msg":
                this.closeMsg(param);
                return;
            case "natBanner":
                this.closeAllBanner(param);
                return;
            case "natPlaque":
                this.closeIntersitial(param);
                return;
            default:
        }
    }

    /**
     * Detaches all tracked banner frames that currently have a parent, then marks this param's
     * native data closed. Frames without a parent stay in bannerArray. A null param returns before
     * anything is touched.
     */
    void closeAllBanner(ADParam adParam) {
        FrameLayout frameLayout;
        if (adParam == null) {
            return;
        }
        // Walk backwards so removing an entry does not shift the ones still to visit
        for (int i = this.bannerArray.size() - 1; i >= 0; --i) {
            int key = this.bannerArray.keyAt(i);
            frameLayout = this.bannerArray.get(key);
            if (frameLayout == null) continue;
            ViewGroup viewGroup = (ViewGroup)frameLayout.getParent();
            if (viewGroup == null) continue;
            viewGroup.removeView(frameLayout);
            this.bannerArray.remove(key);
        }
        // The status is set once for the given param, after the loop, regardless of how many
        // frames were removed.
        adParam.setNativeDataClosedStatus();
    }

    /**
     * Used by the banner's own close button. It detaches only the frame stored for this param's id
     * and leaves the param's status unchanged. A frame with no parent is neither detached nor
     * forgotten.
     */
    void closeBanner(ADParam adParam) {
        if (adParam == null) {
            return;
        }
        FrameLayout frameLayout = this.bannerArray.get(adParam.getId());
        if (frameLayout != null) {
            ViewGroup viewGroup = (ViewGroup)frameLayout.getParent();
            if (viewGroup != null) {
                viewGroup.removeView(frameLayout);
                this.bannerArray.remove(adParam.getId());
            }
        }
    }

    /**
     * Asks ADManager to close the ad at this param's position, drops any stored plaque data for
     * the id, then marks the param closed.
     */
    void closeIntersitial(ADParam adParam) {
        if (adParam == null) {
            return;
        }
        ADManager.getInstance().closeAD(adParam.getPositionName());
        this.adDataSparseArray.remove(adParam.getId());
        adParam.setStatusClosed();
    }

    /**
     * Reached both through close("msg") and through the native-data close listener installed in
     * loadMsg.
     */
    void closeMsg(ADParam adParam) {
        LogUtil.i("MMAdapter", "MiNativeAgent closeMsg");
        if (adParam == null) {
            return;
        }
        // The SDK ad is destroyed and the NativeAdData entry for this id is dropped.
        NativeAdData nativeAdData = this.adDataSparseArray.get(adParam.getId());
        if (nativeAdData != null) {
            MMFeedAd feedAd = (MMFeedAd) nativeAdData.getData();
            if (feedAd != null) {
                feedAd.destroy();
            }
        }
        this.adDataSparseArray.remove(adParam.getId());
    }

    /**
     * Clamps width to min(width, height), so the result does not depend on orientation. For
     * example, 1080x2340 and 2340x1080 both give width 1080 and plaqueWidth 1080 * 9 / 10 = 972.
     * Returns true in every path.
     */
    @Override
    public boolean init(String ... args) {
        Size size = DeviceUtil.getDisplaySize(SDKManager.getInstance().getApplication());
        this.width = size.getWidth();
        int height = size.getHeight();
        if (this.width > height) {
            this.width = height;
        }
        if (this.width > height) {
            this.plaqueWidth = height * 9 / 10;
            return true;
        }
        // Integer math truncates the result; a 1079 px side gives 9711 / 10 = 971.
        this.plaqueWidth = this.width * 9 / 10;
        return true;
    }

    /**
     * Dispatches load by type; unknown types are ignored and no status is set for them.
     */
    @Override
    public void load(ADParam param) {
        switch (param.getType()) {
            case "msg":
                this.loadMsg(param);
                return;
            case "natBanner":
                this.loadBanner(param);
                return;
            case "natPlaque":
                this.loadIntersitial(param);
                return;
            default:
        }
    }

    /**
     * No SDK request happens here. Reporting success at once lets the framework call open, where
     * openBanner fetches the banner.
     */
    void loadBanner(ADParam param) {
        param.setStatusLoadSuccess();
    }

    /**
     * Fetches one plaque feed ad with default config for the current activity. The activity is
     * captured by every callback below, for logo fallback, view registration and image loading. A
     * missing activity fails the load immediately with an empty error code.
     */
    void loadIntersitial(final ADParam adParam) {
        final Activity activity = SDKManager.getInstance().getCurrentActivity();
        if (activity == null) {
            adParam.setStatusLoadFail("", "Plaque load failed, activity is null");
            return;
        }
        MMAdFeed adFeed = new MMAdFeed(activity, adParam.getCode());
        MMAdConfig adConfig = new MMAdConfig();
        adFeed.load(adConfig, new MMAdFeed.FeedAdListener(){

            @Override
            public void onFeedAdLoadError(MMAdError error) {
                // The SDK's errorCode is logged but not passed on; setStatusLoadFail receives an
                // empty code and the message.
                LogUtil.i("MMAdapter", "MiNativeAgent Plaque load failed,errorCode=" + error.errorCode + ",externalErrorCode=" + error.externalErrorCode + ",errorMsg=" + error.errorMessage);
                adParam.setStatusLoadFail("", "Plaque load failed:" + error.errorMessage);
            }

            @Override
            public void onFeedAdLoaded(List<MMFeedAd> list) {
                // Only the first ad of the returned list is used. A null or empty list, or a null
                // first entry, falls through to the failure report below.
                if (list != null && list.size() > 0 && list.get(0) != null) {
                    adParam.onDataLoaded();
                    final MMFeedAd adData = list.get(0);
                    final NativeAdData nativeAdData = new NativeAdData(SDKManager.getInstance().getApplication(), adParam);
                    nativeAdData.setData(adData);
                    // When the SDK supplies no logo bitmap, the bundled mi_adlogo drawable is used
                    // instead.
                    Bitmap adLogo = adData.getAdLogo() != null ? adData.getAdLogo() : ((BitmapDrawable)activity.getResources().getDrawable(R.drawable.mi_adlogo)).getBitmap();
                    nativeAdData.setAdLogo(adLogo);
                    nativeAdData.setTittle(adData.getTitle());
                    nativeAdData.setDesc(adData.getDescription());
                    nativeAdData.setIconBitmapUrl(adData.getIcon().getUrl());
                    // The render type string is passed through exactly as written.
                    nativeAdData.setRenderType("SignleImg");
                    List<String> imageUrls = new ArrayList<>();
                    Iterator<MMAdImage> iterator = adData.getImageList().iterator();
                    while (iterator.hasNext()) {
                        imageUrls.add(iterator.next().getUrl());
                    }
                    nativeAdData.setImageList(imageUrls);
                    // Starts the asynchronous fetch of the first image, which stores the plaque
                    // height. The height may still be missing when openInterstitial runs.
                    this.initNativeImage(imageUrls);
                    // Binds the SDK ad to whatever views the framework hands in. The same view
                    // group serves as both ad container and media container, and the same list as
                    // both clickable and creative views.
                    nativeAdData.setRegisterListener(new NativeData.RegisterListener(){

                        @Override
                        public void registerAd(ViewGroup viewGroup, List<View> list, FrameLayout.LayoutParams layoutParams) {
                            adData.registerView(activity, viewGroup, viewGroup, list, list, layoutParams, new MMFeedAd.FeedAdInteractionListener(){

                                @Override
                                public void onAdClicked(MMFeedAd ad) {
                                    adParam.onClicked();
                                }

                                @Override
                                public void onAdError(MMFeedAd ad, MMAdError error) {
                                    // Errors reported by the SDK after registration are turned
                                    // into a load failure carrying the SDK code as a string.
                                    adParam.setStatusLoadFail(String.valueOf(error.errorCode), error.errorMessage);
                                }

                                @Override
                                public void onAdShown(MMFeedAd ad) {
                                    adParam.onADShow();
                                }
                            }, new MMFeedAd.FeedAdVideoListener(){

                                @Override
                                public void onProgressUpdate(long current, long duration) {
                                }

                                @Override
                                public void onVideoCompleted() {
                                    // Each video callback is forwarded to the NativeAdData media
                                    // listener only when one has been set, so video events before
                                    // a listener exists are dropped.
                                    if (nativeAdData.getMediaListener() != null) {
                                        nativeAdData.getMediaListener().onVideoAdComplete();
                                    }
                                }

                                @Override
                                public void onVideoError(MMAdError error) {
                                    if (nativeAdData.getMediaListener() != null) {
                                        nativeAdData.getMediaListener().onVideoError(error.errorCode, "extraCode:" + error.errorMessage);
                                    }
                                }

                                @Override
                                public void onVideoLoaded(int duration) {
                                    if (nativeAdData.getMediaListener() != null) {
                                        nativeAdData.getMediaListener().onVideoLoad();
                                    }
                                }

                                @Override
                                public void onVideoPause() {
                                    if (nativeAdData.getMediaListener() != null) {
                                        nativeAdData.getMediaListener().onVideoAdPaused();
                                    }
                                }

                                @Override
                                public void onVideoResume() {
                                    if (nativeAdData.getMediaListener() != null) {
                                        nativeAdData.getMediaListener().onVideoAdContinuePlay();
                                    }
                                }

                                @Override
                                public void onVideoStart() {
                                    if (nativeAdData.getMediaListener() != null) {
                                        nativeAdData.getMediaListener().onVideoAdStartPlay();
                                    }
                                }
                            });
                        }

                    });
                    // A video view is attached as media only when the SDK returns one; otherwise
                    // the image list is the creative.
                    View videoView = adData.getVideoView(activity);
                    if (videoView != null) {
                        nativeAdData.setMediaView(videoView);
                    }
                    // The data is stored before success is reported, so an open triggered by the
                    // success callback can find it.
                    MiNativeAgent.this.adDataSparseArray.put(adParam.getId(), nativeAdData);
                    adParam.setStatusLoadSuccess();
                    return;
                }
                adParam.setStatusLoadFail("", "Plaque adData is null");
                LogUtil.i("MMAdapter", "MiNativeAgent Plaque adData is null");
            }

            // Derives the plaque height from the first image's aspect ratio plus a fixed margin
            void initNativeImage(final List<String> list) {
                if (list.size() > 0) {
                    PictureLoader.getInstance().getPictureBitmap(activity, list.get(0), new PictureLoader.PictureBitmapListener(){

                        @Override
                        public void onLoadFail(String url, String message) {
                        }

                        @Override
                        public void onLoadSuccess(String url, Bitmap bitmap) {
                            if (bitmap != null) {
                                // The height keeps the image's aspect ratio at plaqueWidth and
                                // adds a 30dp margin. For a 1280x720 image with plaqueWidth 972:
                                // 720 * 972 / 1280 = 546 px. If 30dp converts to 90 px, the stored
                                // height is 636.
                                int height = DipUtils.dip2px(activity, 30.0f) + bitmap.getHeight() * plaqueWidth / bitmap.getWidth();
                                plaqueHeightArray.put(adParam.getId(), height);
                            }
                        }

                    });
                }
            }

        });
    }

    /**
     * Same fetch as the plaque path, with three differences: the SDK error code is reported, the
     * description falls back to the title, and success hands the NativeAdData to the caller
     * through setNativeDataLoadSuccess. No plaque height is computed here.
     */
    void loadMsg(final ADParam adParam) {
        final Activity activity = SDKManager.getInstance().getCurrentActivity();
        if (activity == null) {
            adParam.setStatusLoadFail("", "Msg load failed, activity is null");
            return;
        }
        MMAdFeed adFeed = new MMAdFeed(activity, adParam.getCode());
        MMAdConfig adConfig = new MMAdConfig();
        adFeed.load(adConfig, new MMAdFeed.FeedAdListener() {

            @Override
            public void onFeedAdLoadError(MMAdError error) {
                LogUtil.i("MMAdapter", "MiNativeAgent Msg load failed,errorCode=" + error.errorCode + ",externalErrorCode=" + error.externalErrorCode + ",errorMsg=" + error.errorMessage);
                adParam.setStatusLoadFail(String.valueOf(error.errorCode), error.errorMessage);
            }

            @Override
            public void onFeedAdLoaded(List<MMFeedAd> list) {
                if (list != null && list.size() > 0 && list.get(0) != null) {
                    adParam.onDataLoaded();
                    final MMFeedAd adData = list.get(0);
                    final NativeAdData nativeAdData = new NativeAdData(SDKManager.getInstance().getApplication(), adParam);
                    nativeAdData.setData(adData);
                    Bitmap bitmap = adData.getAdLogo() != null ? adData.getAdLogo() : ((BitmapDrawable)activity.getResources().getDrawable(R.drawable.mi_adlogo)).getBitmap();
                    nativeAdData.setAdLogo(bitmap);
                    nativeAdData.setTittle(adData.getTitle());
                    nativeAdData.setDesc(adData.getDescription());
                    // An empty description is replaced by the title so the rendered text is not
                    // blank.
                    if (TextUtils.isEmpty(nativeAdData.getDesc())) {
                        nativeAdData.setDesc(adData.getTitle());
                    }
                    nativeAdData.setIconBitmapUrl(adData.getIcon().getUrl());
                    nativeAdData.setRenderType("SignleImg");
                    List<String> imageUrls = new ArrayList<>();
                    Iterator<MMAdImage> iterator = adData.getImageList().iterator();
                    while (iterator.hasNext()) {
                        imageUrls.add(iterator.next().getUrl());
                    }
                    nativeAdData.setImageList(imageUrls);
                    // When the framework closes this native data, closeMsg destroys the SDK ad and
                    // drops the stored entry.
                    adParam.setmNativeDataColseListener(new ADParam.NativeDataColseListener(){

                        @Override
                        public void nativeClose() {
                            MiNativeAgent.this.closeMsg(adParam);
                        }

                    });
                    nativeAdData.setRegisterListener(new NativeData.RegisterListener(){

                        @Override
                        public void registerAd(ViewGroup viewGroup, List<View> list, FrameLayout.LayoutParams layoutParams) {
                            LogUtil.e("MMAdapter", "MiNativeAgent ==registerAd==");
                            List<View> clickableViews = new ArrayList<>();
                            List<View> creativeViews = new ArrayList<>();
                            View mediaView;
                            ViewGroup adGroup;
                            // A caller layout that contains re_layout is treated as a dialog
                            // template. Its dialog button is made non-clickable on its own and
                            // registered as the creative view. re_layout is the ad container,
                            // media_layout is the media view, and the caller's list supplies the
                            // clickable views.
                            if (viewGroup.findViewById(R.id.re_layout) != null) {
                                Button button = viewGroup.findViewById(R.id.dialog_btn);
                                if (button != null) {
                                    button.setClickable(false);
                                }
                                adGroup = viewGroup.findViewById(R.id.re_layout);
                                mediaView = viewGroup.findViewById(R.id.media_layout);
                                clickableViews.addAll(list);
                                creativeViews.add(button);
                            } else {
                                // For any other layout, the caller's view group is both ad
                                // container and media view, and its list is used for both
                                // clickable and creative views.
                                clickableViews.addAll(list);
                                creativeViews.addAll(list);
                                adGroup = viewGroup;
                                mediaView = adGroup;
                            }
                            adData.registerView(activity, adGroup, mediaView, clickableViews, creativeViews, layoutParams, new MMFeedAd.FeedAdInteractionListener(){

                                @Override
                                public void onAdClicked(MMFeedAd ad) {
                                    adParam.onClicked();
                                }

                                @Override
                                public void onAdError(MMFeedAd ad, MMAdError error) {
                                    adParam.setStatusLoadFail(String.valueOf(error.errorCode), error.errorMessage);
                                }

                                @Override
                                public void onAdShown(MMFeedAd ad) {
                                    adParam.onADShow();
                                }
                            }, new MMFeedAd.FeedAdVideoListener(){

                                @Override
                                public void onProgressUpdate(long current, long duration) {
                                }

                                @Override
                                public void onVideoCompleted() {
                                    if (nativeAdData.getMediaListener() != null) {
                                        nativeAdData.getMediaListener().onVideoAdComplete();
                                    }
                                }

                                @Override
                                public void onVideoError(MMAdError error) {
                                    if (nativeAdData.getMediaListener() != null) {
                                        nativeAdData.getMediaListener().onVideoError(error.errorCode, "extraCode:" + error.errorMessage);
                                    }
                                }

                                @Override
                                public void onVideoLoaded(int duration) {
                                    if (nativeAdData.getMediaListener() != null) {
                                        nativeAdData.getMediaListener().onVideoLoad();
                                    }
                                }

                                @Override
                                public void onVideoPause() {
                                    if (nativeAdData.getMediaListener() != null) {
                                        nativeAdData.getMediaListener().onVideoAdPaused();
                                    }
                                }

                                @Override
                                public void onVideoResume() {
                                    if (nativeAdData.getMediaListener() != null) {
                                        nativeAdData.getMediaListener().onVideoAdContinuePlay();
                                    }
                                }

                                @Override
                                public void onVideoStart() {
                                    if (nativeAdData.getMediaListener() != null) {
                                        nativeAdData.getMediaListener().onVideoAdStartPlay();
                                    }
                                }
                            });
                        }

                    });
                    View videoView = adData.getVideoView(activity);
                    if (videoView != null) {
                        nativeAdData.setMediaView(videoView);
                    }
                    // As with the plaque, the entry is stored before success is reported so a
                    // close arriving from the success callback can find and destroy it.
                    MiNativeAgent.this.adDataSparseArray.put(adParam.getId(), nativeAdData);
                    adParam.setNativeDataLoadSuccess(nativeAdData);
                    return;
                }
                LogUtil.i("MMAdapter", "MiNativeAgent Msg load failed, adData is empty");
                adParam.setStatusLoadFail("", "Msg load failed, adData is empty");
            }

        });
    }

    /**
     * No per-activity cleanup is done here; stored ads are released only through the close paths.
     */
    @Override
    public void onDestroy(Activity activity) {
    }

    /**
     * Only "natPlaque" and "natBanner" open anything. "msg" and unknown types return without a
     * status change, since msg data is delivered to the caller at load time.
     */
    @Override
    public void open(ADParam param, ADContainer container) {
        switch (param.getType()) {
            default: {
                return;
            }
            case "natPlaque": {
                this.openInterstitial(param, container);
                return;
            }
            case "natBanner": {
                this.openBanner(param, container);
                return;
            }
            case "msg":
        }
    }

    /**
     * Each open fetches a new feed ad, requesting 640x100 images, and builds a bottom banner. A
     * null container fails the open before any request is made.
     */
    void openBanner(final ADParam adParam, ADContainer adContainer) {
        if (adContainer == null) {
            adParam.openFail("", "open banner fail");
            return;
        }
        final Activity activity = SDKManager.getInstance().getCurrentActivity();
        // The feed is created with the application context rather than the activity; the activity
        // is still used for views and registration.
        MMAdFeed adFeed = new MMAdFeed(activity.getApplication(), adParam.getCode());
        MMAdConfig adConfig = new MMAdConfig();
        adConfig.imageWidth = 640;
        adConfig.imageHeight = 100;
        adFeed.load(adConfig, new MMAdFeed.FeedAdListener() {

            @Override
            public void onFeedAdLoadError(MMAdError error) {
                LogUtil.i("MMAdapter", "MiNativeAgent banner load failed,errorCode=" + error.errorCode + ",externalErrorCode=" + error.externalErrorCode + ",errorMsg=" + error.errorMessage);
                adParam.openFail(String.valueOf(error.errorCode), "banner load failed,errorCode=" + error.errorCode);
            }

            @Override
            public void onFeedAdLoaded(List<MMFeedAd> list) {
                if (list != null && list.size() > 0 && list.get(0) != null) {
                    // The ad is shown only if the param is still opening or load-succeeded when
                    // the fetch returns, so a banner closed or failed in the meantime is not
                    // attached.
                    if (adParam.getStatus() == ADParam.ADItemStaus_Opening || adParam.getStatus() == ADParam.ADItemStaus_LoadSuccess) {
                        adParam.onDataLoaded();
                        MMFeedAd ad = list.get(0);
                        final NativeAdData nativeAdData = new NativeAdData(SDKManager.getInstance().getApplication(), adParam);
                        nativeAdData.setData(ad);
                        // The SDK logo is used as is, without the drawable fallback used by the
                        // other two ad types.
                        nativeAdData.setAdLogo(ad.getAdLogo());
                        nativeAdData.setTittle(ad.getTitle());
                        nativeAdData.setDesc(ad.getDescription());
                        // The icon URL is preferred. Otherwise the first image URL stands in, and
                        // if neither exists no icon URL is set.
                        if (ad.getIcon() != null && ad.getIcon().getUrl() != null) {
                            nativeAdData.setIconBitmapUrl(ad.getIcon().getUrl());
                        } else if (ad.getImageList() != null && ad.getImageList().size() > 0 && ad.getImageList().get(0) != null) {
                            nativeAdData.setIconBitmapUrl(ad.getImageList().get(0).getUrl());
                        }
                        NativeBannerView bannerView = new NativeBannerView(activity);
                        // The close button detaches only this banner, through closeBanner.
                        bannerView.setClickCloseListener(new NativeBannerView.CloseClickListener(){

                            @Override
                            public void closeClicked() {
                                MiNativeAgent.this.closeBanner(adParam);
                            }

                        });
                        bannerView.renderView(nativeAdData, false, false);
                        FrameLayout frameLayout = new FrameLayout(activity);
                        // The banner spans the full width at a fixed height of 50dp, anchored to
                        // the bottom center.
                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, DipUtils.dip2px(activity, 50.0f));
                        layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                        frameLayout.addView(bannerView, layoutParams);
                        // The registered ad view keeps its own height and is also bottom-centered.
                        FrameLayout.LayoutParams registerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                        registerParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                        List<View> viewList = new ArrayList<>();
                        viewList.add(bannerView);
                        // The banner view is the ad container, the media view and the sole
                        // clickable and creative view.
                        ad.registerView(activity, bannerView, bannerView, viewList, viewList, registerParams, new MMFeedAd.FeedAdInteractionListener(){

                            @Override
                            public void onAdClicked(MMFeedAd feedAd) {
                                adParam.onClicked();
                            }

                            @Override
                            public void onAdError(MMFeedAd feedAd, MMAdError error) {
                                // After registration, SDK errors are reported through
                                // setStatusLoadFail, not openFail.
                                adParam.setStatusLoadFail(String.valueOf(error.errorCode), error.errorMessage);
                            }

                            @Override
                            public void onAdShown(MMFeedAd feedAd) {
                                adParam.onADShow();
                            }
                        }, new MMFeedAd.FeedAdVideoListener(){

                            @Override
                            public void onProgressUpdate(long current, long duration) {
                            }

                            @Override
                            public void onVideoCompleted() {
                                if (nativeAdData.getMediaListener() != null) {
                                    nativeAdData.getMediaListener().onVideoAdComplete();
                                }
                            }

                            @Override
                            public void onVideoError(MMAdError error) {
                                if (nativeAdData.getMediaListener() != null) {
                                    nativeAdData.getMediaListener().onVideoError(error.errorCode, "extraCode:" + error.errorMessage);
                                }
                            }

                            @Override
                            public void onVideoLoaded(int duration) {
                                if (nativeAdData.getMediaListener() != null) {
                                    nativeAdData.getMediaListener().onVideoLoad();
                                }
                            }

                            @Override
                            public void onVideoPause() {
                                if (nativeAdData.getMediaListener() != null) {
                                    nativeAdData.getMediaListener().onVideoAdPaused();
                                }
                            }

                            @Override
                            public void onVideoResume() {
                                if (nativeAdData.getMediaListener() != null) {
                                    nativeAdData.getMediaListener().onVideoAdContinuePlay();
                                }
                            }

                            @Override
                            public void onVideoStart() {
                                if (nativeAdData.getMediaListener() != null) {
                                    nativeAdData.getMediaListener().onVideoAdStartPlay();
                                }
                            }
                        });
                        // The wrapper takes the same 50dp bottom params and is handed to the
                        // container under the "natBanner" tag; the other branch adds it to the
                        // current activity's content view.
                        if (adContainer != null) {
                            frameLayout.setLayoutParams(layoutParams);
                            adContainer.addADView(frameLayout, "natBanner");
                        } else {
                            SDKManager.getInstance().getCurrentActivity().addContentView(frameLayout, layoutParams);
                        }
                        // The frame is tracked by id so closeBanner and closeAllBanner can detach
                        // it later.
                        MiNativeAgent.this.bannerArray.put(adParam.getId(), frameLayout);
                        adParam.openSuccess();
                        return;
                    }
                    // This is reached only when the ad list is usable but the status check fails.
                    adParam.openFail("-10", "adParam status is not opening");
                    return;
                }
                // An empty or null list is reported as an open failure too.
                adParam.openFail("-10", "banner ad list is empty");
            }

        });
    }

    /**
     * The stored data is removed before use, so each load supports one open. A second open of the
     * same id fails with "Plaque data is null" until a new load succeeds.
     */
    void openInterstitial(final ADParam adParam, ADContainer container) {
        NativeAdData nativeAdData = this.adDataSparseArray.get(adParam.getId());
        this.adDataSparseArray.remove(adParam.getId());
        if (nativeAdData != null) {
            // Both the container and its activity are required, because the plaque view is built
            // from that activity.
            if (container != null && container.getActivity() != null) {
                final NativePlaqueView nativePlaqueView = new NativePlaqueView(container.getActivity());
                // The height stored by the image callback in initNativeImage; when the first image
                // failed, was missing or has not loaded yet, the image wraps its content instead.
                int height = this.plaqueHeightArray.get(adParam.getId(), ViewGroup.LayoutParams.WRAP_CONTENT);
                // Width comes from init, so init must have run, or plaqueWidth is still zero.
                nativePlaqueView.renderView(nativeAdData, this.plaqueWidth, height);
                nativePlaqueView.setClickCloseListener(new NativePlaqueView.CloseClickListener(){

                    @Override
                    public void closeClicked() {
                        // The close button only updates the ADParam's native-data status; no view
                        // is removed here.
                        adParam.setNativeDataClosedStatus();
                    }

                });
                List<View> viewList = new ArrayList<>();
                viewList.add(nativePlaqueView);
                // The plaque wraps its content and is centered.
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.CENTER;
                // The plaque view is passed as the container and the sole view in the list, with
                // centered wrap-content params. These are the same three kinds of argument that
                // the register listener installed in loadIntersitial receives.
                nativeAdData.registerView(nativePlaqueView, viewList, layoutParams);
                adParam.openSuccess();
                return;
            }
            adParam.openFail("", "container is null or activity is null");
            return;
        }
        adParam.openFail("", "Plaque data is null");
    }

    /**
     * Has an empty body; nothing in this class calls it.
     */
    void openMsg(ADParam param, ViewGroup viewGroup, List<View> list) {
    }

}
