package co.garlador.garlador;

import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A recording: its merged config, where its frames are, and what was recorded.
 */
class PreviewSettings {

    private final ImmutableRecordingConfig config;
    /**
     * The rate reached, set by RecordingManager.stop; the configured rate is getTargetFrameRate.
     */
    private int frameRate;
    private String mediaId;
    private int width;
    private int height;
    private Date dateFinished;
    private String path;

    PreviewSettings(ImmutableRecordingConfig config) {
        // Defaults to a recording still in progress.
        this(config, true);
    }

    /**
     * inProgress says whether the recording is still in progress; nothing reads it, so it isn't
     * kept.
     */
    PreviewSettings(ImmutableRecordingConfig config, boolean inProgress) {
        this.config = config;
    }

    BaseOverflowStrategy getOverflowStrategy() {
        return config.activeOverflowStrategy;
    }

    @Nullable
    Rect getCropRect() {
        return config.getCropRect();
    }

    @NonNull
    String getRecordingId() {
        return config.getRecordingId();
    }

    int getTargetFrameRate() {
        return config.getFrameRate();
    }

    int getLastFrameDelayMs() {
        return config.getLastFrameDelay();
    }

    int getTargetPlaybackFrameRate() {
        return config.getPlaybackFrameRate();
    }

    int getMaxFrames() {
        return config.getMaxFrames();
    }

    double getPeakLocation() {
        return config.getPeakLocation();
    }

    @Nullable
    FrameOverlay getLastFrameOverlay() {
        return config.resolveLastFrameOverlay();
    }

    /**
     * The frame rate the recording reached.
     */
    int getFrameRate() {
        return frameRate;
    }

    void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    String getMediaId() {
        return mediaId;
    }

    void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    Date getDateFinished() {
        return dateFinished;
    }

    void setDateFinished(Date dateFinished) {
        this.dateFinished = dateFinished;
    }

    /**
     * The recording's folder.
     */
    @Nullable
    String getPath() {
        return path;
    }

    void setPath(@Nullable String path) {
        this.path = path;
    }

    /**
     * The frames the overflow strategy keeps, in capture order, modified at or after the given
     * time.
     */
    @NonNull
    List<File> getFrameFiles(long modifiedSinceMs) {
        BaseOverflowStrategy strategy = getOverflowStrategy();
        List<File> files = new ArrayList<>();
        // Without an active strategy there are no frames.
        if (strategy == null) {
            return files;
        }
        // getFiles can delete frames the strategy doesn't keep, as LatestOverflowStrategy's does,
        // so this call can trim the folder.
        for (File file : strategy.getFiles()) {
            // 0 passes every file, since lastModified is never negative.
            if (file.lastModified() >= modifiedSinceMs) {
                files.add(file);
            }
        }
        return files;
    }

    boolean hasMedia() {
        // Every one of these checks lists the folder again and can delete frames.
        return !getFrameFiles(0L).isEmpty();
    }

    /**
     * A single frame is shared as a still image only.
     */
    boolean isFallbackOnly() {
        // Exactly one frame; with none, neither this nor prefersMp4 holds.
        return getFrameFiles(0L).size() == 1;
    }

    /**
     * An animated recording is shared as video where the device can encode it.
     */
    boolean prefersMp4() {
        return getFrameFiles(0L).size() > 1;
    }
}
