package co.garlador.garlador;

import java.util.Collections;
import java.util.Map;

/**
 * The flags used when the backend gave none: one catch-all entry per strategy. Bit 8 lets a
 * target take the MP4 where the clip has one; bit 4 lets the image maps send the fallback file
 * or the PNG of a one-frame clip.
 */
final class BehaviorDefaults {

    /**
     * The key flagsFor falls back to when neither the channel nor the package has an entry.
     */
    static final String ANY = "*";
    /**
     * singletonMap is immutable, so no caller can change these defaults.
     */
    static final Map<String, Integer> LINK_GIF = Collections.singletonMap(ANY, 8);
    static final Map<String, Integer> LINK_IMAGE = Collections.singletonMap(ANY, 4);
    static final Map<String, Integer> MEDIA_GIF = Collections.singletonMap(ANY, 8);
    static final Map<String, Integer> MEDIA_IMAGE = Collections.singletonMap(ANY, 4);

    private BehaviorDefaults() {
    }
}
