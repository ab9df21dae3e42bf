/*
 * Stores and runs screen recordings, each in its own folder under the app's files directory with
 * numbered JPEG frames and a recording.json. prepare returns the active recording, a stored one
 * read back from JSON, or a new one built from the defaults merged with the config. start clears
 * the folder and runs a capture thread that takes frames at the target rate. stop joins that
 * thread, fills in the results and writes the JSON. The capture thread and the synchronized
 * methods share the volatile capturing flag and framesCaptured counter.
 */
package co.garlador.garlador;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Keeps recordings under files/garlador/recordings/<id>: JPEG frames "<n>.jpg" and the
 * recording's JSON, and records the active one from the screen capture.
 */
class RecordingManager {

    private static final String JSON_FILE = "recording.json";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private final Context context;
    /**
     * The base config that each call's config is merged over.
     */
    private final RecordingConfig defaults = new RecordingConfig();
    private ScreenCapture screenCapture;
    private PreviewSettings active;
    private PreviewSettings last;
    private Thread captureThread;
    private volatile boolean capturing;
    /**
     * Written only by the capture thread; stop reads it after the join.
     */
    private volatile int framesCaptured;
    private long startedMs;

    RecordingManager(Context context) {
        this.context = context;
    }

    @NonNull
    File getRecordingDir(String recordingId) {
        return new File(context.getFilesDir(), "garlador/recordings/" + recordingId);
    }

    synchronized void setScreenCapture(ScreenCapture screenCapture) {
        this.screenCapture = screenCapture;
    }

    /**
     * The recording stored under the config's id, or a new empty one made from the defaults
     * merged with the config.
     */
    @NonNull
    synchronized PreviewSettings prepare(@NonNull RecordingConfig config) {
        ImmutableRecordingConfig merged = defaults.merge(config);
        // The recording being captured is returned as it is, not reread from disk.
        if (active != null && active.getRecordingId().equals(merged.getRecordingId())) {
            return active;
        }
        File dir = getRecordingDir(merged.getRecordingId());
        File json = new File(dir, JSON_FILE);
        if (json.exists()) {
            try {
                PreviewSettings stored = AppComponents.getInstance().getJsonSerializer().deserialize(read(json), PreviewSettings.class);
                return attach(stored, dir);
            } catch (IOException | RuntimeException e) {
                Logger.logWarning("Failed to read recording %s: %s", merged.getRecordingId(), e);
            }
        }
        PreviewSettings settings = merged.createRecording(context);
        return attach(settings, dir);
    }

    private static PreviewSettings attach(PreviewSettings settings, File dir) {
        settings.setPath(dir.getAbsolutePath());
        // Must follow setPath, since attachRecording reads the path from the settings to find the
        // frames.
        settings.getOverflowStrategy().attachRecording(settings);
        return settings;
    }

    /**
     * Starts recording the config merged over the defaults; a recording with the same id is
     * released first.
     */
    synchronized void start(@NonNull RecordingConfig config) {
        if (screenCapture == null) {
            Logger.logWarning("No screen capture set up, call setupOpenGL first");
            return;
        }
        if (active != null) {
            // Stopping first ends the previous capture thread and writes its JSON before a folder
            // is cleared.
            stop();
        }
        ImmutableRecordingConfig merged = defaults.merge(config);
        File dir = getRecordingDir(merged.getRecordingId());
        // Deletes old frames and JSON stored under this id; listFiles returns null when the folder
        // doesn't exist yet.
        File[] old = dir.listFiles();
        if (old != null) {
            for (File file : old) {
                file.delete();
            }
        }
        dir.mkdirs();
        final PreviewSettings settings = attach(merged.createRecording(context), dir);
        final ScreenCapture capture = screenCapture;
        // Integer milliseconds between frames: 30 fps gives 33.
        final long periodMs = 1000L / settings.getTargetFrameRate();
        final String path = dir.getAbsolutePath();
        capture.resetBuffers();
        active = settings;
        framesCaptured = 0;
        capturing = true;
        startedMs = Clock.now();
        captureThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // next moves forward by a fixed period from the start, so a slow frame shortens
                // the following sleep instead of shifting the schedule. When the thread is behind,
                // it skips the sleep.
                long next = Clock.now();
                while (capturing) {
                    capture.preCapture();
                    int n = framesCaptured;
                    // The capture's timings go into this scope, and so to the listener.
                    Logger.startTimer("capture-frame");
                    try {
                        if (capture.captureFrame(null, settings.getCropRect(), path + "/" + n + ".jpg", n)) {
                            // The counter moves only on a successful capture, so after a failed
                            // frame the next attempt reuses the same file name.
                            framesCaptured = n + 1;
                        }
                    } finally {
                        Logger.stopTimer();
                    }
                    next += periodMs;
                    long sleep = next - Clock.now();
                    if (sleep > 0) {
                        try {
                            Thread.sleep(sleep);
                        } catch (InterruptedException e) {
                            // An interrupt during the sleep ends the thread; stop's join still
                            // returns normally.
                            return;
                        }
                    }
                }
            }
        }, "GarladorCapture-" + merged.getRecordingId());
        captureThread.start();
    }

    /**
     * Stops the active recording: keeps the frames its strategy chooses, sets the frame rate
     * reached, the size and the finish date, and stores its JSON.
     */
    @Nullable
    synchronized PreviewSettings stop() {
        PreviewSettings settings = active;
        if (settings == null) {
            Logger.logWarning("No recording in progress");
            return null;
        }
        capturing = false;
        try {
            // Waits for any frame in progress, so no frame is written after the count is read.
            captureThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // The minimum of 1 ms avoids dividing by zero; 45 frames in 3000 ms gives 15 fps.
        long elapsedMs = Math.max(1, Clock.now() - startedMs);
        settings.setFrameRate((int) Math.round(framesCaptured * 1000.0 / elapsedMs));
        settings.setSize(screenCapture.getNativeWidth(), screenCapture.getNativeHeight());
        settings.setDateFinished(FileUtils.now());
        // The result is dropped; the call runs the strategy's getFiles, which for the latest
        // strategy deletes the frames it doesn't keep.
        settings.getFrameFiles(0L);
        try {
            FileUtils.copy(new ByteArrayInputStream(AppComponents.getInstance().getJsonSerializer().serialize(settings).getBytes(UTF8)),
                    new File(settings.getPath(), JSON_FILE));
        } catch (IOException e) {
            Logger.logWarning("Failed to store recording %s: %s", settings.getRecordingId(), e);
        }
        // Kept so getRecordingScore can still answer after the recording stops.
        last = settings;
        active = null;
        return settings;
    }

    synchronized void registerScoreChange(int score) {
        if (active == null) {
            Logger.logWarning("registerScoreChange called with no recording in progress");
            return;
        }
        active.getOverflowStrategy().registerScoreChange(score);
    }

    /**
     * The score of the active recording, else of the last one.
     */
    synchronized int getRecordingScore() {
        PreviewSettings settings = active != null ? active : last;
        if (settings == null) {
            Logger.logWarning("getRecordingScore called with no recording");
            return 0;
        }
        return settings.getOverflowStrategy().getRecordingScore();
    }

    private static String read(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            // The array is sized from the file length. The loop stops at end of stream, and off
            // limits the string to the bytes actually read.
            byte[] bytes = new byte[(int) file.length()];
            int off = 0;
            int n;
            while (off < bytes.length && (n = in.read(bytes, off, bytes.length - off)) > 0) {
                off += n;
            }
            return new String(bytes, 0, off, UTF8);
        } finally {
            in.close();
        }
    }
}
