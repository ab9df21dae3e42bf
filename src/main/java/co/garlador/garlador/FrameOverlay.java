/*
 * Draws an image over the last frame of a recording. applyToFile decodes the frame file through
 * the app FrameCodec, addLastFrameOverlay copies it into a mutable bitmap and opens the subclass's
 * stream, and drawOverlay decodes the overlay, stretches it to the frame size and paints it at the
 * origin. The result is encoded into a file named "-1" beside the input; on failures the caller
 * gets back the original file or bitmap.
 */
package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Image overlay drawn onto the last frame of a recording.
 */
abstract class FrameOverlay implements JsonWritable {

	/**
	 * Identity transform, so the scaled overlay lands at (0,0) with no offset or rotation.
	 */
	private static final transient Matrix identityMatrix = new Matrix();

	abstract InputStream openStream(Context context) throws IOException;

	private void drawOverlay(Bitmap frame, InputStream inputStream) {
		Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, null);

		// decodeStream returns null for data it cannot decode; the frame is then left unchanged.
		if (bitmap == null) {
			Logger.logWarning("Last frame overlay could not be decoded, skipping");
			Logger.setAttribute("lastFrameOverlayError", "decode-unsuccessful");
			return;
		}

		Logger.setMetric("frameHeight", frame.getHeight());
		Logger.setMetric("frameWidth", frame.getWidth());
		Logger.setMetric("lastFrameOverlayHeight", bitmap.getHeight());
		Logger.setMetric("lastFrameOverlayWidth", bitmap.getWidth());

		// Scale bitmap to fit the last frame if required
		Bitmap scaledBitmap = Bitmap.createScaledBitmap(
			bitmap,
			frame.getWidth(),
			frame.getHeight(),
			false
		);

		// The Canvas draws into frame itself, which is why the caller must pass a mutable bitmap.
		Canvas canvas = new Canvas(frame);
		canvas.drawBitmap(scaledBitmap, identityMatrix, null);
	}

	@NonNull
	Bitmap addLastFrameOverlay(@NonNull Context context, @NonNull Bitmap bitmap) {
		Logger.startTimer("add-last-frame-overlay");
		try {
			// The mutable ARGB_8888 copy receives the overlay; the input bitmap is not drawn on.
			Bitmap bmp = bitmap.copy(Bitmap.Config.ARGB_8888, true);
			// try-with-resources closes the stream even when drawing throws.
			try (InputStream inp = openStream(context)) {
				drawOverlay(bmp, inp);
			}
			return bmp;
		} catch (IOException ioe) {
			Logger.logWarning("Failed to add last frame overlay: %s", Logger.formatThrowable(ioe));
			Logger.reportFailure(ioe);
		} catch (RuntimeException e) {
			Logger.logException(e);
		} finally {
			Logger.stopTimer();
		}

		// Reached only after an exception, so the untouched input bitmap is returned and the copy
		// is dropped.
		return bitmap;
	}

	@NonNull
	File applyToFile(Context context, File inputFile) {
		File outputFile = new File(inputFile.getParentFile(), "-1");
		FrameCodec frameCodec = AppComponents.getInstance().getFrameCodec();

		Bitmap frame = frameCodec.decode(inputFile.getAbsolutePath(), null, new Frame(0, 0));

		if (frame == null) {
			Logger.logWarning("Failed to read last frame, unable to apply last frame overlay.");
			return inputFile;
		}

		Bitmap out = addLastFrameOverlay(context, frame);
		boolean success = frameCodec.encode(out, outputFile);

		// When the overlay failed, out is the decoded frame itself, so it is recycled either way.
		out.recycle();

		// A failed encode leaves the caller with the unmodified input file.
		return success ? outputFile : inputFile;
	}

	static FrameOverlay fromDrawable(int drawable) {
		return new DrawableFrameOverlay(drawable);
	}

	static FrameOverlay fromAsset(String filename) {
		return new AssetFrameOverlay(filename);
	}

	@Override
	public String toString() {
		if (this instanceof AssetFrameOverlay) {
			return "lastFrameOverlayAsset=" + ((AssetFrameOverlay)this).asset;
		} else if (this instanceof DrawableFrameOverlay) {
			return "lastFrameOverlayDrawable=" + ((DrawableFrameOverlay)this).resourceId;
		} else {
			return "lastFrameOverlay=unknown";
		}
	}
}
