/*
 * Checks LightTextView's child structure and its badge animation under Robolectric at xhdpi. One
 * test sets text, size and auto-size, lays the view out 300 px wide and confirms that the text
 * drives the measured height, that the badge fills that area, and that the badge is running. The
 * other watches the badge's private offsetX change over real time, checking its step and
 * wrap-around, then detaches and reattaches the view to show the loop stops and restarts with the
 * window. The static helpers get and frames are also used by LightTextViewExample.
 */
package com.brilavan.ad.nat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.widget.TextViewCompat;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class LightTextViewTest {
    /**
     * getDeclaredField searches only the object's own class, so a field declared in a superclass
     * would throw NoSuchFieldException here.
     */
    static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Runs a few main-looper tasks: the pre-draw listener relayouts the badge on every frame, so idle() never ends. */
    static void frames() {
        // runOneTask runs exactly one queued task per call, so ten calls bound the work where
        // idle() would keep finding reposted tasks.
        for (int i = 0; i < 10; i++) shadowOf(Looper.getMainLooper()).runOneTask();
    }

    @Test
    public void showsTextAndStartsBadgeAtPreDraw() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LightTextView view = new LightTextView(activity);
        // Child 0 is the text view and child 1 the badge; every later cast of getChildAt(1) relies
        // on this order.
        assertEquals(2, view.getChildCount());
        assertSame(view.getTxt(), view.getChildAt(0));
        MyBadgeView badge = (MyBadgeView) view.getChildAt(1);
        view.setText("hi");
        view.setTextSize(20);
        // xhdpi gives density 2, so 20 sp becomes 40 px at the default font scale.
        assertEquals(40f, view.getTxt().getTextSize(), 0f); // 20 sp at density 2
        view.setAutoSizeText(TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        // The WRAP_CONTENT height is what lets the view take its text's height rather than the
        // screen's.
        activity.setContentView(view, new ViewGroup.LayoutParams(300, ViewGroup.LayoutParams.WRAP_CONTENT));
        frames();
        int textHeight = view.getTxt().getMeasuredHeight();

        assertEquals("hi", view.getTxt().getText().toString());
        assertEquals(TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM, TextViewCompat.getAutoSizeTextType(view.getTxt()));
        assertEquals(300, view.getMeasuredWidth());
        assertTrue(textHeight > 0);
        assertEquals(textHeight, view.getMeasuredHeight()); // wraps its text, not the screen
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, badge.getLayoutParams().width);
        assertEquals(textHeight, badge.getLayoutParams().height);
        // The badge's private width and height fields must equal the 300 px layout width and the
        // text height once the frames have run.
        assertEquals(300, get(badge, "width"));
        assertEquals(textHeight, get(badge, "height"));
        assertEquals(true, get(badge, "running"));
    }

    /**
     * With a 300 px badge a tenth is 30 px, so offsetX is expected to climb in steps of 30 up to
     * 300 and then jump to -30.
     */
    @Test
    public void bandStepsByATenthAndWrapsToMinusATenth() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LightTextView view = new LightTextView(activity);
        activity.setContentView(view, new ViewGroup.LayoutParams(300, ViewGroup.LayoutParams.WRAP_CONTENT));
        frames();
        MyBadgeView badge = (MyBadgeView) view.getChildAt(1);
        List<Integer> seen = new ArrayList<>();
        seen.add((Integer) get(badge, "offsetX"));
        // Polls every 2 ms for up to six seconds, recording each new offsetX value; the loop stops
        // once -30 appears, and if the deadline passes first the assertions below fail with the
        // recorded list as their message.
        long deadline = System.currentTimeMillis() + 6000;
        while (!seen.contains(-30) && System.currentTimeMillis() < deadline) {
            int x = (Integer) get(badge, "offsetX");
            if (x != seen.get(seen.size() - 1)) seen.add(x);
            Thread.sleep(2);
        }
        int last = seen.size() - 1;
        assertEquals(seen.toString(), -30, (int) seen.get(last));
        assertEquals(seen.toString(), 300, (int) seen.get(last - 1));
        // Every change before the wrap must be exactly +30; a step missed by the polling would
        // show up as 60.
        for (int i = 1; i < last; i++) {
            int step = seen.get(i) - seen.get(i - 1);
            assertEquals(seen.toString(), 30, step); // one loop per badge
        }
        ViewGroup parent = (ViewGroup) view.getParent();
        parent.removeView(view);
        Thread.sleep(1300); // a pass's pause and one step at most
        // The value read after the wait must then hold for 400 ms while detached, and must change
        // within 400 ms of re-adding the view.
        int x = (Integer) get(badge, "offsetX");
        Thread.sleep(400);
        assertEquals(x, get(badge, "offsetX")); // the loop ended with the view's window
        parent.addView(view);
        Thread.sleep(400);
        assertNotEquals(x, get(badge, "offsetX")); // and starts again with the next one
    }
}
