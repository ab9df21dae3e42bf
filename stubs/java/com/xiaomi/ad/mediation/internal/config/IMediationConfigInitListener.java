// Stand-in for the Xiaomi ad SDK's init callback (com.xiaomi.ad.mediation.internal.config).
package com.xiaomi.ad.mediation.internal.config;

public interface IMediationConfigInitListener {
    void onSuccess();

    void onFailed(int code);
}
