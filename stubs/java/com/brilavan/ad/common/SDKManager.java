// Stand-in for the ad-mediation host's SDK manager (com.brilavan.ad.common.SDKManager): holds the
// Application and the current Activity, which the host sets.
package com.brilavan.ad.common;

import android.app.Activity;
import android.app.Application;

public class SDKManager {
    private static final SDKManager INSTANCE = new SDKManager();
    private Application application;
    private Activity currentActivity;

    public static SDKManager getInstance() { return INSTANCE; }

    public Application getApplication() { return application; }

    public void setApplication(Application application) { this.application = application; }

    public Activity getCurrentActivity() { return currentActivity; }

    public void setCurrentActivity(Activity activity) { this.currentActivity = activity; }
}
