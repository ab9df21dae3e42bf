// Stand-in for the Xiaomi ad SDK's template ad loader (com.xiaomi.ad.mediation.template.MMAdTemplate):
// answers with one template ad for the configured container.
package com.xiaomi.ad.mediation.template;

import android.content.Context;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.StandIn;

import java.util.Collections;
import java.util.List;

public class MMAdTemplate {
    public interface TemplateAdListener {
        void onTemplateAdLoaded(List<MMTemplateAd> ads);

        void onTemplateAdLoadError(MMAdError error);
    }

    private final String code;

    public MMAdTemplate(Context context, String code) {
        this.code = code;
    }

    public void load(final MMAdConfig config, final TemplateAdListener listener) {
        StandIn.answer(code, new StandIn.Loaded() {
            @Override
            public void onLoaded() {
                listener.onTemplateAdLoaded(Collections.singletonList(new MMTemplateAd(config)));
            }

            @Override
            public void onError(MMAdError error) {
                listener.onTemplateAdLoadError(error);
            }
        });
    }
}
