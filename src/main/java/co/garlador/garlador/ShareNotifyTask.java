/*
 * Wraps one callback call as a Runnable so it can be posted to another thread; run passes on the
 * very list it was built with.
 */
package co.garlador.garlador;

import java.util.List;

/**
 * Hands the updated shares to the caller's callback.
 */
class ShareNotifyTask implements Runnable {

    private final Garlador$ShareCallback callback;
    private final List<Share> shares;

    ShareNotifyTask(SharingManager sharingManager, Garlador$ShareCallback callback, List<Share> shares) {
        this.callback = callback;
        this.shares = shares;
    }

    @Override
    public void run() {
        callback.onSharesUpdated(shares);
    }
}
