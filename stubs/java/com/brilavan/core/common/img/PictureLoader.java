// Stand-in for the ad-mediation host's library (com.brilavan.core.common): decodes pictures from file
// paths and file: URLs, answering on the calling thread.
package com.brilavan.core.common.img;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PictureLoader {
    public interface PictureBitmapListener {
        void onLoadFail(String url, String message);

        void onLoadSuccess(String url, Bitmap bitmap);
    }

    private static final PictureLoader INSTANCE = new PictureLoader();

    public static PictureLoader getInstance() { return INSTANCE; }

    public void getPictureBitmap(Context context, String url, PictureBitmapListener listener) {
        String path = url != null && url.startsWith("file:") ? Uri.parse(url).getPath() : url;
        Bitmap bitmap = null;
        if (path != null) {
            try (InputStream in = new FileInputStream(path)) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                listener.onLoadFail(url, e.getMessage());
                return;
            }
        }
        if (bitmap != null) {
            listener.onLoadSuccess(url, bitmap);
        } else {
            listener.onLoadFail(url, "cannot decode " + url);
        }
    }
}
