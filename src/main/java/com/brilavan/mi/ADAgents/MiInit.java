/*
 * Initializes the mediation SDK and records whether it succeeded. Once it has succeeded, further
 * init calls report success at once. The SDK receives the app id, the application label, and a
 * config whose debug and staging flags are on only for the SDK's demo package. The SDK's result is
 * reposted on a Handler created in the constructor, so listeners run on that handler's thread.
 * Callers read isInited to decide whether to queue a request or load it.
 */
package com.brilavan.mi.ADAgents;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.text.TextUtils;

import com.brilavan.ad.common.SDKManager;
import com.brilavan.core.common.utils.LogUtil;
import com.xiaomi.ad.mediation.internal.config.IMediationConfigInitListener;
import com.xiaomi.ad.mediation.mimonew.MIMOAdSdkConfig;
import com.xiaomi.ad.mediation.mimonew.MiMoNewSdk;

public class MiInit {

    private static MiInit miInit;
    private String TAG = "MiInit";
    private boolean isInited=false;
    private Handler mHandler;

    public static MiInit getInstance() {
        if(miInit == null){
            miInit = new MiInit();
        }
        return miInit;
    }

    public MiInit(){
        // A no-argument Handler binds to the looper of the constructing thread. The first
        // getInstance call must therefore happen on a thread that has a looper, and init callbacks
        // are delivered on that thread.
        mHandler=new Handler();
    }

    /**
     * Returns the application label, or an empty string if the package lookup fails.
     */
    String getAppName() {
        String appName = "";
        try {
            Context context = SDKManager.getInstance().getApplication();
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            appName = packageManager.getApplicationLabel(applicationInfo).toString();
        } catch (PackageManager.NameNotFoundException e) {
        }

        return appName;
    }

    public void init(String appId,final IMediationConfigInitListener listener) {
        // Already inited: a non-null listener is called at once on the calling thread rather than
        // posted.
        if(isInited){
            if(listener!=null)
                listener.onSuccess();
            LogUtil.i("MMAdapter", TAG+" xiaomi sdk has inited");
        }else{

            MIMOAdSdkConfig config = new MIMOAdSdkConfig.Builder()
                    .setDebug(TextUtils.equals(SDKManager.getInstance().getApplication().getPackageName(), "com.xiaomi.ad.mimo_mediation.demo"))
                    .setStaging(TextUtils.equals(SDKManager.getInstance().getApplication().getPackageName(), "com.xiaomi.ad.mimo_mediation.demo"))
                    .build();
            String appName = getAppName();
            MiMoNewSdk.init(SDKManager.getInstance().getApplication(), appId, appName, config, new IMediationConfigInitListener() {
                @Override
                public void onSuccess() {
                    LogUtil.i("MMAdapter", TAG+" xiaomi sdk onSuccess");
                    // The flag is set before posting, so isInited already reads true when the
                    // listener runs.
                    isInited=true;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess();
                        }
                    });

                }

                @Override
                public void onFailed(final int code) {
                    LogUtil.i("MMAdapter", TAG+" xiaomi sdk onFailed code:"+code);
                    // Leaves the flag false, so a later init call starts SDK initialization again.
                    isInited=false;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFailed(code);
                        }
                    });

                }
            });
        }
    }

    public boolean isInited(){
        return isInited;
    }
}
