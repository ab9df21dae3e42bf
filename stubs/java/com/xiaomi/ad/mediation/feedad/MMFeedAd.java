// Stand-in for the Xiaomi ad SDK's feed ad (com.xiaomi.ad.mediation.feedad.MMFeedAd): the host
// renders its data; registerView makes the views it is given report clicks and reports shown.
package com.xiaomi.ad.mediation.feedad;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.MMAdImage;

import java.util.Collections;
import java.util.List;

public class MMFeedAd {
    public interface FeedAdInteractionListener {
        void onAdShown(MMFeedAd ad);

        void onAdClicked(MMFeedAd ad);

        void onAdError(MMFeedAd ad, MMAdError error);
    }

    public interface FeedAdVideoListener {
        void onVideoLoaded(int duration);

        void onVideoStart();

        void onVideoPause();

        void onVideoResume();

        void onVideoCompleted();

        void onVideoError(MMAdError error);

        void onProgressUpdate(long current, long duration);
    }

    private final String code;
    private final MMAdImage image;

    MMFeedAd(String code, String imageUrl) {
        this.code = code;
        this.image = new MMAdImage(imageUrl);
    }

    public String getTitle() { return "Mi feed ad"; }

    public String getDescription() { return "placement " + code; }

    /** The stand-in has no logo of its own. */
    public Bitmap getAdLogo() { return null; }

    public MMAdImage getIcon() { return image; }

    public List<MMAdImage> getImageList() { return Collections.singletonList(image); }

    /** The stand-in's ads are pictures, with no video view. */
    public View getVideoView(Context context) { return null; }

    public void registerView(Context context, ViewGroup container, View mediaView, List<View> clickViews, List<View> creativeViews,
                             FrameLayout.LayoutParams params, final FeedAdInteractionListener listener, FeedAdVideoListener videoListener) {
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAdClicked(MMFeedAd.this);
            }
        };
        for (View view : clickViews) {
            if (view != null) {
                view.setOnClickListener(click);
            }
        }
        for (View view : creativeViews) {
            if (view != null) {
                view.setOnClickListener(click);
            }
        }
        listener.onAdShown(this);
    }

    public void destroy() { }
}
