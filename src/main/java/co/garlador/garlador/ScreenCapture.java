package co.garlador.garlador;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Captures the game's frames into files; prepared once the size of what it captures is known.
 */
abstract class ScreenCapture {

    /**
     * Volatile so the values written by setNativeSize are seen by the thread calling captureFrame.
     */
    private volatile boolean prepared;
    private volatile int nativeWidth;
    private volatile int nativeHeight;

    @NonNull
    abstract String getGlesVersion();

    protected abstract void prepare(View view) throws PreparationException;

    abstract void preCapture();

    abstract void resetBuffers();

    /**
     * Prepares the capture when it isn't yet; false when it can't be.
     */
    boolean captureFrame(View view, @Nullable Rect existingBest, @NonNull String capturePointer, int jobId) {
        // Only setNativeSize sets prepared, so until then prepare runs again on every call; a
        // failure logs and returns false.
        if (!prepared) {
            try {
                prepare(view);
            } catch (PreparationException e) {
                Logger.log("Capture not prepared: %s", e.getMessage());
                return false;
            }
        }
        return true;
    }

    boolean isPrepared() {
        return prepared;
    }

    void setNativeSize(int width, int height) {
        nativeWidth = width;
        nativeHeight = height;
        // Written last, so a thread that reads prepared as true also sees this width and height.
        prepared = true;
    }

    int getNativeWidth() {
        return nativeWidth;
    }

    int getNativeHeight() {
        return nativeHeight;
    }
}
