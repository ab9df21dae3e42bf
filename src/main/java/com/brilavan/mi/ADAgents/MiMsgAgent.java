/*
 * Loads Xiaomi template (feed) ads and hands them to the host as native data that the host places
 * into its own container. loadMsg, posted to the UI thread, creates a FrameLayout that the SDK
 * renders into and wraps the first template ad together with that frame in a NativeAdData stored
 * in mNativeBeanMap by id. When the host registers the native data with a container, openMsg
 * inflates a layout with a close button, moves the frame into it, shows the ad and records the
 * wrapper view in msgViewArray. closeMsg drops both entries and removes the wrapper. open is
 * empty, so showing happens only through the register listener set during load.
 */
package com.brilavan.mi.ADAgents;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.example.mediation_mimonew.R;
import com.brilavan.ad.common.ADContainer;
import com.brilavan.ad.common.ADParam;
import com.brilavan.ad.common.SDKManager;
import com.brilavan.ad.nat.NativeAdData;
import com.brilavan.ad.nat.NativeData;
import com.brilavan.core.common.ui.UIConmentUtil;
import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.core.common.utils.ThreadUtil;
import com.brilavan.mi.adapter.MiAdaperApi;
import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.template.MMAdTemplate;
import com.xiaomi.ad.mediation.template.MMTemplateAd;

import java.util.List;

public class MiMsgAgent implements MiAdaperApi {
    private final String TAG = "MiMsgAgent";
    /**
     * Loaded wrappers keyed by ADParam id, filled on load success and read by openMsg.
     */
    private SparseArray<NativeAdData> mNativeBeanMap = new SparseArray<>();
    /**
     * Inflated wrapper layouts keyed by id, added by openMsg so closeMsg can take them off screen.
     */
    private SparseArray<ViewGroup> msgViewArray = new SparseArray<>();
    @Override
    public void close(final ADParam adParam) {
        closeMsg(adParam);

    }
    /**
     * Called on close, on the host's native-close callback and on load error. Drops the view and
     * the loaded data kept for the id; with none stored it only removes the missing keys.
     */
    void closeMsg(ADParam adParam){
        LogUtil.i("MMAdapter", "MiMsgAgent closeMsg");
        if (adParam != null) {
            ViewGroup view = msgViewArray.get(adParam.getId());
            UIConmentUtil.removeView(view);
            msgViewArray.remove(adParam.getId());
            mNativeBeanMap.remove(adParam.getId());
        }
    }

    @Override
    public boolean init(String... params) {
        return true;
    }

    @Override
    public void load(final ADParam adParam) {
        // Posted to the UI thread because loadMsg creates a view and an SDK loader bound to the
        // activity.
        ThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadMsg(adParam);
            }
        });
    }
    /**
     * 加载信息流
     */
    void loadMsg(final ADParam adParam) {
        Activity activity = SDKManager.getInstance().getCurrentActivity();
        // Without an activity the load fails with an empty code before any SDK call.
        if (activity == null) {
            adParam.setStatusLoadFail("", "MSG load fail, activity is null");
            return;
        }
        // A new template loader is made on every load, unlike the reused interstitial loader.
        MMAdTemplate mTemplateAd = new MMAdTemplate(activity, adParam.getCode());
        MMAdConfig adConfig = new MMAdConfig();
        adConfig.imageHeight = -1;
        adConfig.imageWidth = -1;
        // The SDK renders the template into this frame; the same frame later becomes the media
        // view that openMsg moves into the wrapper layout.
        FrameLayout msgView = new FrameLayout(activity);
        adConfig.setTemplateContainer(msgView);
        adConfig.setBannerActivity(activity);
        mTemplateAd.load(adConfig, new MMAdTemplate.TemplateAdListener() {
            @Override
            public void onTemplateAdLoaded(List<MMTemplateAd> ads) {
                // Requires a non-null first element; only that first ad is used.
                if (ads != null && ads.size() > 0 && ads.get(0) != null) {
                    // The load status is not set to success here; that happens from the template's
                    // onAdLoaded during openMsg.
                    adParam.onDataLoaded();
                    LogUtil.i("MMAdapter", "MiMsgAgent MSG data loaded");
                    MMTemplateAd template = ads.get(0);
                    NativeAdData nativeBean = new NativeAdData(SDKManager.getInstance().getApplication(), adParam);
                    // The ad logo bitmap is decoded from application resources on every successful
                    // load.
                    Bitmap bigAdLogo = BitmapFactory.decodeResource(SDKManager.getInstance().getApplication().getResources(), R.drawable.mi_adlogo);
                    nativeBean.setAdLogo(bigAdLogo);
                    nativeBean.setData(template);
                    nativeBean.setRenderType("model");
                    nativeBean.setMediaView(msgView);
                    mNativeBeanMap.put(adParam.getId(), nativeBean);
                    LogUtil.i("MMAdapter", "MiMsgAgent MSG data load end");
                    // A close from the host side clears this id's stored view and data.
                    adParam.setmNativeDataColseListener(new ADParam.NativeDataColseListener() {
                        @Override
                        public void nativeClose() {
                            closeMsg(adParam);
                        }
                    });
                    // The ad is shown only when the host registers the native data with a
                    // container; the click views and layout params passed in are not used.
                    nativeBean.setRegisterListener(new NativeData.RegisterListener() {
                        @Override
                        public void registerAd(ViewGroup container, List<View> cliceView, FrameLayout.LayoutParams params) {
                            LogUtil.e("MMAdapter", "MiMsgAgent ==registerAd==");
                            openMsg(adParam, container);
                        }
                    });
                    // The wrapper is handed to the host only after both listeners are attached.
                    adParam.setNativeDataLoadSuccess(nativeBean);
                } else {
                    adParam.setStatusLoadFail("", "MSG data load fail");
                }
            }

            @Override
            public void onTemplateAdLoadError(MMAdError mmAdError) {
                LogUtil.i("MMAdapter", "MiMsgAgent MSG load error,errorCode=" + mmAdError.errorCode + ",externalErrorCode=" + mmAdError.externalErrorCode + ",errorMsg=" + mmAdError.errorMessage);
                adParam.setStatusLoadFail(mmAdError.errorCode + "", "errorMsg=" + mmAdError.errorMessage);
                // Also clears anything stored earlier for this id.
                closeMsg(adParam);
            }
        });
    }

    /**
     * Does nothing; views and data are released through closeMsg.
     */
    @Override
    public void onDestroy(Activity activity) {

    }

    /**
     * Empty because showing is driven by registerAd calling openMsg.
     */
    @Override
    public void open(final ADParam adParam, ADContainer adContainer) {

    }

    void openMsg(final ADParam adParam, ViewGroup viewGroup) {
        Activity activity = SDKManager.getInstance().getCurrentActivity();
        // Expects a successful load for this id, since the wrapper is read from the map without a
        // lookup check.
        NativeAdData nativeBean = mNativeBeanMap.get(adParam.getId());
        MMTemplateAd templateAd = (MMTemplateAd) nativeBean.getData();
        View mediaView = nativeBean.getMediaView();
        if (templateAd != null && mediaView != null) {
            RelativeLayout view = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.mi_native_m_msg, null);
            FrameLayout msgFrameLayout = view.findViewById(R.id.msg_container);
            // The frame may still sit in another parent, for example after an earlier open;
            // Android lets a view have only one parent, and addView throws IllegalStateException
            // otherwise.
            if (mediaView.getParent() != null) {
                ((ViewGroup) mediaView.getParent()).removeView(mediaView);
            }
            msgFrameLayout.addView(mediaView);

            // The close button only marks the native data as closed on the param; removal of views
            // is left to closeMsg.
            ImageView imgClose = view.findViewById(R.id.img_close);
            imgClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    adParam.setNativeDataClosedStatus();
                }
            });
            templateAd.showAd(new MMTemplateAd.TemplateAdInteractionListener() {
                @Override
                public void onAdShow() {
                    LogUtil.i("MMAdapter", "MiMsgAgent MSG opened");
                    adParam.onADShow();
                }

                @Override
                public void onAdClicked() {
                    LogUtil.i("MMAdapter", "MiMsgAgent MSG clicked");
                    adParam.onClicked();
                }

                @Override
                public void onAdDismissed() {
                    LogUtil.i("MMAdapter", "MiMsgAgent MSG close");
                    // Dismissal reports success again but does not call closeMsg.
                    adParam.openSuccess();
                }

                @Override
                public void onError(MMAdError mmAdError) {
                    LogUtil.i("MMAdapter", "MiMsgAgent MSG open error,errorCode=" + mmAdError.errorCode + ",externalErrorCode=" + mmAdError.externalErrorCode + ",errorMsg=" + mmAdError.errorMessage);
                    adParam.openFail(mmAdError.errorCode + "", "errorMsg=" + mmAdError.errorMessage);
                }

                @Override
                public void onAdRenderFailed() {
                    LogUtil.i("MMAdapter", "MiMsgAgent MSG open on Ad render fail");
                    adParam.openFail( "", "MSG open on Ad render fail");
                }

                @Override
                public void onAdLoaded() {
                    LogUtil.i("MMAdapter", "MiMsgAgent MSG open on Ad loaded");
                    // The load success status for this ad is set here, during showing, rather than
                    // in loadMsg.
                    adParam.setStatusLoadSuccess();
                }
            });
            // Recorded before adding to the container so closeMsg can find and remove it by id.
            msgViewArray.put(adParam.getId(), view);
            // The wrapper fills the container's width and takes the height its content needs.
            viewGroup.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Success is reported as soon as the view is attached, before any SDK show callback.
            adParam.openSuccess();
        } else {
            // A missing template or media view is reported as a render failure with an empty code.
            adParam.openFail( "", "MSG open on Ad render fail");
            LogUtil.i("MMAdapter", "MiMsgAgent MSG open on Ad render fail");
        }
    }


}
