// Stand-in for the SDK's native capture library, which reads the game's GPU frame buffer. This
// plain replacement writes a solid-colour JPEG of its surface size for each captured frame, a
// different colour each time, and answers with the packed result that OpenGLScreenCapture reads.
// Like the library, it calls the registered render-thread method by name.
package co.garlador.garlador;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

final class JNI {

    private static final JNI instance = new JNI();

    private double retinaFactor = 1;
    // The surface is known once the capture buffers have been set up by reset(), after new params.
    private int width;
    private int height;
    private int frames;

    static JNI getInstance() {
        return instance;
    }

    synchronized void setCaptureParams(double retinaFactor, String glesVersion) {
        this.retinaFactor = retinaFactor;
        width = 0;
        height = 0;
    }

    /** Calls target's public no-argument method once, on a thread standing for the game's render thread. */
    void registerRenderThread(final Object target, final String methodName) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    target.getClass().getMethod(methodName).invoke(target);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }, "render").start();
    }

    synchronized int[] getNativeSize() {
        return new int[]{width, height};
    }

    void preCapture() {
    }

    synchronized void reset() {
        width = (int) Math.round(160 * retinaFactor);
        height = (int) Math.round(120 * retinaFactor);
    }

    /**
     * Writes the frame to path; the low 32 bits of the result are its byte count (0 on failure),
     * bits 32-47 the store time and the top 16 bits the capture time, in tenths of a millisecond,
     * when timings are asked for.
     */
    synchronized long captureFrame(String path, int jobId, PixelFormat format, boolean timings) {
        if (width == 0 || height == 0) {
            return 0;
        }
        long start = System.nanoTime();
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // An odd multiplier steps through all 2^24 colours before one repeats.
        frame.eraseColor(0xff000000 | (++frames * 0x9e3779) & 0xffffff);
        long captured = System.nanoTime();
        try {
            OutputStream out = new FileOutputStream(path);
            try {
                frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            return 0;
        }
        long stored = System.nanoTime();
        long captureTenths = timings ? Math.min(0xffff, (captured - start) / 100000) : 0;
        long storeTenths = timings ? Math.min(0xffff, (stored - captured) / 100000) : 0;
        return (captureTenths << 48) | (storeTenths << 32) | (new File(path).length() & 0xffffffffL);
    }
}
