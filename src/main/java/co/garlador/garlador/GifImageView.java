package co.garlador.garlador;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.widget.ImageView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A view that plays back the frames of a preview as an animation.
 */
@RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
@SuppressLint("AppCompatCustomView")
public class GifImageView extends ImageView implements Animatable {

  /**
   * The data for the preview owned by this view.
   */
  private final PreviewData previewData;

  /**
   * Handler for the main (UI) thread, the one we use to render the GIF.
   */
  private final Handler mainHandler;

  /**
   * Handler for fetching and decoding frame data. This should generally be working on a thread
   * separate from the main (UI) thread.
   */
  final Handler loaderHandler;

  /**
   * Indicates whether the GIF is playing or is stopped.
   */
  private final AtomicBoolean running = new AtomicBoolean(false);

  /**
   * System.nanoTime() at which playback was last started.
   */
  final AtomicLong playbackStartTime = new AtomicLong();

  /**
   * The most recently decoded frame, written by {@link #loadFrame()} while holding
   * {@link #frameLock}.
   */
  Drawable loadedDrawable;

  /**
   * The frame shown by {@link #scheduleFrame()}.
   */
  Drawable readyDrawable;

  /**
   * Lock for accesses to the decoded frame data.
   */
  final Object frameLock = new Object();

  /**
   * Frame passed to the codec when decoding frames.
   */
  final Frame frameInfo;

  /**
   * Decoding options and the two bitmaps reused for decoding alternate frames. The options are
   * set up at construction time and afterwards only used when loading frames.
   */
  private final BitmapFactory.Options decodeOptions;
  private Bitmap firstReuseBitmap;
  private Bitmap secondReuseBitmap;
  /**
   * Frames alternate between the two reuse bitmaps so the one being decoded into is never the one
   * currently displayed.
   */
  private boolean useFirstReuseBitmap = true; // which reuse bitmap the current decode belongs to
  private boolean wasRunning = false; // whether the GIF was running when window focus was lost

  /**
   * A Runnable that loads the next frame of the preview on the loader handler.
   */
  private final Runnable frameLoop = new FrameLoopTask(this);

  /**
   * A Runnable that displays the loaded frames on the main thread.
   */
  private final Runnable frameDisplay = new FrameDisplayTask(this);

  /**
   * Creates the view for the given preview data.
   *
   * @param context the context to use.
   * @param previewData the preview data to use.
   */
  private GifImageView(Context context, PreviewData previewData) {
    super(context);

    this.previewData = previewData;
    mainHandler = new Handler(context.getMainLooper());
    loaderHandler = FileUtils.createLooperHandler("GifImageViewFrameLoader");

    frameInfo = new Frame(0, 0);

    decodeOptions = new BitmapFactory.Options();
    decodeOptions.inSampleSize = 1;
    decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
  }

  /**
   * Creates a GifImageView and posts a task to the loader handler that sets up its internal
   * state.
   *
   * @param context the context to use.
   * @param previewData the preview data to use.
   */
  static GifImageView create(Context context, @NonNull PreviewData previewData) {
    GifImageView gifImageView = new GifImageView(context, previewData);
    gifImageView.postToLoader(new GifLoadTask(gifImageView));
    return gifImageView;
  }

  /**
   * Shows {@link #readyDrawable}, then schedules the next display step after the current frame's
   * delay and the loading of the next frame.
   */
  final void scheduleFrame() {
    // Once stopped, no further display or load steps are posted, which ends the loop.
    if (!running.get()) {
      return;
    }

    Drawable readyDrawable = this.readyDrawable;
    if (readyDrawable != null) {
      setImageDrawable(readyDrawable);
    }

    // The next display step waits for the current frame's delay while the loader decodes the
    // following frame in parallel.
    mainHandler.postDelayed(frameDisplay, previewData.getCurrentFrame().delayMs);
    postToLoader(frameLoop);
  }

  /**
   * Loads the next frame's data from the disk and stores it in {@link #loadedDrawable}.
   * If there is no next frame, we stop looping.
   */
  final void loadFrame() {
    Logger.startSpan("preview-load-frame");
    try {
      PreviewFrame nextFrame = previewData.getNextFrame();

      // When there is no next frame, playback stops; the next scheduleFrame call returns early.
      if (nextFrame == null) {
        running.set(false);
        Logger.setFlag("noFrame", true);
        return;
      }

      Bitmap bitmap = AppComponents.getInstance().getFrameCodec().decode(nextFrame.path, decodeOptions, frameInfo);

      // The codec may set inBitmap during decoding; the first bitmap seen on each side of the
      // alternation is kept for later reuse.
      if (useFirstReuseBitmap && (firstReuseBitmap == null) && decodeOptions.inBitmap != null) {
        firstReuseBitmap = decodeOptions.inBitmap;
      } else if (!useFirstReuseBitmap && (secondReuseBitmap == null) && decodeOptions.inBitmap != null) {
        secondReuseBitmap = decodeOptions.inBitmap;
      }
      useFirstReuseBitmap = !useFirstReuseBitmap;
      decodeOptions.inBitmap = useFirstReuseBitmap ? firstReuseBitmap : secondReuseBitmap;

      if (bitmap != null) {
        Logger.setMetric("width", bitmap.getWidth());
        Logger.setMetric("height", bitmap.getHeight());
        Logger.setMetric("duration", nextFrame.delayMs);
        BitmapDrawable d = new BitmapDrawable(getContext().getResources(), bitmap);
        // Only the drawable handoff is locked; decoding happens outside the lock so the UI thread
        // is not blocked by it.
        synchronized (frameLock) {
          loadedDrawable = d;
        }
      } else {
        Logger.setAttribute("error", "decode-frame");
        Logger.logWarning("Unable to decode frame, skipping");
      }
    } catch (RuntimeException e) {
      Logger.logException(e);
    } finally {
      Logger.stopTimer();
    }
  }

  /**
   * Loads the first frame, waits for it to be displayed and then loads the next one.
   */
  final void loadFirstFrameAndWait() {
    loadFrame();

    CountDownLatch loadedLatch = new CountDownLatch(1);

    mainHandler.post(new FirstFrameTask(this, loadedLatch));
    // Waits up to two seconds for the first frame to be shown before decoding the second, so the
    // first decode is not overwritten before display; with a single frame there is nothing further
    // to load.
    if (getNumberOfFrames() > 1) try {
      loadedLatch.await(2, TimeUnit.SECONDS);
      loadFrame();
    } catch (InterruptedException e) {
      Logger.logWarning("Interrupted while waiting for first frame to be displayed");
      // Restores the interrupt flag so the loader thread's owner can still see it.
      Thread.currentThread().interrupt();
    }
  }

  void postToLoader(Runnable runnable) {
    loaderHandler.post(runnable);
  }

  /**
   * Stops the preview and schedules a DestroyTask for the loader handler
   */
  @Keep
  public void destroy() {
    Logger.startTimer("preview-destroy");
    try {
      stop();
      // Teardown runs on the loader thread after any loads already queued there.
      loaderHandler.post(new DestroyTask(this));
    } catch (RuntimeException e) {
      Logger.logException(e);
    } finally {
      Logger.stopTimer();
    }
  }

  /**
   * Returns the number of frames in the current preview.
   *
   * @return number of frames in this preview (readonly).
   */
  @Keep
  public int getNumberOfFrames() {
    return previewData.getNumberOfFrames();
  }

  @Override
  @Keep
  public boolean isRunning() {
    return running.get();
  }

  @Override
  public void onWindowFocusChanged(boolean hasWindowFocus) {
    super.onWindowFocusChanged(hasWindowFocus);

    // Losing focus pauses playback, and regaining focus resumes it only if it was playing before.
    if (hasWindowFocus) {
      if (wasRunning) {
        start();
      }
    } else {
      // Store if the GIF was running or not
      wasRunning = running.get();
      stop();
    }
  }

  /**
   * Setting whether the animation should start over at the first frame when it's done.
   *
   * @param setting whether the animation should restart when done (true) or not (false).
   */
  @Keep
  public void setRepeat(boolean setting) {
    previewData.setRepeat(setting);
  }

  @Override
  @Keep
  public void start() {
    Logger.startTimer("preview-start");
    try {
      // With zero frames, running stays false and nothing is scheduled.
      if (getNumberOfFrames() != 0) {
        playbackStartTime.set(System.nanoTime());
        running.set(true);
        // A display step still queued from before a stop is dropped, so only one loop runs.
        mainHandler.removeCallbacks(frameDisplay);
        mainHandler.post(frameDisplay);
      } else {
        Logger.logWarning("No frames to show");
      }
    } catch (RuntimeException e) {
      Logger.logException(e);
    } finally {
      Logger.stopTimer();
    }
  }

  @Override
  @Keep
  public void stop() {
    Logger.startTimer("preview-stop");
    try {
      if (running.get()) {
        running.set(false);
      }
    } catch (RuntimeException e) {
      Logger.logException(e);
    } finally {
      Logger.stopTimer();
    }
  }

}
