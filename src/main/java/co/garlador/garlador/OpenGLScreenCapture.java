/*
 * Captures frames through native code that reads the app's OpenGL ES rendering, and feeds capture
 * timings to the logger. The constructor passes the scale factor and the ES version to the native
 * side. It also registers initializeRenderThread, which native code calls by name. That method
 * reads the thread's current EGL context and client version and hands them to a ContextSetupTask
 * on the shared executor. prepare and preCapture take the frame size from native code first.
 * captureFrame then delegates to native code and unpacks a long that carries the byte count and
 * two timings.
 */
package co.garlador.garlador;

import android.graphics.Rect;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.os.Build;
import android.view.View;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

/**
 * Use this class to use OpenGL for screen capture.
 */
@RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
final class OpenGLScreenCapture extends ScreenCapture {
    private final String glesVersion;

    public OpenGLScreenCapture(int glesVersion, double retinaFactor) {
        // Only 3 selects ES3; any other value, such as 2 or 1, falls back to the ES2 name, and the
        // same rule sets glesVersion below.
        String openGLESVersion = glesVersion == 3 ? "OpenGLES3" : "OpenGLES2";
        JNI.getInstance().setCaptureParams(retinaFactor, openGLESVersion);

        // The string must match the name of initializeRenderThread below, because native code
        // looks the method up by that name.
        JNI.getInstance().registerRenderThread(this, "initializeRenderThread");
        this.glesVersion = glesVersion == 3 ? "es3" : "es2";
    }

    @Override
    @NonNull
    String getGlesVersion() {
        return this.glesVersion;
    }

    @Override
    protected void prepare(View view) throws PreparationException {
        int[] nativeSize = JNI.getInstance().getNativeSize();
        // A zero width or height means native code has no size yet; throwing skips setNativeSize,
        // so preCapture can try again later.
        if (nativeSize[0] == 0 || nativeSize[1] == 0) {
            throw new PreparationException("Native size not ready yet");
        }
        setNativeSize(nativeSize[0], nativeSize[1]);
    }

    @Override
    public boolean captureFrame(final View view, @Nullable Rect existingBest, @NonNull String capturePointer, int jobId) {
        super.captureFrame(view, existingBest, capturePointer, jobId);
        boolean hasEditionListener = Logger.getListener() != null;
        long captureResult = JNI.getInstance().captureFrame(capturePointer, jobId, PixelFormat.J420, hasEditionListener);
        // The cast keeps the low 32 bits, which hold the byte count.
        int numBytes = (int) captureResult;
        if (hasEditionListener) {
            // The top 16 bits hold the capture time in tenths of a millisecond: a raw 123 is
            // logged as 12.3.
            Logger.recordMetric("captureMs", (int)(captureResult >>> 48) / 10f);
            // Bits 32 to 47, masked to 16 bits, hold the store time in the same tenths unit.
            Logger.recordMetric("storeMs", (int)((captureResult >> 32) & 0xFFFF) / 10f);
            Logger.recordMetric("bytes", numBytes);
            Logger.recordMetric("sampling", PixelFormat.J420.name);
        }
        if (numBytes <= 0) {
            Logger.log("Failed to get bytes from native frame capture");
            return false;
        }
        return true;
    }

    @Override
    void preCapture() {
        if (!isPrepared()) {
            try {
                // A null view is fine here, because prepare above reads its size only from native
                // code.
                prepare(null);
            } catch (PreparationException e) {
                Logger.log("Ignoring pre-capture fork, not prepared yet and failed to prepare");
                return;
            }
        }
        JNI.getInstance().preCapture();
    }

    @Override
    void resetBuffers() {
        Logger.log("Resetting capture buffers");
        JNI.getInstance().reset();
    }

    @Keep
    @SuppressWarnings("unused")
    // Called by name from native code
    public void initializeRenderThread() {
        EGLContext context = EGL14.eglGetCurrentContext();
        EGLDisplay display = EGL14.eglGetCurrentDisplay();
        int[] contextVersion = new int[1];
        // The eglGetCurrent calls return the context bound to the calling thread, so these values
        // belong to whatever thread native code calls this on.
        EGL14.eglQueryContext(display, context, EGL14.EGL_CONTEXT_CLIENT_VERSION, contextVersion, 0);
        AppComponents.getInstance().getExecutor().submit(new ContextSetupTask(this, contextVersion, context));
    }
}
