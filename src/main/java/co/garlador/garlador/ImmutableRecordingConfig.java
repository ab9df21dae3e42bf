/*
 * Holds recording settings as nullable fields whose getters supply defaults: 10 fps capture, 12
 * fps playback, 50 frames, 1000 ms last-frame delay, peak 0.70, LATEST strategy and an empty id.
 * createRecording builds the overflow strategy from the resolved strategy and stores it before
 * wrapping this config in PreviewSettings. resolveLastFrameOverlay picks an overlay from three
 * sources and caches it in frameOverlay, and toString reports the resolved values.
 */
package co.garlador.garlador;

import android.content.Context;
import android.graphics.Rect;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.Reference;
import java.util.Locale;

class ImmutableRecordingConfig {

  private static final OverflowStrategy DEFAULT_OVERFLOW_STRATEGY = OverflowStrategy.LATEST;

  FrameOverlay frameOverlay;
  String recordingId;
  /**
   * Held through a Reference; when absent or cleared, getOverflowStrategy falls back to LATEST.
   */
  Reference<OverflowStrategy> overflowStrategy;
  Integer maxFrames;
  Integer lastFrameDelay;
  Integer frameRate;
  Integer playbackFrameRate;
  Integer lastFrameOverlay;
  Double peakLocation;
  String lastFrameOverlayAsset;

  /**
   * Replaced by a new instance on every createRecording call.
   */
  BaseOverflowStrategy activeOverflowStrategy;

  Rect cropRect;

  @Nullable
  Rect getCropRect() {
    return cropRect;
  }

  PreviewSettings createRecording(Context appContext) {
    // The strategy is assigned before PreviewSettings is built from this config.
    this.activeOverflowStrategy = BaseOverflowStrategy.create(appContext, getOverflowStrategy());
    return new PreviewSettings(this);
  }

  /**
   * Returns the frame overlay to be used. Priority is set by the following rules:
   *
   * a) {@link ImmutableRecordingConfig#frameOverlay} first, then
   * b) {@link ImmutableRecordingConfig#lastFrameOverlay} (if set), then
   * c) {@link ImmutableRecordingConfig#lastFrameOverlayAsset} (if set).
   */
  @Nullable
  FrameOverlay resolveLastFrameOverlay() {
    // Once an overlay is cached, later changes to lastFrameOverlay or lastFrameOverlayAsset have
    // no effect; a null result is not cached, so resolution runs again next time.
    if (this.frameOverlay != null) {
      return this.frameOverlay;
    }

    FrameOverlay overlay = null;
    if (this.lastFrameOverlay != null) {
      overlay = new DrawableFrameOverlay(this.lastFrameOverlay);
    } else if (this.lastFrameOverlayAsset != null) {
      overlay = new AssetFrameOverlay(this.lastFrameOverlayAsset);
    }
    this.frameOverlay = overlay;
    return overlay;
  }

  @Keep
  public int getFrameRate() {
    return frameRate == null ? 10 : frameRate;
  }

  @Keep
  public int getLastFrameDelay() {
    return lastFrameDelay == null ? 1000 : lastFrameDelay;
  }

  @Keep
  public int getLastFrameOverlay() {
    // Has no default: with lastFrameOverlay null, unboxing throws NullPointerException.
    return lastFrameOverlay;
  }

  @Keep
  @Nullable
  public String getLastFrameOverlayAsset() {
    return lastFrameOverlayAsset;
  }

  @Keep
  public int getMaxFrames() {
    return maxFrames == null ? 50 : maxFrames;
  }

  @Keep
  @NonNull
  public OverflowStrategy getOverflowStrategy() {
    return this.overflowStrategy == null || this.overflowStrategy.get() == null ? DEFAULT_OVERFLOW_STRATEGY : this.overflowStrategy.get();
  }

  @Keep
  public double getPeakLocation() {
    return peakLocation == null ? 0.70 : peakLocation;
  }

  @Keep
  public int getPlaybackFrameRate() {
    return playbackFrameRate == null ? 12 : playbackFrameRate;
  }

  @Keep
  @NonNull
  public String getRecordingId() {
    return recordingId == null ? "" : recordingId;
  }

  @Override
  public String toString() {
    // Calling resolveLastFrameOverlay here also fills the frameOverlay cache as a side effect.
    return String.format(Locale.ENGLISH, "RecordingConfig(id=\"%s\", maxFrames=%d, lastFrameDelay=%dms, "
        + "frameRate=%dfps, playbackFrameRate=%dfps, overflowStrategy=\"%s\", %s)",
      getRecordingId(), getMaxFrames(), getLastFrameDelay(), getFrameRate(), getPlaybackFrameRate(), getOverflowStrategy(),
      resolveLastFrameOverlay() == null ? "lastFrameOverlay=null" : resolveLastFrameOverlay().toString());
  }
}
