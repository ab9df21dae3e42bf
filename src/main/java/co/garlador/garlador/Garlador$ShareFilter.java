/*
 * Returns true for each share the operation should include.
 */
package co.garlador.garlador;

import androidx.annotation.Keep;

/**
 * Chooses shares.
 */
@Keep
public interface Garlador$ShareFilter {

    boolean accept(Share share);
}
