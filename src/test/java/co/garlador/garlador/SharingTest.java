package co.garlador.garlador;

import static co.garlador.garlador.ShareBackendTest.drain;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import androidx.core.content.FileProvider;

import co.garlador.backend.ShareBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {
    static final Uri BASE = Uri.parse("https://gar.la/s");
    Application app = RuntimeEnvironment.getApplication();
    ShareBackend backend;
    SharingManager sm;
    Activity act;

    static Object field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    @Before
    public void setUp() throws Exception {
        backend = new ShareBackend();
        Garlador.init(app, backend.getUrl());
        sm = (SharingManager) field(Garlador.class, "sharingManager");
        // FileProvider caches its roots, which move with each test's data folder
        ((Map<?, ?>) field(FileProvider.class, "sCache")).clear();
        SharingManager.resetShareInProgress();
        act = Robolectric.buildActivity(Activity.class).setup().get();
        drain(); // the behaviors fetched at init are in
    }

    @After
    public void tearDown() throws Exception {
        drain();
        backend.stop();
    }

    /** The i-th share that reached the backend, once the queued calls are done. */
    Share shared(int i) throws Exception {
        drain();
        return AppComponents.getInstance().getGson().fromJson(backend.getShares().get(i), Share.class);
    }

    ComponentName target(String pkg) throws Exception {
        ComponentName c = new ComponentName(pkg, pkg + ".Send");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
        IntentFilter f = new IntentFilter(Intent.ACTION_SEND);
        f.addDataType("*/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, f);
        return c;
    }

    void frames(String id, int n) throws Exception {
        File dir = AppComponents.getInstance().getRecordingManager().getRecordingDir(id);
        dir.mkdirs();
        Bitmap b = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < n; i++) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, i + ".jpg"))) {
                b.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
    }

    static void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Starts a share as a game does and opens ShareActivity as Android would; returns its chooser. */
    Intent share(boolean mail, ShareConfig config) {
        if (mail) {
            Garlador.startMailShare(act, config, BASE);
        } else {
            Garlador.startShare(act, config, BASE);
        }
        shadowOf(sm.handler.getLooper()).idle();
        Intent started = shadowOf(act).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), started.getComponent().getClassName());
        ShareActivity sa = Robolectric.buildActivity(ShareActivity.class, started).create().get();
        assertTrue(sa.isFinishing());
        return shadowOf(sa).getNextStartedActivity();
    }

    static List<Intent> targets(Intent chooser) {
        List<Intent> all = new ArrayList<>();
        for (Object o : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
            all.add((Intent) o);
        }
        all.add(chooser.getParcelableExtra(Intent.EXTRA_INTENT));
        return all;
    }

    static String stream(Intent i) {
        Uri u = i.getParcelableExtra(Intent.EXTRA_STREAM);
        return u == null ? null : u.getPath();
    }

    String read(Intent i) throws Exception {
        Uri u = i.getParcelableExtra(Intent.EXTRA_STREAM);
        return new String(app.getContentResolver().openInputStream(u).readAllBytes(), "ISO-8859-1");
    }

    @Test
    public void sharesRecordingThroughChooser() throws Exception {
        target("com.chat");
        target("org.pics");
        frames("clip", 3);
        ShareConfig config = new ShareConfig().recordingId("clip").message("Hi");
        Garlador.startShare(act, config, BASE);
        List<Intent> targets = targets(share(false, config));
        assertNull(shadowOf(act).getNextStartedActivity());
        Share share = shared(0);
        assertEquals(1, backend.getShares().size());
        assertEquals(2, targets.size());
        for (Intent t : targets) {
            assertEquals("Hi\n" + share.buildShareUrl("gar.la", "/s"), t.getStringExtra(Intent.EXTRA_TEXT));
            assertTrue(t.getStringExtra(Intent.EXTRA_HTML_TEXT).startsWith("Hi<br /><a href=\"https://gar.la/s"));
            assertTrue(stream(t).endsWith("/clip/media.gif"));
        }
        String id = share.getShareId();
        await(() -> backend.getMedia(id + ".gif") != null);
        String gif = read(targets.get(0));
        assertEquals(gif, new String(backend.getMedia(id + ".gif"), "ISO-8859-1"));
        assertTrue(gif.startsWith("GIF89a"));
        List<Integer> delays = new ArrayList<>();
        for (int i = gif.indexOf("!\u00f9\u0004"); i > 0; i = gif.indexOf("!\u00f9\u0004", i + 1)) {
            delays.add(gif.charAt(i + 4) | gif.charAt(i + 5) << 8);
        }
        assertEquals(List.of(8, 8, 100), delays);
    }

    @Test
    public void mailShareKeepsMailAppsWhenThereAreSome() throws Exception {
        target("com.chat");
        target("org.pics");
        assertEquals(2, targets(share(true, null)).size());
        ComponentName gm = target("com.google.android.gm");
        List<Intent> targets = targets(share(true, null));
        assertEquals(1, targets.size());
        assertEquals(gm, targets.get(0).getComponent());
    }

    @Test
    public void sharesFallbackImageWithoutMedia() throws Exception {
        ShareConfig config = new ShareConfig().fallbackImage(android.R.drawable.ic_menu_share);
        Intent plain = share(false, config).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(stream(plain).endsWith("/fallback.png"));
        target("com.chat");
        Intent t = targets(share(false, config)).get(0);
        assertTrue(stream(t).endsWith("/fallback.png"));
        assertTrue(read(t).startsWith("\u0089PNG"));
        assertTrue(shared(1).isFallback());
    }

    @Test
    public void chosenTargetIsTrackedAndRankedFirst() throws Exception {
        target("com.chat");
        ComponentName pics = target("org.pics");
        app.getApplicationInfo().targetSdkVersion = 31; // a game that targets Android 12 or later
        List<String> picked = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                picked.add(intent.getStringExtra("EXTRA_SHARE_ID"));
            }
        }, new IntentFilter("co.garlador.garlador.IntentSelectedReceiver.ACTION_SHARE_SELECTED"));
        share(false, null);
        Intent chooser = share(false, null);
        assertEquals("com.chat", targets(chooser).get(0).getComponent().getPackageName());
        IntentSender sender = chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER);
        sender.sendIntent(app, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, pics), null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(shared(1).getShareId()), picked); // the pick is the second share's
        assertTrue(backend.getEvents().get(0).contains("org.pics/org.pics.Send"));
        assertEquals(pics, targets(share(false, null)).get(0).getComponent());
    }

    @Test
    public void keepsFiltersAndRemovesShares() throws Exception {
        share(false, null);
        prefs().edit().remove(ReferralCodeProvider.PREF_USER_ID).commit();
        AppComponents.getInstance().getShareStore().save(new Share(null, null, new ReferralCode(null, "x1")));
        Share s = shared(0);
        List<Share> updated = new ArrayList<>();
        List<Share> found = Garlador.getShares(updated::addAll, null);
        assertEquals(1, found.size());
        assertEquals(s.getShareId(), found.get(0).getShareId());
        assertTrue(Garlador.getShares(null, x -> false).isEmpty());
        drain(); // the backend's answer to the listing is stored
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(s.getShareId(), updated.get(0).getShareId());
        Garlador.removeShares(x -> x.getShareId().equals(s.getShareId()));
        assertTrue(Garlador.getShares(null, null).isEmpty());
        assertEquals(1, prefs().getStringSet("garlador-shares", null).size());
    }

    SharedPreferences prefs() {
        return AppComponents.getInstance().getPreferences();
    }

    @Test
    public void mediaReadyKeepsNewestPerExtension() throws Exception {
        File dir = FileUtils.getMediaDir(app);
        File old = new File(dir, "a.gif");
        File newer = new File(dir, "b.gif");
        File png = new File(dir, "c.png");
        File ready = new File(app.getCacheDir(), "x.gif");
        for (File f : new File[]{old, newer, png, ready}) {
            assertTrue(f.createNewFile());
        }
        old.setLastModified(newer.lastModified() - 5000);
        AppComponents.getInstance().getShareStore().mediaReady(ready, new Share(null, null, new ReferralCode(null, "s1")));
        assertFalse(old.exists() || ready.exists());
        assertTrue(newer.exists() && png.exists() && new File(dir, "s1.gif").exists());
    }

    @Test
    public void startupUploadsPendingMediaAndDropsOldPicks() throws Exception {
        File dir = FileUtils.getMediaDir(app);
        new File(dir, "zz.png").createNewFile();
        new File(dir, "x.txt").createNewFile();
        SharedPreferences picks = app.getSharedPreferences("garlador-activity-selections", 0);
        picks.edit().putString("old/a", "3," + (Clock.now() - 31L * 86400000)).putString("new/a", "1," + Clock.now()).commit();
        shadowOf(sm.handler.getLooper()).idle();
        drain();
        assertEquals(2, dir.list().length);
        shadowOf(sm.handler.getLooper()).idleFor(Duration.ofSeconds(2));
        drain();
        assertArrayEquals(new String[]{"x.txt"}, dir.list());
        assertEquals(Set.of("new/a"), picks.getAll().keySet());
    }

    List<ShareBehavior> behaviors(String json) {
        return List.of(AppComponents.getInstance().getGson().fromJson(json, ShareBehavior[].class));
    }

    @Test
    public void behaviorFlagsPickTheMedia() throws Exception {
        target("com.a");
        target("com.b");
        frames("one", 1);
        ShareConfig config = new ShareConfig().recordingId("one");
        sm.onShareBehaviors(behaviors("[{strategy:'NOPE',behaviorMap:{'*':4}},"
                + "{strategy:'LINK_IMAGE',behaviorMap:{'com.a/com.a.Send':2,'com.b':5}}]"));
        sm.onShareBehaviors(null);
        List<Intent> t = targets(share(false, config));
        assertNull(stream(t.get(0)));
        assertEquals("text/plain", t.get(0).getType());
        assertTrue(stream(t.get(1)).endsWith("/one/media.png"));
        assertTrue((t.get(1).getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(0, t.get(0).getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        sm.onShareBehaviors(behaviors("[{strategy:'MEDIA_GIF',behaviorMap:{'*':2}}]"));
        t = targets(share(false, config));
        assertTrue(stream(t.get(0)).endsWith("/one/media.png"));
    }

    @Test
    public void malformedStoredShareAndFailingFilter() throws Exception {
        prefs().edit().putStringSet("garlador-shares", Set.of("{", "{}", "{id:'abcdefgh12',isSubmitted:true}")).commit();
        assertEquals("12", Garlador.getShares(null, null).get(0).getShareId());
        assertThrows(WrappedException.class, () -> Garlador.getShares(null, x -> {
            throw new IllegalStateException();
        }));
    }
}
