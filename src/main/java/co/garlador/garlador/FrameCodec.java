package co.garlador.garlador;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Reads and writes the JPEG frames of recordings.
 */
class FrameCodec {

    /**
     * Decodes the frame into the bitmap given in the options when it fits, and leaves the decoded
     * bitmap there for the next decode; null when the file can't be decoded.
     */
    @Nullable
    Bitmap decode(@NonNull String path, @Nullable BitmapFactory.Options options, @NonNull Frame frame) {
        Bitmap bitmap;
        if (options == null) {
            bitmap = BitmapFactory.decodeFile(path);
        } else {
            // A bitmap must be mutable to be reused as inBitmap on the next decode.
            options.inMutable = true;
            try {
                bitmap = BitmapFactory.decodeFile(path, options);
            } catch (IllegalArgumentException e) {
                // The reused bitmap doesn't fit this frame: decode into a new one.
                options.inBitmap = null;
                // With inBitmap cleared, this decode allocates a new bitmap.
                bitmap = BitmapFactory.decodeFile(path, options);
            }
            // A failed decode leaves null here, so the next decode allocates a new bitmap.
            options.inBitmap = bitmap;
        }
        if (bitmap != null) {
            frame.width = bitmap.getWidth();
            frame.height = bitmap.getHeight();
        }
        return bitmap;
    }

    boolean encode(@NonNull Bitmap bitmap, @NonNull File file) {
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // Failures to open or close the file are logged and reported as false.
            Logger.logWarning("Failed to write frame %s: %s", file, e);
            return false;
        }
    }
}
