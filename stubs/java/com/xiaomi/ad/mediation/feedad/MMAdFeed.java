// Stand-in for the Xiaomi ad SDK's feed ad loader (com.xiaomi.ad.mediation.feedad.MMAdFeed): answers
// with one feed ad whose icon and image are a plain PNG written to the app's cache folder. Placement
// "no-fill" answers with an empty list, as the SDK does with no ad to fill, and "no-image" with an ad
// whose image cannot be loaded.
package com.xiaomi.ad.mediation.feedad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.StandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class MMAdFeed {
    public interface FeedAdListener {
        void onFeedAdLoaded(List<MMFeedAd> ads);

        void onFeedAdLoadError(MMAdError error);
    }

    private final Context context;
    private final String code;

    public MMAdFeed(Context context, String code) {
        this.context = context;
        this.code = code;
    }

    public void load(MMAdConfig config, final FeedAdListener listener) {
        StandIn.answer(code, new StandIn.Loaded() {
            @Override
            public void onLoaded() {
                if ("no-fill".equals(code)) {
                    listener.onFeedAdLoaded(Collections.emptyList());
                    return;
                }
                File image = new File(context.getCacheDir(), "mi_feed_ad.png");
                Bitmap bitmap = Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.rgb(0, 150, 136));
                try (FileOutputStream out = new FileOutputStream(image)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (IOException e) {
                    listener.onFeedAdLoadError(new MMAdError(-1, e.getMessage()));
                    return;
                }
                listener.onFeedAdLoaded(Collections.singletonList(new MMFeedAd(code, "no-image".equals(code) ? "file:///no-image.png" : "file://" + image.getAbsolutePath())));
            }

            @Override
            public void onError(MMAdError error) {
                listener.onFeedAdLoadError(error);
            }
        });
    }
}
