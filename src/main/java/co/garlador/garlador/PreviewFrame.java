package co.garlador.garlador;

import androidx.annotation.Keep;

/**
 * One frame of a preview: its file and how long it shows.
 */
@Keep
public class PreviewFrame {

    final String path;
    /**
     * Not final, because the loader replaces the last frame's delay after loading.
     */
    int delayMs;

    PreviewFrame(String path, int delayMs) {
        this.path = path;
        this.delayMs = delayMs;
    }
}
