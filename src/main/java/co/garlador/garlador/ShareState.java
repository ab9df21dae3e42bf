/*
 * The states a share can take; SENT is the only one.
 */
package co.garlador.garlador;

import androidx.annotation.Keep;

@Keep
public enum ShareState {
    SENT
}
