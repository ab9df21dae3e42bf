// Stand-in for the ad-mediation host's native ad data (com.brilavan.ad.nat.NativeAdData): holds what
// the adapter sets; registerView hands its arguments to the RegisterListener and shows a view that
// has no parent over the current Activity.
package com.brilavan.ad.nat;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.brilavan.ad.common.ADParam;
import com.brilavan.ad.common.SDKManager;

import java.util.List;

public class NativeAdData extends NativeData {
    private Object data;
    private Bitmap adLogo;
    private String tittle;
    private String desc;
    private String iconBitmapUrl;
    private String renderType;
    private List<String> imageList;
    private View mediaView;
    private RegisterListener registerListener;

    public NativeAdData(Context context, ADParam adParam) {
    }

    public Object getData() { return data; }

    public void setData(Object data) { this.data = data; }

    public Bitmap getAdLogo() { return adLogo; }

    public void setAdLogo(Bitmap adLogo) { this.adLogo = adLogo; }

    public String getTittle() { return tittle; }

    public void setTittle(String tittle) { this.tittle = tittle; }

    public String getDesc() { return desc; }

    public void setDesc(String desc) { this.desc = desc; }

    public void setIconBitmapUrl(String url) { this.iconBitmapUrl = url; }

    public void setRenderType(String renderType) { this.renderType = renderType; }

    public List<String> getImageList() { return imageList; }

    public void setImageList(List<String> imageList) { this.imageList = imageList; }

    public View getMediaView() { return mediaView; }

    public void setMediaView(View mediaView) { this.mediaView = mediaView; }

    public void setRegisterListener(RegisterListener listener) { this.registerListener = listener; }

    /** The stand-in host plays no video, so it sets no media listener. */
    public MediaListener getMediaListener() { return null; }

    public void registerView(ViewGroup view, List<View> clickViews, FrameLayout.LayoutParams params) {
        if (view.getParent() == null) {
            SDKManager.getInstance().getCurrentActivity().addContentView(view, params);
        }
        if (registerListener != null) {
            registerListener.registerAd(view, clickViews, params);
        }
    }
}
