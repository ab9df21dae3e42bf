// Stand-in for the Xiaomi ad SDK's entry point (com.xiaomi.ad.mediation.mimonew.MiMoNewSdk): init
// answers on the main looper, failing when the app id is empty.
package com.xiaomi.ad.mediation.mimonew;

import android.content.Context;

import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.StandIn;
import com.xiaomi.ad.mediation.internal.config.IMediationConfigInitListener;

public class MiMoNewSdk {
    public static void init(Context context, String appId, String appName, MIMOAdSdkConfig config, final IMediationConfigInitListener listener) {
        StandIn.answer(appId, new StandIn.Loaded() {
            @Override
            public void onLoaded() {
                listener.onSuccess();
            }

            @Override
            public void onError(MMAdError error) {
                listener.onFailed(error.errorCode);
            }
        });
    }
}
