/*
 * Tests MiAgentManager's behaviour for each ad type under Robolectric, with each test getting a
 * fresh Activity, content FrameLayout and ADContainer. setUp clears MiInit's static instance and
 * builds a new manager, so a test's init state is not carried into the next one. Most tests go
 * through loaded, which inits with "app", loads a param and idles the main looper, and open, which
 * marks the param as opening, opens it and idles again. The assertions then inspect the container,
 * the Activity's content view, the param's status and its recorded events. Reflection reaches
 * private adapter maps to check that closed feeds release their data.
 */
package com.brilavan.mi.ADAgents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Activity;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.brilavan.ad.common.ADContainer;
import com.brilavan.ad.common.ADParam;
import com.brilavan.ad.common.SDKManager;
import com.brilavan.ad.nat.NativeBannerView;
import com.example.mediation_mimonew.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MiAgentManagerTest {
    /**
     * Event sequence for a full-screen ad that is loaded and played to the end; video, plaque and
     * plaqueVideo all share it.
     */
    private static final List<String> FULL_SCREEN = Arrays.asList("dataLoaded", "loadSuccess", "opening", "show", "openSuccess", "closed");
    private Activity activity;
    private FrameLayout layout;
    private ADContainer container;
    private MiAgentManager manager;
    /**
     * Id counter for ADParams; it is pre-incremented, so a test's first param gets id 1.
     */
    private int ids;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SDKManager.getInstance().setApplication(activity.getApplication());
        SDKManager.getInstance().setCurrentActivity(activity);
        layout = new FrameLayout(activity);
        activity.setContentView(layout);
        container = new ADContainer(activity, layout);
        // MiInit holds its instance in a static field; setting it to null makes each test start
        // uninitialised.
        Field init = MiInit.class.getDeclaredField("miInit");
        init.setAccessible(true);
        init.set(null, null);
        // A new manager rather than getInstance, so each test starts with its own manager.
        manager = new MiAgentManager();
    }

    private ADParam param(String type, String code) {
        return new ADParam(++ids, type, code, "pos-" + type);
    }

    private ADParam loaded(String type) {
        return loaded(type, "code-" + type);
    }

    /**
     * init runs on every load; the first test shows that repeating init with the same app id does
     * not deliver a load twice.
     */
    private ADParam loaded(String type, String code) {
        manager.init("app");
        ADParam p = param(type, code);
        manager.load(p);
        idleMainLooper();
        return p;
    }

    /**
     * The status is set to opening before open, as a host does, and the idle lets posted open
     * callbacks run before any assertion.
     */
    private void open(ADParam p) {
        p.setStatusOpening();
        manager.open(p, container);
        idleMainLooper();
    }

    /**
     * The content view holds the test layout as child 0; splash and native plaque views show up as
     * an extra child there.
     */
    private ViewGroup content() {
        return activity.findViewById(android.R.id.content);
    }

    /**
     * A load issued before any init is held: an init with an empty app id delivers nothing, and a
     * later successful init delivers it exactly once even though init is called twice.
     */
    @Test
    public void loadsQueuedBeforeInitReplayOnceAfterSuccess() {
        ADParam p = param("banner", "code");
        manager.load(p);
        manager.init("");
        idleMainLooper();
        assertTrue(p.getEvents().isEmpty());
        manager.init("app");
        manager.init("app");
        idleMainLooper();
        assertEquals(Arrays.asList("loadSuccess"), p.getEvents());
    }

    @Test
    public void bannerOpensAtTheBottomAndCloses() {
        ADParam p = loaded("banner");
        open(p);
        View banner = layout.getChildAt(0);
        // The banner is placed at the bottom centre of the layout and wraps a single child.
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
        assertEquals(1, ((ViewGroup) banner).getChildCount());
        assertEquals(ADParam.ADItemStaus_Opened, p.getStatus());
        manager.close(p);
        assertEquals(0, layout.getChildCount());
        assertEquals(ADParam.ADItemStaus_Closed, p.getStatus());
    }

    /**
     * Two banners are opened into the same layout, and closing only the second removes both.
     */
    @Test
    public void closingABannerRemovesEveryBanner() {
        ADParam a = loaded("banner");
        ADParam b = loaded("banner");
        open(a);
        open(b);
        assertEquals(2, layout.getChildCount());
        manager.close(b);
        assertEquals(0, layout.getChildCount());
    }

    @Test
    public void splashOpensThroughTheAdapterAndCloses() {
        ADParam p = loaded("splash");
        open(p);
        // The splash adds a second child to the content view, above the layout.
        assertEquals(2, content().getChildCount());
        manager.close(p);
        assertEquals(1, content().getChildCount());
        assertEquals(Arrays.asList("loadSuccess", "opening", "show", "closed"), p.getEvents());
    }

    /**
     * Before init the first splash is not shown; idling runs init and it appears, six seconds
     * later it is gone, and a second call after init shows it again.
     */
    @Test
    public void firstSplashOpensBeforeAndAfterInitAndIsDismissed() {
        manager.openFirstSplash("splash", "app", "name", "icon");
        assertEquals(1, content().getChildCount());
        idleMainLooper();
        assertEquals(2, content().getChildCount());
        idleMainLooper(6, TimeUnit.SECONDS);
        assertEquals(1, content().getChildCount());
        manager.openFirstSplash("splash", "app", "name", "icon");
        idleMainLooper();
        assertEquals(2, content().getChildCount());
    }

    @Test
    public void splashSkipAndErrorRemoveIt() {
        ADParam p = loaded("splash");
        open(p);
        ((ViewGroup) content().getChildAt(1)).getChildAt(1).performClick();
        assertEquals(1, content().getChildCount());
        assertEquals(Arrays.asList("loadSuccess", "opening", "show", "openSuccess", "closed"), p.getEvents());
        // This param is never loaded and has an empty code; its open fails with -100, still ends
        // with closed, and leaves the content view unchanged.
        ADParam failing = param("splash", "");
        open(failing);
        assertEquals(1, content().getChildCount());
        assertEquals(Arrays.asList("opening", "openFail:-100", "closed"), failing.getEvents());
    }

    @Test
    public void nativeBannerOpensIntoTheContainerAndCloses() {
        ADParam p = loaded("natBanner");
        open(p);
        assertTrue(((ViewGroup) layout.getChildAt(0)).getChildAt(0) instanceof NativeBannerView);
        manager.close(p);
        assertEquals(0, layout.getChildCount());
        assertEquals(ADParam.ADItemStaus_Closed, p.getStatus());
    }

    @Test
    public void nativePlaqueTakesItsHeightFromTheFirstImageAndOpensOnce() {
        ADParam p = loaded("natPlaque");
        open(p);
        ViewGroup plaque = (ViewGroup) content().getChildAt(1);
        // side is nine tenths of the smaller screen dimension, and the first child's height must
        // be 30 dp plus half of side, e.g. a 320x470 px screen at density 1 gives 288 and 30 + 144
        // = 174 px.
        int side = Math.min(layout.getResources().getDisplayMetrics().widthPixels, layout.getResources().getDisplayMetrics().heightPixels) * 9 / 10;
        int dp30 = (int) (30 * activity.getResources().getDisplayMetrics().density + 0.5f);
        assertEquals(dp30 + side / 2, plaque.getChildAt(0).getLayoutParams().height);
        assertEquals(ADParam.ADItemStaus_Opened, p.getStatus());
        manager.close(p);
        assertEquals(ADParam.ADItemStaus_Closed, p.getStatus());
        // Reopening the same param after close fails, so a loaded plaque can be shown only once.
        open(p);
        assertEquals(ADParam.ADItemStaus_OpenFail, p.getStatus());
        // A plaque loaded with the no-image code still opens.
        ADParam imageless = loaded("natPlaque", "no-image");
        open(imageless);
        assertEquals(ADParam.ADItemStaus_Opened, imageless.getStatus());
    }

    @Test
    public void msgDataIsRegisteredIntoTheHostsView() {
        ADParam p = loaded("msg");
        RelativeLayout adView = new RelativeLayout(activity);
        adView.setId(R.id.re_layout);
        Button button = new Button(activity);
        button.setId(R.id.dialog_btn);
        adView.addView(button);
        FrameLayout host = new FrameLayout(activity);
        host.addView(adView);
        // The host already contains adView; registration puts the host into the content view as
        // its second child, and a click on the button is recorded as clicked.
        p.getNativeData().registerView(host, Collections.<View>singletonList(adView), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        assertSame(host, content().getChildAt(1));
        button.performClick();
        assertEquals(Arrays.asList("dataLoaded", "nativeDataLoaded", "show", "clicked"), p.getEvents());
    }

    @Test
    public void templateIsRegisteredIntoTheHostsContainerAndClosedByItsImage() {
        ADParam p = loaded("yuans");
        FrameLayout host = new FrameLayout(activity);
        p.getNativeData().registerView(host, new ArrayList<View>(), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        View msg = host.getChildAt(0);
        // The template puts one child into msg_container and records loadSuccess, show and
        // openSuccess as soon as it is registered; clicking img_close empties the host.
        assertEquals(1, ((ViewGroup) msg.findViewById(R.id.msg_container)).getChildCount());
        assertEquals(Arrays.asList("dataLoaded", "nativeDataLoaded", "loadSuccess", "show", "openSuccess"), p.getEvents());
        msg.findViewById(R.id.img_close).performClick();
        assertEquals(0, host.getChildCount());
    }

    @Test
    public void closedFeedsReleaseTheirData() throws Exception {
        // Closing each feed param must leave the private SparseArrays of both adapters empty.
        manager.close(loaded("yuans"));
        manager.close(loaded("msg"));
        assertEquals(0, ((SparseArray<?>) field(field(manager, "msgAdapter"), "mNativeBeanMap")).size());
        assertEquals(0, ((SparseArray<?>) field(field(manager, "nativeAdapter"), "adDataSparseArray")).size());
    }

    /**
     * Like LightTextViewTest.get, this reads only a field declared in the owner's own class.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void videoClosesWithSuccessOnlyAfterAReward() {
        // A video closed without ever being opened ends with an empty openFail before closed.
        ADParam unseen = loaded("video");
        manager.close(unseen);
        assertEquals(Arrays.asList("dataLoaded", "loadSuccess", "openFail:", "closed"), unseen.getEvents());
        ADParam p = loaded("video");
        open(p);
        assertEquals(FULL_SCREEN, p.getEvents());
        // The skip code lets the video show but ends it with openFail instead of openSuccess.
        ADParam skipped = loaded("video", "skip");
        open(skipped);
        assertEquals(Arrays.asList("dataLoaded", "loadSuccess", "opening", "show", "openFail:", "closed"), skipped.getEvents());
    }

    @Test
    public void plaqueAndPlaqueVideoLoadOpenAndClose() {
        for (String type : new String[] {"plaque", "plaqueVideo"}) {
            ADParam p = loaded(type);
            open(p);
            assertEquals(type, FULL_SCREEN, p.getEvents());
        }
    }

    @Test
    public void interstitialAgentLoadsOpensAndCloses() {
        // The agent is used on its own, with no manager or init, and open runs through to closed
        // without any further idling.
        MiIntersitialAgent agent = new MiIntersitialAgent();
        ADParam p = param("plaque", "code");
        agent.load(p);
        idleMainLooper();
        agent.open(p, container);
        assertEquals(Arrays.asList("dataLoaded", "loadSuccess", "show", "openSuccess", "closed"), p.getEvents());
    }

    @Test
    public void loadErrorsReachSetStatusLoadFail() {
        manager.init("app");
        // Once cleared, the current Activity stays null for every load in the rest of this test.
        for (String code : new String[] {"", "code"}) { // an empty code, then no current activity
            if (!code.isEmpty()) {
                SDKManager.getInstance().setCurrentActivity(null);
            }
            for (String type : new String[] {"natPlaque", "msg", "yuans", "video", "plaque"}) {
                ADParam p = param(type, code);
                manager.load(p);
                idleMainLooper();
                assertEquals(type, ADParam.ADItemStaus_LoadFail, p.getStatus());
            }
            // The interstitial agent used on its own must fail in the same way.
            ADParam p = param("plaque", code);
            new MiIntersitialAgent().load(p);
            idleMainLooper();
            assertEquals(ADParam.ADItemStaus_LoadFail, p.getStatus());
        }
    }

    @Test
    public void eachLoadUsesItsOwnCode() {
        // The agent's first load uses a real code, so its next load with an empty code must still
        // fail rather than reuse the earlier code.
        MiIntersitialAgent agent = new MiIntersitialAgent();
        agent.load(param("plaque", "code"));
        ADParam other = param("plaque", "");
        agent.load(other);
        ADParam plaque = loaded("plaque");
        // Through the manager, plaqueVideo with an empty code fails even though plaque loaded with
        // a real code just before.
        ADParam plaqueVideo = loaded("plaqueVideo", "");
        assertEquals(ADParam.ADItemStaus_LoadFail, other.getStatus());
        assertEquals(ADParam.ADItemStaus_LoadSuccess, plaque.getStatus());
        assertEquals(ADParam.ADItemStaus_LoadFail, plaqueVideo.getStatus());
    }

    @Test
    public void opensWithNothingLoadedFail() {
        manager.init("app");
        // Opening these types without a prior load fails even with a valid code.
        for (String type : new String[] {"natPlaque", "video", "plaque"}) {
            ADParam p = param(type, "code");
            open(p);
            assertEquals(type, ADParam.ADItemStaus_OpenFail, p.getStatus());
        }
        // These params are never loaded either; each is opened with an empty code, and both opens
        // fail.
        for (String type : new String[] {"banner", "natBanner"}) {
            ADParam p = param(type, "");
            open(p);
            assertEquals(type, ADParam.ADItemStaus_OpenFail, p.getStatus());
        }
        // A native banner opened with the no-fill code also ends in OpenFail.
        ADParam unfilled = param("natBanner", "no-fill");
        open(unfilled);
        assertEquals(ADParam.ADItemStaus_OpenFail, unfilled.getStatus());
    }
}
