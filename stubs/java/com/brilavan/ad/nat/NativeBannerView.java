// Stand-in for the ad-mediation host's native banner view (com.brilavan.ad.nat.NativeBannerView):
// shows the title and description on a plain strip with a close mark.
package com.brilavan.ad.nat;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class NativeBannerView extends FrameLayout {
    public interface CloseClickListener {
        void closeClicked();
    }

    private CloseClickListener closeListener;

    public NativeBannerView(Context context) {
        super(context);
    }

    public void setClickCloseListener(CloseClickListener listener) { this.closeListener = listener; }

    public void renderView(NativeAdData data, boolean showIcon, boolean showButton) {
        TextView text = new TextView(getContext());
        text.setText(data.getTittle() + " - " + data.getDesc());
        text.setGravity(Gravity.CENTER);
        text.setBackgroundColor(Color.rgb(60, 120, 200));
        text.setTextColor(Color.WHITE);
        addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        TextView close = new TextView(getContext());
        close.setText(" X ");
        close.setTextColor(Color.WHITE);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (closeListener != null) {
                    closeListener.closeClicked();
                }
            }
        });
        addView(close, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
    }
}
