package co.garlador.garlador;

import android.graphics.Rect;

import androidx.annotation.DrawableRes;
import androidx.annotation.FloatRange;
import androidx.annotation.IntRange;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;

/**
 * Options for recorders
 */
public final class RecordingConfig extends ImmutableRecordingConfig {
    /**
     * Null means the playback rate was never set explicitly and still follows the frame rate.
     */
    private volatile Boolean playbackFrameRateSet;

    // Derives the playback frame rate from the frame rate unless it was set explicitly
    private void recomputeDerivedRate() {
        // Once playbackFrameRate has been called, later frame rate changes leave the playback rate
        // alone.
        if (playbackFrameRateSet != null) {
            return;
        }
        // Playback runs 20% faster than capture, so a frame rate of 10 gives a playback rate of
        // 12.
        this.playbackFrameRate = Math.round(frameRate * 1.2F);
    }

    @NonNull
    ImmutableRecordingConfig merge(@Nullable RecordingConfig shallow) {
        ImmutableRecordingConfig other = new ImmutableRecordingConfig();
        // Values set on the shallow config win; unset values fall back to this config.
        Reference<OverflowStrategy> overflowStrategy = shallow == null || shallow.overflowStrategy == null ? this.overflowStrategy : shallow.overflowStrategy;
        Integer maxFrames = shallow == null || shallow.maxFrames == null ? this.maxFrames : shallow.maxFrames;
        // A single-frame recording cannot be a timelapse, so the strategy is replaced with LATEST
        // when that pair is combined.
        if (maxFrames != null && maxFrames == 1 && overflowStrategy != null) {
            // Reads the soft reference, which yields null if it has been cleared.
            if (OverflowStrategy.TIMELAPSE.equals(overflowStrategy.get())) {
                Logger.log("maxFrames=1 and strategy=timelapse are incompatible, using latest instead");
                overflowStrategy = new SoftReference<>(OverflowStrategy.LATEST);
            }
        }
        // With no shallow config the merged result is a field copy of this config.
        if (shallow == null) {
            other.cropRect = cropRect;
            other.frameRate = frameRate;
            other.playbackFrameRate = playbackFrameRate;
            other.lastFrameDelay = lastFrameDelay;
            other.lastFrameOverlay = lastFrameOverlay;
            other.lastFrameOverlayAsset = lastFrameOverlayAsset;
            other.maxFrames = maxFrames;
            other.overflowStrategy = overflowStrategy;
            other.peakLocation = peakLocation;
            other.recordingId = recordingId;
        } else {
            other.cropRect = shallow.cropRect == null ? cropRect : shallow.cropRect;
            other.frameRate = shallow.frameRate == null ? frameRate : shallow.frameRate;
            other.playbackFrameRate = shallow.playbackFrameRate == null ? playbackFrameRate : shallow.playbackFrameRate;
            other.lastFrameDelay = shallow.lastFrameDelay == null ? lastFrameDelay : shallow.lastFrameDelay;
            other.lastFrameOverlay = shallow.lastFrameOverlay == null ? lastFrameOverlay : shallow.lastFrameOverlay;
            other.lastFrameOverlayAsset = shallow.lastFrameOverlayAsset == null ? lastFrameOverlayAsset : shallow.lastFrameOverlayAsset;
            // maxFrames and overflowStrategy were already resolved above, including the timelapse
            // adjustment, so both branches use those.
            other.maxFrames = maxFrames;
            other.overflowStrategy = overflowStrategy;
            other.peakLocation = shallow.peakLocation == null ? peakLocation : shallow.peakLocation;
            other.recordingId = shallow.recordingId == null ? recordingId : shallow.recordingId;
        }
        return other;
    }

    RecordingConfig setCropRect(@Nullable Rect cropRect) {
        this.cropRect = cropRect;
        return this;
    }

    RecordingConfig setBaseOverflowStrategy(BaseOverflowStrategy baseOverflowStrategy) {
        this.activeOverflowStrategy = baseOverflowStrategy;
        return this;
    }

    RecordingConfig setFrameOverlay(FrameOverlay frameOverlay) {
        this.frameOverlay = frameOverlay;
        return this;
    }

    /**
     * @param frameRate the frame rate, at least 1
     * @return the same recording configuration
     */
    @Keep
    public RecordingConfig frameRate(int frameRate) {
        // Values below 1 are raised to 1, which also keeps the derived playback rate positive.
        if (frameRate < 1) {
            Logger.log("Attempted to set frame rate less than 1, setting to 1");
            frameRate = 1;
        }
        this.frameRate = frameRate;
        // Keeps the derived playback rate in step unless it was set explicitly.
        recomputeDerivedRate();
        return this;
    }

    /**
     * An identifier for the recording.
     *
     * @param id any string, null is stored as an empty string
     * @return the same recording configuration
     */
    @Keep
    public RecordingConfig id(@Nullable String id) {
        // Null is stored as an empty string so the id field is never null after this call.
        this.recordingId = id == null ? "" : id;
        return this;
    }

    /**
     * The delay before the last frame on a repeated loop of images, used in preview generation.
     *
     * @param lastFrameDelay the delay to show the last frame in a preview for, in milliseconds
     * @return the same recording configuration
     */
    @Keep
    public RecordingConfig lastFrameDelay(@IntRange(from = 0) int lastFrameDelay) {
        // Negative delays are clamped to 0.
        if (lastFrameDelay < 0) {
            Logger.log("Attempted to set last frame delay less than 0, setting to 0");
            lastFrameDelay = 0;
        }
        this.lastFrameDelay = lastFrameDelay;
        return this;
    }

    /**
     * Sets an overlay for the last frame of the animation.
     *
     * @param lastFrameDrawable The drawable resource to place on the last frame
     * @return the same recording configuration
     */
    @Keep
    public RecordingConfig lastFrameOverlay(@DrawableRes int lastFrameDrawable) {
        this.lastFrameOverlay = lastFrameDrawable;
        return this;
    }

    /**
     * Sets an overlay asset for the last frame of the animation.
     *
     * @param lastFrameAsset The asset to place on the last frame
     * @return the same recording configuration
     */
    @Keep
    public RecordingConfig lastFrameOverlayAsset(String lastFrameAsset) {
        this.lastFrameOverlayAsset = lastFrameAsset;
        return this;
    }

    /**
     * @param maxFrames the maximum number of frames in a single video
     * @return the same recording configuration
     */
    @Keep
    public RecordingConfig maxFrames(@IntRange(from = 1) int maxFrames) {
        // Values below 1 are clamped to 1.
        if (maxFrames < 1) {
            Logger.log("Attempted to set max frames to less than 1, setting to 1");
            maxFrames = 1;
        }
        this.maxFrames = maxFrames;
        return this;
    }
    /**
     * @param strategy the overflow strategy to use
     * @see OverflowStrategy
     * @return the same recording configuration
     */
    @Keep
    public RecordingConfig overflowStrategy(OverflowStrategy strategy) {
        // The strategy is held through a soft reference, which merge reads back with get.
        this.overflowStrategy = new SoftReference<>(strategy);
        return this;
    }

    /**
     * For special overflow strategies, defines where the temporal "peak" is in the recording.
     *
     * @param peakLocation the location of the peak in the recording, between 0 and 1
     * @return the same recording configuration
     */
    @Keep
    public RecordingConfig peakLocation(@FloatRange(from = 0.0, to = 1.0) double peakLocation) {
        // Values outside 0 to 1 are clamped to the nearest bound.
        if (peakLocation < 0) {
            Logger.log("Attempted to set peak location to less than 0, setting to 0");
            peakLocation = 0;
        } else if (peakLocation > 1) {
            Logger.log("Attempted to set peak location to more than 1, setting to 1");
            peakLocation = 1;
        }
        this.peakLocation = peakLocation;
        return this;
    }

    /**
     *
     * @param playbackSpeed The frame rate used when playing back the recording.
     * @return the same recording configuration
     */
    @Keep
    public RecordingConfig playbackFrameRate(@IntRange(from = 1) int playbackSpeed) {
        // Marked as set before clamping, so even an invalid value stops the rate from following
        // the frame rate.
        this.playbackFrameRateSet = true;
        if (playbackSpeed < 1) {
            Logger.log("Attempted to set playback frame rate less than 1, setting to 1");
            playbackSpeed = 1;
        }
        this.playbackFrameRate = playbackSpeed;
        return this;
    }
}
