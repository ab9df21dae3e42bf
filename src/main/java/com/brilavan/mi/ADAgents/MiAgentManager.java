/*
 * Routes ad requests to per-format agents, choosing the agent by the ADParam's type string, and
 * holds back work until the mediation SDK finishes initializing. The constructor creates and inits
 * all seven agents, and getInstance keeps one shared instance. While MiInit reports not inited,
 * load queues requests by code. The init success callback replays that queue and opens any splash
 * recorded by openFirstSplash. open and close use the same type-to-agent mapping as load, and
 * several native types share one agent.
 */
package com.brilavan.mi.ADAgents;

import android.app.Activity;
import android.text.TextUtils;

import com.brilavan.ad.common.ADContainer;
import com.brilavan.ad.common.ADParam;
import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.mi.adapter.MiAdaperApi;
import com.xiaomi.ad.mediation.internal.config.IMediationConfigInitListener;

import java.util.HashMap;
import java.util.Map;

public class MiAgentManager implements MiAdaperApi {
    private static MiAgentManager mAgentManager ;
    public boolean isOpenBanner;
    private String TAG = "MiAgentManager";
    private boolean isFrist;
    private MiBannerAgent bannerAdapter;
    private MiIntersitialAgent intersitialAdapter;
    private MiMsgAgent msgAdapter;
    private MiNativeAgent nativeAdapter;
    private MiSplash splashAdapter;
    private MiVideoAgent videoAdapter;
    private MiPlaqueVideoAgent miPlaqueVideoAgent;

    /**
     * Holds requests that arrived before init, keyed by placement code. A second request with the
     * same code replaces the first, so only the latest ADParam per code is loaded after init
     * succeeds.
     */
    private Map<String, ADParam> mADParamMap= new HashMap<String, ADParam>();
    /**
     * Splash placement waiting for init. openFirstSplash sets it, and the init success callback
     * opens it and clears it.
     */
    private String splashCode;
    public MiAgentManager(){
        bannerAdapter = new MiBannerAgent();
        bannerAdapter.init();
        intersitialAdapter = new MiIntersitialAgent();
        intersitialAdapter.init();
        msgAdapter = new MiMsgAgent();
        msgAdapter.init();
        nativeAdapter = new MiNativeAgent();
        nativeAdapter.init();
        splashAdapter = MiSplash.getInstance();
        splashAdapter.init();
        videoAdapter = new MiVideoAgent();
        videoAdapter.init();
        miPlaqueVideoAgent=new MiPlaqueVideoAgent();
        miPlaqueVideoAgent.init();
        isFrist=true;
    }

    /**
     * Creates the shared instance on the first call. Constructing it also inits every agent.
     */
    public static MiAgentManager getInstance() {
        if(mAgentManager == null){
            mAgentManager = new MiAgentManager();
        }
        return mAgentManager;
    }

    @Override
    public void close(ADParam adParam)  {
        String adType=adParam.getType();
        LogUtil.i("MMAdapter", "MiAgentManager close type " + adType);
        // natVideo and unknown types do nothing. plaque and plaqueVideo both go to the
        // plaque-video agent. msg goes to the native agent, while yuans goes to the msg agent.
        switch(adType){
            case "banner":
                bannerAdapter.close(adParam);
                break;
            case "splash":
                splashAdapter.close(adParam);
                break;
            case "natPlaque":
                nativeAdapter.close(adParam);
                break;
            case "natVideo":
                break;
            case "natBanner":
                nativeAdapter.close(adParam);
                break;
            case "natSplash":
                nativeAdapter.close(adParam);
                break;
            case "video":
                videoAdapter.close(adParam);
                break;
            case "msg":
                nativeAdapter.close(adParam);
                break;
            case "yuans":
                msgAdapter.close(adParam);
                break;
            case "plaque":
                miPlaqueVideoAgent.close(adParam);
                break;
            case "plaqueVideo":
                miPlaqueVideoAgent.close(adParam);
                break;
        }
    }

    // 广告系统级别的sdk初始化
    @Override
    public boolean init(String... params) {
        // Only the first argument, the app id, is used; with no arguments, params[0] throws. The
        // method returns true before SDK init completes, so a true result does not mean the SDK is
        // ready.
        String appId = params[0];
        initSDK(appId);
        return true;
    }

    void initSDK(String appId){
        // Does nothing once the SDK is inited. Otherwise MiInit delivers the result through its
        // Handler.
        if(!MiInit.getInstance().isInited()){
            MiInit.getInstance().init(appId, new IMediationConfigInitListener() {
                @Override
                public void onSuccess() {
                    LogUtil.i("MMAdapter", "MiAgentManager xiaomi init sdk onSuccess -- mADParamMap："+mADParamMap.size());
                    if(!TextUtils.isEmpty(splashCode)){
                        // 初始化前有待打开的开屏广告，现在打开
                        splashAdapter.openSplash(splashCode);
                        // Cleared so that a later successful init does not open the same splash
                        // again.
                        splashCode=null;
                    }
                    if (mADParamMap != null && mADParamMap.size() > 0) {
                        // Replays each queued request through load. load now passes the inited
                        // check and dispatches to an agent without adding to the map, so iterating
                        // values is not disturbed. Clearing afterwards makes each queued request
                        // load at most once.
                        for(ADParam adParam :mADParamMap.values()){
                            load(adParam);
                        }
                        mADParamMap.clear();
                    }
                }

                @Override
                public void onFailed(int code) {
                    // After a failure, the queued requests and the pending splash stay stored.
                    // They are replayed only if a later initSDK call succeeds.
                    LogUtil.i("MMAdapter", "MiAgentManager xiaomi init sdk failed -- code:"+code);
                }
            });
        }
    }

    // 通过广告类型加载广告
    @Override
    public void load(ADParam adParam) {
        String adType = adParam.getType();
        LogUtil.i("MMAdapter", "MiAgentManager loadAD type " + adType + " -- adParam:" + adParam.getId()+"  ,mADParamMap.size : "+mADParamMap.size());
        if(!MiInit.getInstance().isInited()){// 如果小米广告sdk没有初始化，就将请求实体加入map，等待初始化成功后加载
            mADParamMap.put(adParam.getCode(),adParam);
            return;
        }
        LogUtil.i("MMAdapter", "MiAgentManager -------- loadAD type " + adType + " -- adParam:" + adParam.getId());
        // natVideo is accepted but starts no load. Unknown types are dropped silently after
        // passing the init check.
        switch(adType){
            case "banner":
                bannerAdapter.load(adParam);
                break;
            case "splash":
                splashAdapter.load(adParam);
                break;
            case "natPlaque":
                nativeAdapter.load(adParam);
                break;
            case "natVideo":
                break;
            case "natBanner":
                nativeAdapter.load(adParam);
                break;
            case "natSplash":
                nativeAdapter.load(adParam);
                break;
            case "video":
                videoAdapter.load(adParam);
                break;
            case "msg":
                nativeAdapter.load(adParam);
                break;
            case "yuans":
                msgAdapter.load(adParam);
                break;
            case "plaque":
                miPlaqueVideoAgent.load(adParam);
                break;
            case "plaqueVideo":
                miPlaqueVideoAgent.load(adParam);
                break;
        }

    }

    @Override
    public void onDestroy(Activity activity) {

    }

    // 打开指定类型的广告
    @Override
    public void open(ADParam adParam, ADContainer container) {
        String adType = adParam.getType();
        LogUtil.i("MMAdapter", "MiAgentManager open type " + adType);
        switch(adType){
            case "banner":
                bannerAdapter.open(adParam,container);
                break;
            case "splash":
                splashAdapter.open(adParam,container);
                break;
            case "natPlaque":
                nativeAdapter.open(adParam,container);
                break;
            case "natVideo":
                break;
            case "natBanner":
                nativeAdapter.open(adParam,container);
                break;
            case "natSplash":
                nativeAdapter.open(adParam,container);
                break;
            case "video":
                videoAdapter.open(adParam,container);
                break;
            case "msg":
                nativeAdapter.open(adParam,container);
                break;
            case "yuans":
                msgAdapter.open(adParam,container);
                break;
            case "plaque":
                miPlaqueVideoAgent.open(adParam,container);
                break;
            case "plaqueVideo":
                miPlaqueVideoAgent.open(adParam,container);
                break;
        }
    }

    // 直接打开指定的开屏广告
    public void openFirstSplash(String splashPlaceId, String appId,String appName,String iconId) {
        if(!MiInit.getInstance().isInited()){// sdk未初始化时先记下开屏广告标识，初始化成功后再打开
            splashCode=splashPlaceId;
            // Starts init only if it is not already running to completion. The success callback
            // then opens the recorded placement.
            initSDK(appId);
            return;
        }
        // With the SDK already inited, the splash opens directly by placement id, without going
        // through load or an ADParam.
        splashAdapter.openSplash(splashPlaceId);
    }
}
