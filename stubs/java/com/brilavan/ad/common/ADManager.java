// Stand-in for the ad-mediation host's manager (com.brilavan.ad.common.ADManager): takes note of the
// positions the adapter closes.
package com.brilavan.ad.common;

import com.brilavan.core.common.utils.LogUtil;

public class ADManager {
    private static final ADManager INSTANCE = new ADManager();

    public static ADManager getInstance() { return INSTANCE; }

    public void closeAD(String positionName) {
        LogUtil.i("ADManager", "closeAD " + positionName);
    }
}
