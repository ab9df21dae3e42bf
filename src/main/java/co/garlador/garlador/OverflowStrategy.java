package co.garlador.garlador;

import androidx.annotation.Keep;

/**
 * Which frames a recording keeps once it has more than maxFrames.
 */
@Keep
public enum OverflowStrategy {
    /**
     * LatestOverflowStrategy reports LATEST.toString() as its name, so renaming a constant changes
     * that name.
     */
    LATEST,
    HIGHLIGHT,
    TIMELAPSE
}
