/*
 * Robolectric tests that run a live OpenGL recording through Garlador's static API and then read
 * the numbered frame files that the recording manager writes. Each test sets up OpenGL before it
 * runs, and afterwards clears the listener and stops recording. The helpers turn a recording
 * folder into frame numbers and poll until enough frames exist, so no test depends on a fixed
 * sleep. The tests cover the default strategy and HIGHLIGHT keeping three consecutive frames, the
 * stored settings and preview of a finished recording, and the capture object's prepare and
 * capture rules, reached by reflection.
 */
package co.garlador.garlador;

import static org.junit.Assert.*;

import android.content.Context;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RecordingCaptureTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Garlador.init(ctx, "http://127.0.0.1:9");
        Garlador.setupOpenGL(2, 0.5);
    }

    @After
    public void tearDown() {
        Garlador.setListener(null);
        // Stopping here keeps a recording that a failed test left running from writing frames
        // while the next test runs.
        Garlador.stopRecording();
    }

    private static RecordingManager rm() {
        return AppComponents.getInstance().getRecordingManager();
    }

    /**
     * The assertions treat index 0 as the oldest kept frame and index 2 as the newest, so they
     * rely on listFrames giving the files in ascending order.
     */
    private static List<Integer> frames(String id) {
        List<Integer> n = new ArrayList<>();
        for (File f : LatestOverflowStrategy.listFrames(rm().getRecordingDir(id))) {
            n.add(LatestOverflowStrategy.frameNumber(f));
        }
        return n;
    }

    /**
     * Polls every 5 ms and fails after 20 s. The count it returns can exceed count, because
     * capture keeps running between the loop test and the return.
     */
    private static int await(String id, int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (frames(id).size() < count) {
            assertTrue("frames", System.currentTimeMillis() < deadline);
            Thread.sleep(5);
        }
        return frames(id).size();
    }

    @Test
    public void recordsOpenGlFramesAndPlaysThem() throws Exception {
        final List<String> actions = Collections.synchronizedList(new ArrayList<String>());
        Garlador.setListener(json -> actions.add(json));
        // maxFrames 3 with six frames awaited means the overflow strategy must already have
        // dropped older frames.
        Garlador.startRecording(new RecordingConfig().id("a").frameRate(100).maxFrames(3));
        int seen = await("a", 6);
        Garlador.stopRecording();
        List<Integer> kept = frames("a");
        assertEquals(3, kept.size());
        // If six frames had been seen, the first kept number must be at least 3, so only the
        // newest frames remain, plus any captured before the stop took effect.
        assertTrue(kept.get(0) >= seen - 3);
        // First plus 2 equals last, so the three kept frames are consecutive numbers.
        assertEquals(kept.get(0) + 2, (int) kept.get(2));
        assertTrue(actions.toString().contains("\"captureMs\""));

        // Calling prepare with only the id returns the settings stored for "a". Those settings
        // hold the captured size, a measured rate and a finish date.
        PreviewSettings stored = rm().prepare(new RecordingConfig().id("a"));
        assertEquals(80, stored.getWidth());
        assertEquals(60, stored.getHeight());
        assertTrue(stored.getFrameRate() > 0);
        assertNotNull(stored.getDateFinished());
        PreviewData data = Garlador.getPreviewData(ctx, "a");
        // Blocks until loading finishes; before that the frame count is not reliable.
        data.loadLatch.await();
        assertEquals(3, data.getNumberOfFrames());
        assertTrue(data.getNextFrame().path.endsWith("/" + kept.get(0) + ".jpg"));
    }

    @Test
    public void highlightKeepsFramesAroundTopScore() throws Exception {
        Garlador.startRecording(new RecordingConfig().id("h").frameRate(100).maxFrames(3)
                .overflowStrategy(OverflowStrategy.HIGHLIGHT).peakLocation(0.5));
        int before = await("h", 4);
        // after is the frame count at the moment score 7 is registered. The peak frame must lie
        // between before and after.
        Garlador.registerScoreChange(7);
        int after = frames("h").size();
        // The eight further frames force overflow to run many times after the peak.
        await("h", after + 8);
        // A lower score does not replace the top score.
        Garlador.registerScoreChange(3);
        assertEquals(7, Garlador.getRecordingScore());
        Garlador.stopRecording();
        List<Integer> kept = frames("h");
        assertEquals(3, kept.size());
        assertEquals(kept.get(0) + 2, (int) kept.get(2));
        // With peakLocation 0.5 and three frames, the peak sits at index 1. The bounds subtract 1
        // to turn counts into frame numbers.
        assertTrue(kept.get(1) >= before - 1 && kept.get(1) <= after - 1);
        assertEquals(7, Garlador.getRecordingScore());
    }

    @Test
    public void captureRules() throws Exception {
        Garlador.setupOpenGL(3, 1); // the native side calls initializeRenderThread on its render thread
        // Reflection reaches the private capture object so its methods can be driven directly,
        // outside a live recording.
        Field f = RecordingManager.class.getDeclaredField("screenCapture");
        f.setAccessible(true);
        OpenGLScreenCapture c = (OpenGLScreenCapture) f.get(rm());
        long deadline = System.currentTimeMillis() + 10000;
        while (!ShadowLog.getLogsForTag(Logger.TAG).toString().contains("(es3)")) {
            assertTrue("context task", System.currentTimeMillis() < deadline);
            Thread.sleep(5);
        }
        // The native size was not known when the context task ran, so capture stayed unprepared.
        assertTrue(ShadowLog.getLogsForTag(Logger.TAG).toString().contains("Capture not prepared yet: Native size not ready yet"));
        String path = rm().getRecordingDir("r").getAbsolutePath();
        new File(path).mkdirs();
        // preCapture alone does not prepare it here, and a capture attempt then returns false and
        // writes nothing.
        c.preCapture();
        assertFalse(c.isPrepared());
        assertFalse(c.captureFrame(null, null, path + "/0.jpg", 0));
        assertFalse(new File(path + "/0.jpg").exists());

        c.resetBuffers();
        // After resetBuffers, preCapture succeeds.
        c.preCapture();
        assertTrue(c.isPrepared());
        // A missing parent folder makes the capture fail; the next call writes into an existing
        // folder and succeeds.
        assertFalse(c.captureFrame(null, null, path + "/none/1.jpg", 1));
        assertTrue(c.captureFrame(null, null, path + "/2.jpg", 2));
        // Direct captures log no captureMs entry, unlike the live recording, whose listener
        // received captureMs actions.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Logger.TAG)) {
            assertFalse(item.msg.contains("captureMs"));
        }
    }
}
