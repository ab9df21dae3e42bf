// Stand-in for the ad-mediation host's native plaque view (com.brilavan.ad.nat.NativePlaqueView):
// shows the first image at the given size, the title under it and a close mark.
package com.brilavan.ad.nat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilavan.core.common.img.PictureLoader;

public class NativePlaqueView extends FrameLayout {
    public interface CloseClickListener {
        void closeClicked();
    }

    private CloseClickListener closeListener;

    public NativePlaqueView(Context context) {
        super(context);
    }

    public void setClickCloseListener(CloseClickListener listener) { this.closeListener = listener; }

    public void renderView(NativeAdData data, int width, int height) {
        setBackgroundColor(Color.WHITE);
        final ImageView image = new ImageView(getContext());
        image.setScaleType(ImageView.ScaleType.FIT_START);
        if (data.getImageList() != null && !data.getImageList().isEmpty()) {
            PictureLoader.getInstance().getPictureBitmap(getContext(), data.getImageList().get(0), new PictureLoader.PictureBitmapListener() {
                @Override
                public void onLoadFail(String url, String message) {
                }

                @Override
                public void onLoadSuccess(String url, Bitmap bitmap) {
                    image.setImageBitmap(bitmap);
                }
            });
        }
        addView(image, new LayoutParams(width, height));
        TextView title = new TextView(getContext());
        title.setText(data.getTittle());
        addView(title, new LayoutParams(width, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        TextView close = new TextView(getContext());
        close.setText(" X ");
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
