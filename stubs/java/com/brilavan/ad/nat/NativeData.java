// Stand-in for the ad-mediation host's native ad data base type (com.brilavan.ad.nat.NativeData):
// the listener types that the adapter fills in.
package com.brilavan.ad.nat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.List;

public class NativeData {
    public interface RegisterListener {
        void registerAd(ViewGroup container, List<View> clickViews, FrameLayout.LayoutParams params);
    }

    public interface MediaListener {
        void onVideoLoad();

        void onVideoAdStartPlay();

        void onVideoAdPaused();

        void onVideoAdContinuePlay();

        void onVideoAdComplete();

        void onVideoError(int code, String message);
    }
}
