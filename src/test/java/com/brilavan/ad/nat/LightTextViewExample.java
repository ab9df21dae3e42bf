/*
 * Builds a LightTextView with a blue background, 28 sp text and uniform auto-size inside a
 * Robolectric Activity, lets its badge band move partway across, then prints the text and badge
 * metrics and saves a rendered PNG under target/examples. Nothing is asserted; the results go only
 * to standard output and the image file.
 */
package com.brilavan.ad.nat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.core.widget.TextViewCompat;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Shows a LightTextView in an Activity; run with mvn test -Dtest=LightTextViewExample. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LightTextViewExample {
    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LightTextView view = new LightTextView(activity);
        view.setBackgroundColor(Color.rgb(20, 60, 140));
        view.setText("Light text");
        view.setTextSize(28);
        view.setAutoSizeText(TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        activity.setContentView(view, new ViewGroup.LayoutParams(480, 120));
        // Runs ten main-looper tasks instead of idling, which lays the view out and starts the
        // badge.
        LightTextViewTest.frames(); // layout and pre-draw: the badge starts
        MyBadgeView badge = (MyBadgeView) view.getChildAt(1);
        // offsetX is private in MyBadgeView, so reflection is the only way to watch the band's
        // position.
        java.lang.reflect.Field offset = MyBadgeView.class.getDeclaredField("offsetX");
        offset.setAccessible(true);
        // Polls for up to three seconds until the band has moved at least 150 px, so the picture
        // catches it mid-way; if the deadline passes, x simply holds whatever offset was reached.
        long deadline = System.currentTimeMillis() + 3000;
        while (offset.getInt(badge) < 150 && System.currentTimeMillis() < deadline) Thread.sleep(5);
        int x = offset.getInt(badge);
        System.out.println("text: " + view.getTxt().getText() + ", text size: " + view.getTxt().getTextSize() + " px");
        System.out.println("badge: " + badge.getWidth() + "x" + badge.getHeight() + ", band offset: " + x);

        // The bitmap matches the view's laid-out size, 480x120 from the layout params, and native
        // graphics mode makes the drawn pixels real.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // mkdirs creates target/examples on the first run; its result is ignored, and a failure
        // would surface as an exception from the FileOutputStream.
        File out = new File("target/examples/LightTextViewExample.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("wrote " + out);
    }
}
