/*
 * Tests that run Garlador against a local ShareBackend server. One checks that a share started
 * while the backend is down keeps its pending media and reaches the backend once a new backend is
 * up and the share thread runs again. Another checks that malformed share-behavior JSON leaves a
 * target's default intent flags in place. Shared helpers drain the executor and advance the looper
 * of the thread named ShareThread. shareTarget registers one fake image/gif target, resets cached
 * state and starts a share.
 */
package co.garlador.garlador;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import androidx.core.content.FileProvider;

import co.garlador.backend.ShareBackend;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ShareBackendTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ShareBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = new ShareBackend();
        // Each test points Garlador at a fresh backend; tearDown stops it.
        Garlador.init(app, backend.getUrl());
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    // Waits for the backend calls queued so far.
    static void drain() throws Exception {
        // Submits a no-op task to the shared executor and waits up to 30 s for it; get rethrows a
        // failure or times out.
        AppComponents.getInstance().getExecutor().submit(new Callable<Object>() {
            public Object call() {
                return null;
            }
        }).get(30, TimeUnit.SECONDS);
    }

    // Runs the share thread's tasks due within two seconds (the startup task among them).
    static void runShareThread() throws Exception {
        // Finds the share thread's looper by its thread name and advances its clock by two
        // seconds.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("ShareThread".equals(looper.getThread().getName())) {
                shadowOf(looper).idleFor(Duration.ofSeconds(2));
            }
        }
        // Draining afterwards waits for the executor work that those tasks may have queued.
        drain();
    }

    // The flags-bearing send intent of the chooser that startShare builds for one fake target.
    private Intent shareTarget() throws Exception {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.fake.chat";
        info.activityInfo.name = "com.fake.chat.Send";
        info.nonLocalizedLabel = "Chat";
        // The fake target matches ACTION_SEND for image/gif, so the package manager lists it for
        // the share.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/gif"), info);
        Activity activity = Robolectric.setupActivity(Activity.class);
        // FileProvider keeps the roots of an earlier test's data folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Resetting allows startShare to begin even if an earlier test left a share in progress.
        SharingManager.resetShareInProgress();
        Garlador.startShare(activity, new ShareConfig(), Uri.parse("https://clips.example/s"));
        runShareThread();
        // The started chooser carries its send intent under EXTRA_SHARE_INTENT; the flags are
        // checked on the inner EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity().getParcelableExtra("EXTRA_SHARE_INTENT");
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static File pendingMedia(String name) throws Exception {
        File file = new File(FileUtils.getMediaDir(RuntimeEnvironment.getApplication()), name);
        FileOutputStream out = new FileOutputStream(file);
        // Any non-empty content will do; only the file's presence matters.
        out.write(new byte[]{71, 73, 70});
        out.close();
        return file;
    }

    @Test
    public void backendDownLeavesShareAndMediaForNextStart() throws Exception {
        // With the server stopped, the share cannot reach it.
        backend.stop();
        File file = pendingMedia("efgh5678.gif");
        shareTarget();
        // The pending media file is kept, and no share is stored yet.
        assertTrue(file.exists());
        assertTrue(Garlador.getShares(null, null).isEmpty());
        // A new backend plus a new init, followed by running the share thread, delivers the
        // waiting share. One share then exists both locally and on the backend.
        backend = new ShareBackend();
        Garlador.init(app, backend.getUrl());
        runShareThread();
        assertEquals(1, Garlador.getShares(null, null).size());
        assertEquals(1, backend.getShares().size());
    }

    @Test
    public void malformedBehaviorsKeepDefaults() throws Exception {
        // The JSON lacks its closing bracket. Had it parsed, this LINK_IMAGE entry would name the
        // fake target's package.
        backend.setBehaviors("[{\"strategy\":\"LINK_IMAGE\",\"behaviorMap\":{\"com.fake.chat\":1}}");
        Garlador.init(app, backend.getUrl());
        drain();
        // The NEW_TASK flag stays clear, so the target gets its default behavior.
        assertEquals(0, shareTarget().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
