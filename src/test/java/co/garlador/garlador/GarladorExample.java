/*
 * A Robolectric run drives the SDK end to end against a local backend object: it records scores,
 * plays a preview, registers one fake share target, starts a share, simulates the user picking
 * that target, queries the shares and saves a screenshot. Nothing is asserted; each step prints
 * what it saw. SDK work runs on named looper threads and on a background executor, so after each
 * action the test idles those loopers or calls ShareBackendTest.drain before it reads any results.
 */
package co.garlador.garlador;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import co.garlador.backend.ShareBackend;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The whole SDK as a game drives it: record, preview, share, pick a target, list the shares,
 * against the share backend's stand-in. Run with mvn -o test -Dtest=GarladorExample.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GarladorExample {

    private static void step(String text, Object... args) {
        System.out.println("[GarladorExample] " + String.format(text, args));
    }

    // Runs what the named SDK thread has due, and what the main thread has.
    private static void idle(String thread, long ms) {
        // Loopers are matched by thread name; when none matches, only the main looper is run.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (thread.equals(looper.getThread().getName())) {
                // idleFor advances that looper's clock by ms and runs what falls due; with 0 it
                // runs only tasks that are already due.
                shadowOf(looper).idleFor(Duration.ofMillis(ms));
            }
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShareBackend backend = new ShareBackend();
        step("1. share backend stand-in at %s", backend.getUrl());
        Garlador.init(app, backend.getUrl());
        Garlador.setupOpenGL(2, 2.0);

        Garlador.startRecording(new RecordingConfig().id("example").frameRate(10).maxFrames(12)
                .overflowStrategy(OverflowStrategy.HIGHLIGHT).peakLocation(0.7));
        // Six changes half a second apart take about 3 s of real time, which at 10 fps is 30 frame
        // slots against maxFrames 12; the peak score, 120, is the third.
        int[] scores = {10, 40, 120, 80, 60, 30};
        for (int score : scores) {
            Thread.sleep(500);
            Garlador.registerScoreChange(score);
        }
        Garlador.stopRecording();
        // Only the id is given, which selects the recording stopped just above.
        PreviewSettings recording = AppComponents.getInstance().getRecordingManager().prepare(new RecordingConfig().id("example"));
        step("2. recorded %s: %d frames kept of max %d, score %d, size %dx%d at %d fps", recording.getRecordingId(),
                recording.getFrameFiles(0L).size(), recording.getMaxFrames(), Garlador.getRecordingScore(),
                recording.getWidth(), recording.getHeight(), recording.getFrameRate());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GifImageView preview = Garlador.createPreview(activity, "example");
        activity.setContentView(preview);
        preview.start();
        // Five 100 ms idles give the frame loader thread time to produce frames before the preview
        // is inspected.
        for (int i = 0; i < 5; i++) {
            idle("GifImageViewFrameLoader", 100);
        }
        step("3. preview playing: %s, %d frames", preview.isRunning(), preview.getNumberOfFrames());

        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.chat";
        info.activityInfo.name = "com.example.chat.SendActivity";
        info.nonLocalizedLabel = "Chat";
        // This is the one app registered for ACTION_SEND with image/gif, so the share's target
        // resolves to this component.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/gif"), info);
        Garlador.startShare(activity, new ShareConfig().recordingId("example").message("My best run!"),
                Uri.parse("https://clips.example.com/s"));
        // A 0 ms idle runs only what the share thread already has queued.
        idle("ShareThread", 0);
        // Robolectric records started activities instead of launching them, so the test unpacks
        // the chooser and its target from the recorded intent.
        Intent shareActivity = shadowOf(activity).getNextStartedActivity();
        Intent chooser = shareActivity.getParcelableExtra("EXTRA_SHARE_INTENT");
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        step("4. share %s: chooser \"%s\" with %s, text \"%s\", media %s", shareActivity.getStringExtra("EXTRA_SHARE_ID"),
                chooser.getStringExtra(Intent.EXTRA_TITLE), target.getComponent().flattenToShortString(),
                target.getStringExtra(Intent.EXTRA_TEXT).replace('\n', ' '), target.getParcelableExtra(Intent.EXTRA_STREAM));

        String media = shareActivity.getStringExtra("EXTRA_SHARE_ID") + ".gif";
        // The upload runs in real time on the executor, so the loop polls for up to 60 s; if the
        // deadline passes first, gif stays null and is printed as 0 bytes.
        long deadline = System.currentTimeMillis() + 60000;
        while (backend.getMedia(media) == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        // Called so queued backend requests have run before the share count is read.
        ShareBackendTest.drain();
        byte[] gif = backend.getMedia(media);
        step("5. backend holds %d share(s) and %s: %d bytes", backend.getShares().size(), media, gif == null ? 0 : gif.length);

        // What the system chooser does when the user picks the target.
        IntentSender chosen = chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER);
        // The result callback is then run by idling the main looper, and drain lets any backend
        // call it starts finish.
        chosen.sendIntent(app, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, target.getComponent()), null, null);
        ShadowLooper.idleMainLooper();
        ShareBackendTest.drain();
        step("6. picked %s; backend events: %s", target.getComponent().getPackageName(), backend.getEvents());

        // A one-element array lets the anonymous callback store its result; it stays null if no
        // answer arrives.
        final List<Share>[] updated = new List[1];
        List<Share> shares = Garlador.getShares(new Garlador$ShareCallback() {
            @Override
            public void onSharesUpdated(List<Share> list) {
                updated[0] = list;
            }
        }, null);
        ShareBackendTest.drain();
        ShadowLooper.idleMainLooper();
        step("7. getShares: %s; callback: %s", shares, updated[0]);

        View decor = activity.getWindow().getDecorView();
        // Math.max(1, …) is needed because createBitmap rejects a zero size, which a window that
        // is not laid out yet can report.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/examples/GarladorExample.png");
        // mkdirs creates target/examples relative to the working directory so that the stream can
        // open.
        png.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        step("8. screenshot %dx%d written to %s", bitmap.getWidth(), bitmap.getHeight(), png);
        backend.stop();
    }
}
