package co.garlador.garlador;

import androidx.annotation.Keep;

import java.util.List;

/**
 * Receives the shares once their current state is known.
 */
@Keep
public interface Garlador$ShareCallback {

    void onSharesUpdated(List<Share> shares);
}
