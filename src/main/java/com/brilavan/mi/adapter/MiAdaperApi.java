package com.brilavan.mi.adapter;

import android.app.Activity;

import com.brilavan.ad.common.ADContainer;
import com.brilavan.ad.common.ADParam;

/**
 * The calls an ad-mediation host makes on this adapter and on each of its agents.
 */
public interface MiAdaperApi {
    /**
     * The count and meaning of params are left to each implementation.
     */
    boolean init(String... params);

    void load(ADParam adParam);

    void open(ADParam adParam, ADContainer container);

    void close(ADParam adParam);

    void onDestroy(Activity activity);
}
