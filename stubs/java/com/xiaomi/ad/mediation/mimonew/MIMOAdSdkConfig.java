// Stand-in for the Xiaomi ad SDK's settings (com.xiaomi.ad.mediation.mimonew.MIMOAdSdkConfig); the
// stand-in has no debug or staging mode, so they are not kept.
package com.xiaomi.ad.mediation.mimonew;

public class MIMOAdSdkConfig {
    public static class Builder {
        public Builder setDebug(boolean debug) { return this; }

        public Builder setStaging(boolean staging) { return this; }

        public MIMOAdSdkConfig build() { return new MIMOAdSdkConfig(); }
    }
}
