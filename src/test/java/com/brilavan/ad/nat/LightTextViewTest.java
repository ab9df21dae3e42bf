package com.brilavan.ad.nat;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import com.brilavan.mediation.ad.manager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LightTextViewTest {
    @Test
    public void inflatesChildren() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LightTextView view = new LightTextView(activity);
        view.setText("hi");
        assertEquals("hi", ((TextView) view.findViewById(R.id.mix_tv_txt)).getText().toString());
    }
}
