/*
 * Robolectric tests for the share model with no server involved. They cover how ShareConfig merges
 * over defaults, how Share builds its link from a stored URL and a referral code, how
 * ReferralCodeProvider issues codes from a stored user id, and how Share round-trips through the
 * JSON serializer and rejects bad input. setUp initializes Garlador and keeps the components for
 * the provider, preferences and serializer.
 */
package co.garlador.garlador;

import static org.junit.Assert.*;

import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class ShareModelTest {
    AppComponents components;

    @Before
    public void setUp() {
        Garlador.init(RuntimeEnvironment.getApplication(), "http://127.0.0.1:1/api");
        components = AppComponents.getInstance();
    }

    @Test
    public void configMergesOverDefault() {
        // Fields set on the argument win and unset ones fall back. An explicit fallbackImage of 0
        // still overrides 7. The data maps merge key by key: "b" is replaced by "c" and "a" is
        // kept.
        ShareConfig defaults = new ShareConfig().message("m").modalTitle("t").strategy(SharingStrategy.MEDIA)
                .fallbackImage(7).dataAsJson("{\"a\":1,\"b\":2}");
        ImmutableShareConfig merged = defaults.merge(new ShareConfig().message("x").fallbackImage(0)
                .dataAsJson("{\"b\":\"c\"}"));
        assertEquals("x", merged.getMessage());
        assertEquals("t", merged.getModalTitle());
        assertEquals(SharingStrategy.MEDIA, merged.getStrategy());
        assertEquals(0, merged.getFallbackImage());
        // Numbers parsed from the JSON data come back as doubles, so 1 reads 1.0.
        assertEquals("{a=1.0, b=c}", merged.getData().toString());
        // The merge leaves the defaults' own map unchanged.
        assertEquals(2.0, defaults.getData().get("b"));
    }

    @Test
    public void mergeRules() {
        ShareConfig defaults = new ShareConfig().dataAsJson("{}");
        // Merging null returns a copy whose data map is separate, so putting a key into it leaves
        // the defaults empty.
        ImmutableShareConfig copy = defaults.merge(null);
        copy.getData().put("k", 1);
        assertTrue(defaults.getData().isEmpty());
        assertEquals("ShareConfig(recordingId=null,strategy=null,fallbackImageAsset=null,fallbackImage=null,"
                + "url=null,data=(),modalTitle=null)", defaults.toString());
        // Explicitly setting null data, or JSON data of null, gives null data instead of falling
        // back to the defaults.
        assertNull(new ShareConfig().merge(new ShareConfig().data(null)).getData());
        assertNull(defaults.dataAsJson(null).getData());
    }

    @Test
    public void shareLinkIsBuilt() {
        // Only the path, query and fragment of the given URL are kept; the host is dropped.
        Share share = new ShareConfig().url(Uri.parse("https://x.io/a%20b?q=a%26b#f"))
                .createShare(new ReferralCode("abcdefgh", "s1"));
        assertEquals("/a%20b?q=a%26b#f", share.getUrl().toString());
        // The host and prefix go in front, _m is the user id followed by the share id (abcdefgh +
        // s1 gives abcdefghs1), and it is added to the query before the fragment.
        assertEquals("https://h.io/s/a%20b?q=a%26b&_m=abcdefghs1#f", share.buildShareUrl("h.io", "/s").toString());
    }

    @Test
    public void shareLinkRules() {
        // With no URL and no user id, no _m parameter is added, and the link is just the root or
        // the prefix.
        Share bare = new Share(null, null, new ReferralCode(null, "s1"));
        assertEquals("https://h.io/", bare.buildShareUrl("h.io", null).toString());
        assertEquals("https://h.io/s", bare.buildShareUrl("h.io", "/s").toString());
        Share root = new Share(Uri.parse("https://x.io/?q=1"), null, new ReferralCode("abcdefgh", "s1"));
        // A root path of "/" joined with the prefix "/s" gives "/s" and not "/s/".
        assertEquals("https://h.io/s?q=1&_m=abcdefghs1", root.buildShareUrl("h.io", "/s").toString());
    }

    @Test
    public void referralCodes() {
        ReferralCodeProvider provider = components.getReferralCodeProvider();
        ReferralCode first = provider.get();
        // The first get creates an 8-character user id and stores it in preferences under this
        // key.
        String userId = components.getPreferences().getString("garlador-referral-link", null);
        assertEquals(8, userId.length());
        assertEquals(userId, first.getUserId());
        ReferralCode second = provider.get();
        assertEquals(userId, second.getUserId());
        // Each get gives a new share id under the same user id, and createFromId of a code's text
        // gives an equal code.
        assertNotEquals(first, second);
        assertEquals(first, provider.createFromId(first.toString()));
        // Equality ignores the user id; two codes with share id "x" are equal.
        assertEquals(new ReferralCode(userId, "x"), new ReferralCode("short", "x"));
    }

    @Test
    public void referralCodeRules() {
        // An id of "abc" is too short to contain a user id, so all of it becomes the share id.
        ReferralCode code = components.getReferralCodeProvider().createFromId("abc");
        assertFalse(code.hasUserId());
        assertEquals("abc", code.getShareId());
        components.getPreferences().edit().putInt("garlador-referral-link", 1).commit();
        // The stored preference is an int here, and getUserId then gives an empty string.
        assertEquals("", code.getUserId());
    }

    @Test
    public void shareSurvivesJson() {
        Share share = new ShareConfig().url(Uri.parse("/a?b=c")).dataAsJson("{\"k\":\"v\"}")
                .createShare(new ReferralCode("abcdefgh", "s1"));
        // Every optional field is set so that the round trip covers them all.
        share.setCreatedAt(new Date(1000));
        share.setSubmitted(true);
        share.markAsFallback();
        share.setMediaId("m1");
        share.updateBaseUrl(Uri.parse("https://h.io/s"));
        JsonSerializer serializer = components.getJsonSerializer();
        String json = serializer.serialize(share);
        Share read = serializer.deserialize(json, Share.class);
        assertEquals(json, serializer.serialize(read));
        assertEquals(share.toString(), read.toString());
        assertEquals(share.getReferralCode(), read.getReferralCode());
        assertTrue(read.isFallback() && read.isSubmitted());
        assertEquals("m1", read.getMediaId());
        // The base URL is kept without its scheme.
        assertEquals("h.io/s", read.getBaseUrl());
        assertEquals(share.getUpdatedAt(), read.getUpdatedAt());
    }

    @Test
    public void shareJsonRules() {
        JsonSerializer serializer = components.getJsonSerializer();
        // Only shareId is given: the URL defaults to "/" and the state to SENT.
        Share read = serializer.deserialize("{\"shareId\":\"s1\"}", Share.class);
        assertEquals("s1", read.getShareId());
        assertEquals("/", read.getUrl().toString());
        assertEquals(ShareState.SENT, read.getState());
        assertTrue(serializer.serialize(new Share(null, null, read.getReferralCode()))
                .startsWith("{\"shareId\":\"s1\",\"url\":\"/\",\"state\":\"SENT\",\"isSubmitted\":false,"));
        // A missing share id, a null createdAt and truncated JSON each throw JsonException.
        for (String bad : new String[] {"{\"url\":\"/\"}", "{\"id\":\"abcdefghs1\",\"createdAt\":null}", "[1"}) {
            try {
                serializer.deserialize(bad, Share.class);
                fail(bad);
            } catch (JsonException expected) {
            }
        }
    }
}
