/*
 * Runnable that prepares a preview's frames off the calling thread. It copies the file list, swaps
 * in an overlaid version of the last frame, and loads the frames into the shared PreviewData while
 * holding its lock. The last frame then gets the data's last-frame delay. Runtime failures are
 * logged. In every case the data's loadLatch is counted down and the timer closed, so threads
 * waiting on the latch are released.
 */
package co.garlador.garlador;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads a preview's frames: the last frame gets the overlay and the last-frame delay. The load
 * latch opens whatever happens.
 */
class PreviewLoaderTask implements Runnable {

    private final long startedNs;
    private final List<File> frameFiles;
    private final PreviewSettings settings;
    private final PreviewData data;
    private final FrameOverlay frameOverlay;
    private final Context context;

    PreviewLoaderTask(long startedNs, List<File> frameFiles, PreviewSettings settings, PreviewData data,
                      FrameOverlay frameOverlay, Context context) {
        this.startedNs = startedNs;
        this.frameFiles = frameFiles;
        this.settings = settings;
        this.data = data;
        this.frameOverlay = frameOverlay;
        this.context = context;
    }

    @Override
    public void run() {
        Logger.startTimer("preview-load");
        try {
            // Copied so the caller's list stays unchanged when its last entry is swapped.
            List<File> files = new ArrayList<>(frameFiles);
            int last = files.size() - 1;
            // last is -1 for an empty list, so neither the overlay step nor the delay step runs.
            if (last >= 0 && frameOverlay != null) {
                // Encoders write the same overlaid file, so one writer at a time.
                synchronized (FrameOverlay.class) {
                    files.set(last, frameOverlay.applyToFile(context, files.get(last)));
                }
            }
            synchronized (data) {
                data.loadFrames(files);
                if (last >= 0) {
                    data.frames[last].delayMs = data.lastFrameDelayMs;
                }
            }
            Logger.setMetric("frames", files.size());
            // Converts nanoseconds to milliseconds: 250,000,000 ns gives 250.
            Logger.setMetric("sinceCreateMs", (System.nanoTime() - startedNs) / 1000000);
            Logger.setAttribute("recordingId", settings.getRecordingId());
        } catch (RuntimeException e) {
            Logger.logException(e);
        } finally {
            data.loadLatch.countDown();
            Logger.stopTimer();
        }
    }
}
