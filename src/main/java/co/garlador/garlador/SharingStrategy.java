package co.garlador.garlador;

import androidx.annotation.Keep;

/**
 * Whether a share leads with its link or with its media.
 */
@Keep
public enum SharingStrategy {
    /**
     * A ShareConfig with no strategy set is logged as LINK.
     */
    LINK,
    MEDIA
}
