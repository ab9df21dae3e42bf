/*
 * Holds a recording preview's frames and hands them out one at a time for looped playback. The
 * constructor builds one PreviewFrame per file, each shown for a delay derived from the playback
 * rate. create then starts a named thread that runs a PreviewLoaderTask with the same settings and
 * this object. getNextFrame moves a shared index forward under the instance lock. At the last
 * frame it waits on loadLatch, then wraps to the start unless repeat is off. frames and
 * currentIndex are read and written only under the lock, while repeat is atomic.
 */
package co.garlador.garlador;

import android.content.Context;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The frames of a recording preview, loaded in the background.
 */
public class PreviewData {

    PreviewFrame[] frames;
    /**
     * A value of -1 means no frame has been handed out yet, so the first getNextFrame call moves
     * it to 0.
     */
    private int currentIndex = -1;
    final int lastFrameDelayMs;
    private final int playbackFrameRate;
    private final AtomicBoolean repeat = new AtomicBoolean(true);
    /**
     * The count is one, so getNextFrame blocks at the last frame until a single countDown releases
     * it.
     */
    final CountDownLatch loadLatch = new CountDownLatch(1);

    private PreviewData(@NonNull PreviewSettings settings) {
        lastFrameDelayMs = settings.getLastFrameDelayMs();
        playbackFrameRate = settings.getTargetPlaybackFrameRate();
        List<File> frameFiles = settings.getFrameFiles(0L);
        loadFrames(frameFiles);
    }

    /**
     * Creates the preview data and starts the thread that loads its frames.
     */
    static PreviewData create(@NonNull Context context, @NonNull PreviewSettings settings) {
        // Load the frames on a dedicated thread.
        final PreviewData data = new PreviewData(settings);
        final FrameOverlay frameOverlay = settings.getLastFrameOverlay();
        List<File> frameFiles = settings.getFrameFiles(0L);
        long started = System.nanoTime();
        new Thread(null, new PreviewLoaderTask(started, frameFiles, settings, data, frameOverlay, context),
                "GarladorPreviewLoader-" + settings.getRecordingId()).start();
        return data;
    }

    synchronized PreviewFrame getCurrentFrame() {
        // Negative indexes are clamped to 0, so a call made before any getNextFrame returns the
        // first frame.
        int idx = Math.min(Math.max(0, currentIndex), frames.length);
        return frames[idx];
    }

    synchronized void loadFrames(List<File> frameFiles) {
        // The whole array is replaced under the lock, so readers see either the old list or the
        // new one, never half of each.
        frames = new PreviewFrame[frameFiles.size()];
        // This is integer division: 30 fps gives 33 ms, 60 gives 16, and any rate above 1000 gives
        // 0.
        int frameDelayMs = 1000 / playbackFrameRate;
        for (int i = 0; i < frameFiles.size(); i++) {
            frames[i] = new PreviewFrame(frameFiles.get(i).getAbsolutePath(), frameDelayMs);
        }
    }

    @SuppressWarnings("unused")
    @Keep
    public int getLastFrameDelayMs() {
        return lastFrameDelayMs;
    }

    @SuppressWarnings("unused")
    @Nullable
    @Keep
    public PreviewFrame getNextFrame() {
        Logger.beginSection("preview-get-next-frame");
        try {
            boolean waitForLoad;
            synchronized (this) {
                // The check runs under the lock, but the wait below does not, so a blocked caller
                // does not stop loadFrames or the other synchronized methods.
                waitForLoad = currentIndex == getNumberOfFrames() - 1;
            }
            // Wait for the frames to finish loading before moving past the last frame
            if (waitForLoad) {
                try {
                    // An interrupt ends the wait early, and playback then moves forward with
                    // whatever frames are loaded.
                    loadLatch.await();
                } catch (InterruptedException e) {
                    // Ignore and continue
                }
            }

            synchronized (this) {
                /**
                 * Without repeat, return null forever once the last frame has been reached.
                 * The currentIndex variable then stays at the last frame.
                 */
                if (currentIndex >= 0 && currentIndex == getNumberOfFrames() - 1 && !repeat.get()) {
                    return null;
                }
                // The index wraps to the start: with 3 frames, index 2 becomes 0. An empty list
                // throws ArithmeticException, which the catch below turns into null.
                currentIndex = ++currentIndex % getNumberOfFrames();
                return getCurrentFrame();
            }
        } catch (RuntimeException e) {
            Logger.logException(e);
            return null;
        } finally {
            Logger.endSection();
        }
    }

    @SuppressWarnings("unused")
    @Keep
    public synchronized int getNumberOfFrames() {
        return frames.length;
    }

    @SuppressWarnings("unused")
    @Keep
    public int getPlaybackFrameRate() {
        return playbackFrameRate;
    }

    @Keep
    public void setRepeat(boolean repeat) {
        // Atomic, so any thread can change it without the lock; the new value is read when the
        // last frame is reached.
        this.repeat.set(repeat);
    }
}
