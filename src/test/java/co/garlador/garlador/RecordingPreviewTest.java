/*
 * Robolectric tests, with native graphics, for recording configuration, stored recording settings,
 * overflow strategies acting on frame files, and preview playback through PreviewData and
 * GifImageView. record() writes solid-colour JPEG frames with the frame codec, plus a
 * recording.json serialized from prepared settings. Preview and view tests therefore run on a
 * finished recording without any capture. Pixel checks go through assertColor, which allows for
 * JPEG error.
 */
package co.garlador.garlador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordingPreviewTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Garlador.init(ctx, "http://127.0.0.1:9");
    }

    private static JsonSerializer json() {
        return AppComponents.getInstance().getJsonSerializer();
    }

    private static PreviewSettings prepare(RecordingConfig config) {
        // mkdirs creates the recording folder so that frames and recording.json can be written
        // into it.
        PreviewSettings s = AppComponents.getInstance().getRecordingManager().prepare(config);
        new File(s.getPath()).mkdirs();
        return s;
    }

    /** Stores a recording of solid-colour frames the way the recording manager keeps them. */
    private static void record(RecordingConfig config, int... colors) throws Exception {
        PreviewSettings s = prepare(config);
        for (int i = 0; i < colors.length; i++) {
            // Frames are named 0.jpg, 1.jpg and so on, in the order of the colours given.
            AppComponents.getInstance().getFrameCodec().encode(solid(colors[i], 160, 120), new File(s.getPath(), i + ".jpg"));
        }
        Files.write(new File(s.getPath(), "recording.json").toPath(), json().serialize(s).getBytes());
    }

    private static Bitmap solid(int color, int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    private PreviewData loaded(String id) throws Exception {
        PreviewData d = Garlador.getPreviewData(ctx, id);
        assertTrue(d.loadLatch.await(20, TimeUnit.SECONDS));
        return d;
    }

    /**
     * Compares blue, green and red (shifts 0, 8 and 16) within 12 each and ignores alpha. For
     * example, Color.RED gives 255 at shift 16 and 0 elsewhere.
     */
    private static void assertColor(int expected, Bitmap b, int x, int y) {
        for (int s = 0; s < 24; s += 8) {
            assertEquals(expected >> s & 255, b.getPixel(x, y) >> s & 255, 12);
        }
    }

    @Test
    public void configuresRecording() {
        RecordingConfig c = new RecordingConfig();
        assertEquals("RecordingConfig(id=\"\", maxFrames=50, lastFrameDelay=1000ms, frameRate=10fps, "
                + "playbackFrameRate=12fps, overflowStrategy=\"LATEST\", lastFrameOverlay=null)", c.toString());
        // Out-of-range values are clamped: frame rate 0 becomes 1, maxFrames 0 becomes 1, delay -5
        // becomes 0 and peakLocation 2 becomes 1.0. The playback rate follows the frame rate of 1.
        c.frameRate(0).maxFrames(0).lastFrameDelay(-5).peakLocation(2);
        assertEquals("1 1 0 1.0 1", c.getFrameRate() + " " + c.getMaxFrames() + " " + c.getLastFrameDelay()
                + " " + c.getPeakLocation() + " " + c.getPlaybackFrameRate());
        // peakLocation -1 clamps to 0. While no playback rate is set, it tracks 1.2 times the
        // frame rate, so 20 gives 24, just as the defaults 10 and 5 give 12 and 6.
        c.peakLocation(-1).frameRate(20);
        assertEquals(0, c.getPeakLocation(), 0);
        assertEquals(24, c.getPlaybackFrameRate());
        // An explicit playback rate of 0 clamps to 1 and no longer follows the frame rate.
        c.playbackFrameRate(0).frameRate(30);
        assertEquals(1, c.getPlaybackFrameRate());

        RecordingConfig timelapse = new RecordingConfig().overflowStrategy(OverflowStrategy.TIMELAPSE).lastFrameDelay(7);
        // Fields set on the argument (id, maxFrames, frameRate) win, and the receiver's
        // lastFrameDelay of 7 survives. The merged strategy reads LATEST, the argument's default,
        // rather than TIMELAPSE.
        ImmutableRecordingConfig m = timelapse.merge(new RecordingConfig().id("a").maxFrames(1).frameRate(5));
        assertEquals("RecordingConfig(id=\"a\", maxFrames=1, lastFrameDelay=7ms, frameRate=5fps, "
                + "playbackFrameRate=6fps, overflowStrategy=\"LATEST\", lastFrameOverlay=null)", m.toString());
        // Merging null keeps the receiver's own strategy.
        assertEquals(OverflowStrategy.TIMELAPSE, timelapse.merge(null).getOverflowStrategy());
        // A null strategy comes back as LATEST from prepare.
        PreviewSettings unset = prepare(new RecordingConfig().id("n").overflowStrategy(null).maxFrames(1));
        assertEquals(OverflowStrategy.LATEST.toString(), unset.getOverflowStrategy().getStrategyName());
    }

    @Test
    public void recordingSurvivesJson() throws Exception {
        // The three configs cover each strategy, both overlay kinds (resource and asset), every
        // numeric setter and a crop rect.
        RecordingConfig[] configs = {
            new RecordingConfig().overflowStrategy(OverflowStrategy.LATEST).lastFrameOverlay(android.R.drawable.star_big_on),
            new RecordingConfig().overflowStrategy(OverflowStrategy.HIGHLIGHT).lastFrameOverlayAsset("/o.png"),
            new RecordingConfig().overflowStrategy(OverflowStrategy.TIMELAPSE).frameRate(20).maxFrames(7)
                .lastFrameDelay(300).peakLocation(0.25).playbackFrameRate(9).setCropRect(new Rect(1, 2, 3, 4))};
        for (int i = 0; i < 3; i++) {
            PreviewSettings s = prepare(configs[i].id("r" + i));
            // Only the HIGHLIGHT settings (i == 1) carry score 42 through JSON; the other two read
            // 0.
            s.getOverflowStrategy().registerScoreChange(42);
            s.setFrameRate(8);
            s.setSize(160, 120);
            s.setDateFinished(new Date(1234567L));
            s.setMediaId(i == 0 ? "m" : null);
            String j = json().serialize(s);
            PreviewSettings back = json().deserialize(j, PreviewSettings.class);
            // Serializing the deserialized object gives the same text, so no field is lost or
            // reshaped in the round trip.
            assertEquals(j, json().serialize(back));
            assertEquals(configs[i].getOverflowStrategy().toString(), back.getOverflowStrategy().getStrategyName());
            assertEquals(String.valueOf(s.getLastFrameOverlay()), String.valueOf(back.getLastFrameOverlay()));
            assertEquals(i == 1 ? 42 : 0, back.getOverflowStrategy().getRecordingScore());
        }
        // The crop rect is written as an object with four named ints.
        assertTrue(json().serialize(prepare(configs[2])).contains("\"cropRect\":{\"left\":1,\"top\":2,\"right\":3,\"bottom\":4}"));
    }

    @Test
    public void strategiesKeepTheirFrames() throws Exception {
        // HIGHLIGHT is RecordingCaptureTest's, through a live recording.
        String[] kept = {"[6, 7, 8, 9]", "[0, 4, 8]"};
        OverflowStrategy[] strategies = {OverflowStrategy.LATEST, OverflowStrategy.TIMELAPSE};
        for (int i = 0; i < 2; i++) {
            PreviewSettings s = prepare(new RecordingConfig().id("s" + i)
                    .overflowStrategy(strategies[i]).maxFrames(4).peakLocation(0.5));
            for (int n = 0; n < 10; n++) {
                // Empty files are enough, since only names and counts are checked.
                new File(s.getPath(), n + ".jpg").createNewFile();
                // Frame 3 gets the top score of 10, but neither strategy here keeps a score.
                s.getOverflowStrategy().registerScoreChange(n == 3 ? 10 : n);
            }
            List<String> names = new ArrayList<>();
            for (File f : s.getFrameFiles(0L)) {
                names.add(f.getName().replace(".jpg", ""));
            }
            assertEquals(kept[i], names.toString());
            // After getFrameFiles, the folder holds only the kept files.
            assertEquals(names.size(), new File(s.getPath()).list().length);
            assertEquals(0, s.getOverflowStrategy().getRecordingScore());
        }
    }

    @Test
    public void overlayIsDrawnOverTheLastFrame() throws Exception {
        record(new RecordingConfig().id("a").lastFrameOverlayAsset("images/android-logo-shine.png"), Color.RED, Color.BLUE);
        PreviewData d = loaded("a");
        // Skips the red first frame; the overlay is expected on the last one.
        d.getNextFrame();
        Bitmap last = BitmapFactory.decodeFile(d.getNextFrame().path);
        // The overlay is scaled to the 160x120 frame before its centre pixel is compared.
        Bitmap shine = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(ctx.getAssets().open("images/android-logo-shine.png")), 160, 120, false);
        assertColor(shine.getPixel(80, 60), last, 80, 60);

        record(new RecordingConfig().id("d").lastFrameOverlay(android.R.drawable.star_big_on), Color.BLUE);
        last = BitmapFactory.decodeFile(loaded("d").getNextFrame().path);
        Bitmap star = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(ctx.getResources(), android.R.drawable.star_big_on), 160, 120, false);
        assertColor(star.getPixel(80, 60), last, 80, 60);
    }

    @Test
    public void previewPlaysFramesInOrder() throws Exception {
        final List<String> actions = Collections.synchronizedList(new ArrayList<String>());
        Garlador.setListener(new Garlador$Listener() {
            @Override
            public void onAction(String json) {
                actions.add(json);
            }
        });
        // A playback rate of 10 gives 100 ms per frame. The last frame uses the 500 ms
        // lastFrameDelay, and playback then wraps to 0.jpg.
        record(new RecordingConfig().id("p").playbackFrameRate(10).lastFrameDelay(500), Color.RED, Color.GREEN, Color.BLUE);
        PreviewData d = loaded("p");
        StringBuilder seq = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            PreviewFrame f = d.getNextFrame();
            seq.append(new File(f.path).getName()).append('/').append(f.delayMs).append(' ');
        }
        assertEquals("0.jpg/100 1.jpg/100 2.jpg/500 0.jpg/100 ", seq.toString());
        // With repeat off, the two remaining frames, 1 and 2, are returned, and then every call
        // gives null.
        d.setRepeat(false);
        d.getNextFrame();
        d.getNextFrame();
        assertNull(d.getNextFrame());
        assertNull(d.getNextFrame());
        Garlador.setListener(null);
        // Each getNextFrame call also reports a preview-get-next-frame action to the listener.
        assertTrue(actions.toString().contains("\"action\":\"preview-get-next-frame\""));
    }

    private static void assertShows(int color, GifImageView v) {
        assertColor(color, ((BitmapDrawable) v.getDrawable()).getBitmap(), 80, 60);
    }

    @Test
    public void gifImageViewPlaysRecording() throws Exception {
        // The default config plays at 12 fps, so one frame lasts 83 ms, 1000 / 12 rounded down.
        record(new RecordingConfig().id("g"), Color.RED, Color.GREEN, Color.BLUE);
        GifImageView v = Garlador.createPreview(ctx, "g");
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // The view loads frames on its own looper. Both loopers are idled by hand to step loading
        // and display in turn.
        ShadowLooper loader = shadowOf(v.loaderHandler.getLooper());
        long end = System.currentTimeMillis() + 20000;
        // Waits up to 20 s for the first frame to be shown.
        while (v.getDrawable() == null && System.currentTimeMillis() < end) {
            main.idle();
            Thread.sleep(5);
        }
        loader.idle();
        v.start();
        main.idle();
        loader.idle();
        assertTrue(v.isRunning());
        // After start, the view has moved to the frame after the one shown at load.
        assertShows(Color.GREEN, v);
        main.idleFor(Duration.ofMillis(83));
        loader.idle();
        assertShows(Color.BLUE, v);

        // Losing focus stops playback and clears the pressed state; the shown frame then stays put
        // for a full second.
        v.setPressed(true);
        v.onWindowFocusChanged(false);
        assertFalse(v.isRunning() || v.isPressed());
        main.idleFor(Duration.ofSeconds(1));
        assertShows(Color.BLUE, v);
        // Regaining focus resumes playback and wraps from blue to red.
        v.onWindowFocusChanged(true);
        main.idle();
        assertTrue(v.isRunning());
        assertShows(Color.RED, v);
        loader.idle();
        v.onWindowFocusChanged(false);
        v.onWindowFocusChanged(true); // restarted before the queued display step ran
        main.idle();
        assertShows(Color.GREEN, v);
        loader.idle();
        main.idleFor(Duration.ofMillis(83));
        assertShows(Color.BLUE, v);
        loader.idle();
        main.idleFor(Duration.ofSeconds(1)); // the last frame's delay
        assertShows(Color.RED, v); // one display loop, one frame a step

        // destroy stops playback and ends the loader thread, which the join then waits for.
        v.destroy();
        assertFalse(v.isRunning());
        v.loaderHandler.getLooper().getThread().join(20000);
        assertFalse(v.loaderHandler.getLooper().getThread().isAlive());
    }

    @Test
    public void storedRecordingRules() throws Exception {
        // The stored JSON is edited to test tolerant reading: the strategy data is removed, the
        // date is an ISO string and the overlay image is 0.
        PreviewSettings s = prepare(new RecordingConfig().id("x").overflowStrategy(OverflowStrategy.HIGHLIGHT));
        JsonObject j = JsonParser.parseString(json().serialize(s)).getAsJsonObject();
        j.getAsJsonObject("overflowStrategy").remove("data");
        j.addProperty("dateFinished", "2020-01-02T03:04:05Z");
        j.addProperty("lastFrameOverlayImage", 0);
        PreviewSettings back = json().deserialize(j.toString(), PreviewSettings.class);
        // The stored date string is read as this instant in UTC milliseconds.
        assertEquals(1577934245000L, back.getDateFinished().getTime());
        // An overlay image of 0 reads as no overlay, and missing strategy data gives score 0.
        assertNull(back.getLastFrameOverlay());
        assertEquals(0, back.getOverflowStrategy().getRecordingScore());
        j.addProperty("dateFinished", "soon");
        j.addProperty("lastFrameOverlayUrl", "/o.png");
        back = json().deserialize(j.toString(), PreviewSettings.class);
        // An unparseable date becomes null instead of failing the whole read.
        assertNull(back.getDateFinished());
        // A lastFrameOverlayUrl property is read back as an asset overlay.
        assertEquals("lastFrameOverlayAsset=/o.png", back.getLastFrameOverlay().toString());

        // With recording.json corrupted, prepare ignores it and uses the config passed in, so
        // maxFrames is 3.
        Files.write(new File(s.getPath(), "recording.json").toPath(), "{".getBytes());
        assertEquals(3, prepare(new RecordingConfig().id("x").maxFrames(3)).getMaxFrames());
    }

    @Test
    public void previewErrorPaths() throws Exception {
        record(new RecordingConfig().id("m").lastFrameOverlayAsset("/missing.png"), Color.RED);
        // A missing overlay asset leaves the last frame unchanged.
        assertColor(Color.RED, BitmapFactory.decodeFile(loaded("m").getNextFrame().path), 80, 60);
        // An id with no recording loads zero frames, and a preview of it never starts running.
        PreviewData none = loaded("none");
        assertEquals(0, none.getNumberOfFrames());
        assertNull(none.getNextFrame());
        GifImageView v = Garlador.createPreview(ctx, "none");
        v.start();
        assertFalse(v.isRunning());
        v.destroy();
    }
}
