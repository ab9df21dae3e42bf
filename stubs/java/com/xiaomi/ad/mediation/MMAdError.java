// Stand-in for the Xiaomi ad SDK's error (com.xiaomi.ad.mediation.MMAdError).
package com.xiaomi.ad.mediation;

public class MMAdError {
    public int errorCode;
    public int externalErrorCode;
    public String errorMessage;

    public MMAdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
