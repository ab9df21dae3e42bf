/*
 * Receives updated shares, and shares that the backend accepted after a POST.
 */
package co.garlador.garlador;

import java.util.List;

interface ShareListener {

    void onSharesUpdated(List<Share> shares);

    void onSharesSubmitted(List<Share> shares);
}
