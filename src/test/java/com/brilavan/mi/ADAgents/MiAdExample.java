/*
 * Drives each ad type through MiAgentManager in a Robolectric Activity of 360x640 dp at hdpi. It
 * registers the Application and Activity with SDKManager, asks for a first splash before init,
 * loads nine ADParams, opens every type except msg and yuans, and registers the msg and yuans feed
 * data into host views. Time moves only through ShadowLooper, so each idle call is where queued
 * callbacks and splash timeouts actually run. At the end the decor view is measured, drawn and
 * written to target/examples as a PNG, and each param's final status and events are printed;
 * nothing is asserted.
 */
package com.brilavan.mi.ADAgents;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilavan.ad.common.ADContainer;
import com.brilavan.ad.common.ADParam;
import com.brilavan.ad.common.SDKManager;
import com.brilavan.ad.nat.NativeAdData;
import com.example.mediation_mimonew.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs every ad type through MiAgentManager the way a mediation host does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class MiAdExample {
    /**
     * The final print indexes this by getStatus(), so it assumes status codes 0 to 6 in exactly
     * this order.
     */
    private static final String[] STATUS = {"idle", "loadSuccess", "loadFail", "opening", "opened", "openFail", "closed"};

    @Test
    public void runEveryType() throws Exception {
        // The host's part: Application and Activity into SDKManager, a container over the Activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Both are set before any ad call; MiAgentManagerTest shows that loads fail when no
        // current Activity is set.
        SDKManager.getInstance().setApplication(activity.getApplication());
        SDKManager.getInstance().setCurrentActivity(activity);
        FrameLayout layout = new FrameLayout(activity);
        activity.setContentView(layout);
        ADContainer container = new ADContainer(activity, layout);
        MiAgentManager manager = MiAgentManager.getInstance();

        // A splash asked for before init opens once the SDK is up, then goes after its time.
        manager.openFirstSplash("first-splash", "example-app", "Example", "icon");
        // Runs the queued init work so the requested splash appears; the print checks for a second
        // child in the content view.
        ShadowLooper.idleMainLooper();
        System.out.println("first splash showing: " + (((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount() > 1));
        // Advancing the clock six seconds lets the first splash's timer remove it before the other
        // ads load.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);

        // The order matters: params.get(4) is msg and params.get(5) is yuans further down.
        String[] types = {"splash", "banner", "natBanner", "natPlaque", "msg", "yuans", "video", "plaque", "plaqueVideo"};
        List<ADParam> params = new ArrayList<>();
        for (int i = 0; i < types.length; i++) {
            // Ids run from 1 to 9, one per type, with the code and position derived from the type
            // name, e.g. id 3 is natBanner with code-natBanner and pos-natBanner.
            ADParam param = new ADParam(i + 1, types[i], "code-" + types[i], "pos-" + types[i]);
            params.add(param);
            manager.load(param);
        }
        // Delivers every load callback before any open is attempted.
        ShadowLooper.idleMainLooper();
        for (ADParam param : params) {
            // msg and yuans have no open step here; their data is registered into host views
            // further down.
            if (!param.getType().equals("msg") && !param.getType().equals("yuans")) {
                param.setStatusOpening();
                manager.open(param, container);
                ShadowLooper.idleMainLooper();
            }
            if (param.getType().equals("splash")) {
                // A splash stays up until its time runs out, so six seconds are skipped to clear
                // it before the next open.
                ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
            } else if (param.getType().equals("banner")) {
                // The banner is closed right after opening; MiAgentManagerTest shows that closing
                // a banner removes every banner from the container.
                manager.close(param);
            }
        }

        // The host renders message data in its own view and registers it.
        ADParam msg = params.get(4);
        RelativeLayout msgView = new RelativeLayout(activity);
        msgView.setId(R.id.re_layout);
        msgView.setBackgroundColor(0xffeeeeee);
        NativeAdData msgData = msg.getNativeData();
        TextView title = new TextView(activity);
        title.setText(msgData.getTittle() + ": " + msgData.getDesc());
        msgView.addView(title);
        Button button = new Button(activity);
        button.setId(R.id.dialog_btn);
        button.setText("Open");
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        msgView.addView(button, buttonParams);
        FrameLayout msgHost = new FrameLayout(activity);
        msgHost.addView(msgView);
        FrameLayout.LayoutParams msgParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        // 140 dp becomes 210 px at hdpi density 1.5, pushing the message view down from the top of
        // the screen.
        msgParams.topMargin = (int) (140 * activity.getResources().getDisplayMetrics().density);
        // msgView is passed as the single view in the list; MiAgentManagerTest shows that
        // registerView adds the host to the Activity's content view and that a click on the
        // dialog_btn button is reported as clicked.
        msgData.registerView(msgHost, Collections.<View>singletonList(msgView), msgParams);

        // Template data is registered into a container of the host's.
        ADParam yuans = params.get(5);
        FrameLayout yuansHost = new FrameLayout(activity);
        // An empty view list is passed; MiAgentManagerTest shows the template fills the host
        // itself, with a close image that removes it.
        yuans.getNativeData().registerView(yuansHost, new ArrayList<View>(), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        ShadowLooper.idleMainLooper();

        // The decor view is measured and laid out explicitly at screen size so views added since
        // the last frame have real sizes in the bitmap; 360x640 dp at hdpi is 540x960 px.
        View decor = activity.getWindow().getDecorView();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/examples/MiAdExample.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        for (ADParam param : params) {
            // Prints each type's last status and the full list of events it collected.
            System.out.println(param.getType() + ": status " + STATUS[param.getStatus()] + ", events " + param.getEvents());
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }
}
