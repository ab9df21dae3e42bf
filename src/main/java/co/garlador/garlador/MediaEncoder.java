/*
 * Turns a recording's kept frames into one media file of a fixed kind: a GIF, a PNG of the last
 * frame, or an H.264 MP4. encode works on a thread of its own and may first wait at a barrier
 * shared with other encoders. It writes the file into the recording's folder and copies it into
 * the cache. It then passes the copy to the store's mediaReady and calls saveMedia with a path in
 * the media folder. Failures are logged and swallowed, and the timer opened at the start is closed
 * in every case.
 */
package co.garlador.garlador;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.ImageOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;

/**
 * Writes a recording's media file of one kind off the calling thread, then hands a copy to the
 * share store's media listeners and asks the store to upload it.
 */
class MediaEncoder {

    private final MediaType type;

    private MediaEncoder(MediaType type) {
        this.type = type;
    }

    @NonNull
    static List<MediaEncoder> availableEncoders(Context context) {
        // GIF is always offered; MP4 only when the device has an H.264 encoder.
        List<MediaEncoder> encoders = new ArrayList<>();
        encoders.add(new MediaEncoder(MediaType.GIF));
        if (MediaType.MP4.isSupported(context)) {
            encoders.add(new MediaEncoder(MediaType.MP4));
        }
        return encoders;
    }

    /**
     * A PNG of the last frame.
     */
    @NonNull
    static MediaEncoder fallback() {
        return new MediaEncoder(MediaType.PNG);
    }

    void encode(final Context context, final PreviewSettings preview, ImmutableShareConfig config,
                final Share share, final ShareStore store, @Nullable final CyclicBarrier barrier) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // substring(1) drops the dot, so GIF gives "encode-gif". The timer opens before
                // the barrier, so any waiting time counts in it.
                Logger.startTimer("encode-" + type.extension.substring(1));
                try {
                    // Each encoder waits here until all the barrier's parties have arrived.
                    if (barrier != null) {
                        barrier.await();
                    }
                    File file = type.getFile(context, preview.getRecordingId(), preview.getPath());
                    write(context, preview, file);
                    Logger.setMetric("bytes", file.length());
                    // The copy is named by share id, for example "<id>.gif". mkdirs just returns
                    // false when the folder already exists.
                    File dir = new File(context.getCacheDir(), "garlador");
                    dir.mkdirs();
                    File copy = new File(dir, share.getShareId() + type.extension);
                    FileUtils.copy(new FileInputStream(file), copy);
                    store.mediaReady(copy, share);
                    store.saveMedia(context, type, new File(FileUtils.getMediaDir(context), share.getShareId() + type.extension), share);
                } catch (Exception e) {
                    Logger.logWarning("Failed to encode %s: %s", type, e);
                } finally {
                    Logger.stopTimer();
                }
            }
        }, "GarladorEncoder-" + type).start();
    }

    private void write(Context context, PreviewSettings preview, File file) throws IOException {
        List<File> frames = preview.getFrameFiles(0L);
        if (frames.isEmpty()) {
            throw new IOException("No frames");
        }
        FrameOverlay overlay = preview.getLastFrameOverlay();
        if (overlay != null) {
            synchronized (FrameOverlay.class) {
                // The overlaid file replaces the last frame, under the same FrameOverlay.class
                // lock the preview loader takes.
                frames.set(frames.size() - 1, overlay.applyToFile(context, frames.get(frames.size() - 1)));
            }
        }
        // Integer division, so 15 fps gives 66 ms per frame. A rate of zero throws
        // ArithmeticException, which run logs.
        int frameMs = 1000 / preview.getTargetPlaybackFrameRate();
        if (type == MediaType.PNG) {
            writePng(BitmapFactory.decodeFile(frames.get(frames.size() - 1).getPath()), file);
        } else if (type == MediaType.GIF) {
            writeGif(frames, frameMs, preview.getLastFrameDelayMs(), file);
        } else {
            writeMp4(frames, frameMs, preview.getLastFrameDelayMs(), file);
        }
    }

    private static void writePng(Bitmap bitmap, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }

    private static void writeGif(List<File> frames, int frameMs, int lastFrameMs, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            GifEncoder encoder = null;
            for (int i = 0; i < frames.size(); i++) {
                Bitmap bitmap = BitmapFactory.decodeFile(frames.get(i).getPath());
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();
                if (encoder == null) {
                    encoder = new GifEncoder(out, w, h, 0);
                }
                int[] pixels = new int[w * h];
                bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
                // Recycled as soon as its pixels are copied, so only one decoded frame is held at
                // a time.
                bitmap.recycle();
                encoder.addImage(pixels, w, new ImageOptions()
                        .setDelay(i == frames.size() - 1 ? lastFrameMs : frameMs, TimeUnit.MILLISECONDS));
            }
            encoder.finishEncoding();
        } finally {
            out.close();
        }
    }

    /**
     * H.264 through MediaCodec into an MP4 MediaMuxer; the last frame lasts lastFrameMs.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void writeMp4(List<File> frames, int frameMs, int lastFrameMs, File file) throws IOException {
        Bitmap first = BitmapFactory.decodeFile(frames.get(0).getPath());
        // Rounded down to even because 4:2:0 chroma covers 2x2 blocks, so 721 becomes 720.
        int w = first.getWidth() & ~1;
        int h = first.getHeight() & ~1;
        MediaFormat format = MediaFormat.createVideoFormat(MediaType.AVC, w, h);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        // The bit rate scales with area: 720 by 1280 gives 3,686,400 bits per second.
        format.setInteger(MediaFormat.KEY_BIT_RATE, w * h * 4);
        // Turns frameMs back into frames per second: 66 ms gives 15. The max keeps the rate at 1
        // when frameMs is over 1000.
        format.setInteger(MediaFormat.KEY_FRAME_RATE, Math.max(1, 1000 / frameMs));
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        MediaCodec codec = MediaCodec.createEncoderByType(MediaType.AVC);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        MediaMuxer muxer = new MediaMuxer(file.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int track = -1;
        int next = 0;
        boolean done = false;
        try {
            while (!done) {
                // Feeds frames.size() + 1 inputs: one per frame, then an empty end-of-stream
                // buffer.
                if (next <= frames.size()) {
                    // The timeout is in microseconds, so this waits up to 10 ms. If no buffer is
                    // free, the loop drains output and tries again.
                    int in = codec.dequeueInputBuffer(10000);
                    if (in >= 0) {
                        long ptsUs = next * frameMs * 1000L;
                        if (next == frames.size()) {
                            // The end-of-stream time is the last frame's time plus lastFrameMs.
                            // With 3 frames at 66 ms and a last delay of 2000 ms, that is 132,000
                            // + 2,000,000 = 2,132,000 µs.
                            codec.queueInputBuffer(in, 0, 0, ptsUs - frameMs * 1000L + lastFrameMs * 1000L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        } else {
                            fillYuv(codec.getInputImage(in), BitmapFactory.decodeFile(frames.get(next).getPath()), w, h);
                            // A 4:2:0 frame is w*h luma bytes plus two quarter-size chroma planes:
                            // 1,382,400 bytes for 720 by 1280.
                            codec.queueInputBuffer(in, 0, w * h * 3 / 2, ptsUs, 0);
                        }
                        next++;
                    }
                }
                int out = codec.dequeueOutputBuffer(info, 10000);
                // The muxer takes samples only after its track is added and it is started, and the
                // track needs the codec's actual output format.
                if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    track = muxer.addTrack(codec.getOutputFormat());
                    muxer.start();
                } else if (out >= 0) {
                    // Codec-config buffers are skipped because the muxer gets that data from the
                    // output format.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                        muxer.writeSampleData(track, codec.getOutputBuffer(out), info);
                    }
                    done = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    codec.releaseOutputBuffer(out, false);
                }
            }
        } finally {
            codec.stop();
            codec.release();
            // MediaMuxer.stop throws if start never ran, so it is called only once a track was
            // added.
            if (track >= 0) {
                muxer.stop();
            }
            muxer.release();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void fillYuv(Image image, Bitmap bitmap, int w, int h) {
        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        Image.Plane[] planes = image.getPlanes();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = argb[y * w + x];
                int r = (c >> 16) & 0xff;
                int g = (c >> 8) & 0xff;
                int b = c & 0xff;
                // BT.601 limited-range integer conversion; white (255, 255, 255) gives luma 235.
                put(planes[0], x, y, ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // Chroma comes from the top-left pixel of each 2x2 block, not an average of the
                // block.
                if ((x & 1) == 0 && (y & 1) == 0) {
                    put(planes[1], x / 2, y / 2, ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    put(planes[2], x / 2, y / 2, ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void put(Image.Plane plane, int x, int y, int value) {
        ByteBuffer buffer = plane.getBuffer();
        // Uses an absolute index built from the row and pixel strides. This covers the planar and
        // interleaved layouts the flexible YUV format allows, and the buffer position is left
        // unchanged.
        buffer.put(y * plane.getRowStride() + x * plane.getPixelStride(), (byte) value);
    }
}
