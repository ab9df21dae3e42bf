package co.garlador.garlador;

import androidx.annotation.Keep;

/**
 * Receives the JSON of each instrumented action the SDK finishes.
 */
@Keep
public interface Garlador$Listener {

    void onAction(String json);
}
