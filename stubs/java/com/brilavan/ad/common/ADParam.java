// Stand-in for the ad-mediation host's ad request (com.brilavan.ad.common.ADParam): keeps its id,
// type, code, position name and status, and records the events the adapter tells it.
package com.brilavan.ad.common;

import com.brilavan.ad.nat.NativeAdData;
import com.brilavan.core.common.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class ADParam {
    public static final int ADItemStaus_Idle = 0;
    public static final int ADItemStaus_LoadSuccess = 1;
    public static final int ADItemStaus_LoadFail = 2;
    public static final int ADItemStaus_Opening = 3;
    public static final int ADItemStaus_Opened = 4;
    public static final int ADItemStaus_OpenFail = 5;
    public static final int ADItemStaus_Closed = 6;

    public enum EVENTStatus { SHOW, CLICKED, CLOSE, LOADFAIL }

    public interface NativeDataColseListener {
        void nativeClose();
    }

    private final int id;
    private final String type;
    private final String code;
    private final String positionName;
    private int status = ADItemStaus_Idle;
    private final List<String> events = new ArrayList<>();
    private NativeAdData nativeData;
    private NativeDataColseListener closeListener;

    public ADParam(int id, String type, String code, String positionName) {
        this.id = id;
        this.type = type;
        this.code = code;
        this.positionName = positionName;
    }

    public int getId() { return id; }

    public String getType() { return type; }

    public String getCode() { return code; }

    public String getPositionName() { return positionName; }

    public int getStatus() { return status; }

    public List<String> getEvents() { return events; }

    public NativeAdData getNativeData() { return nativeData; }

    private void record(int newStatus, String event) {
        if (newStatus >= 0) {
            status = newStatus;
        }
        events.add(event);
    }

    /** The host marks the request as opening before it asks the adapter to open it. */
    public void setStatusOpening() { record(ADItemStaus_Opening, "opening"); }

    public void setStatusLoadSuccess() { record(ADItemStaus_LoadSuccess, "loadSuccess"); }

    public void setStatusLoadFail(String errorCode, String msg) { record(ADItemStaus_LoadFail, "loadFail:" + errorCode); }

    public void setNativeDataLoadSuccess(NativeAdData data) {
        nativeData = data;
        record(ADItemStaus_LoadSuccess, "nativeDataLoaded");
    }

    public void openSuccess() { record(ADItemStaus_Opened, "openSuccess"); }

    public void openFail(String errorCode, String msg) { record(ADItemStaus_OpenFail, "openFail:" + errorCode); }

    public void setStatusClosed() { record(ADItemStaus_Closed, "closed"); }

    public void onDataLoaded() { record(-1, "dataLoaded"); }

    public void onADShow() { record(-1, "show"); }

    public void onClicked() { record(-1, "clicked"); }

    public void setmNativeDataColseListener(NativeDataColseListener listener) { closeListener = listener; }

    /** The host's native-close path: marks the request closed and calls the adapter back. */
    public void setNativeDataClosedStatus() {
        record(ADItemStaus_Closed, "nativeClosed");
        if (closeListener != null) {
            closeListener.nativeClose();
        }
    }

    /** Splash events that come with no ADParam are only logged. */
    public static void splashTrack(String sdk, EVENTStatus event, String code) {
        LogUtil.i("ADParam", "splashTrack " + sdk + " " + event + " " + code);
    }
}
