package co.garlador.garlador;

import java.util.List;

/**
 * Stores the shares the backend returned, then hands them to the caller's callback on the main
 * thread.
 */
class SharesUpdatedCallback implements Garlador$ShareCallback {

    private final SharingManager sharingManager;
    private final Garlador$ShareCallback callback;

    SharesUpdatedCallback(SharingManager sharingManager, Garlador$ShareCallback callback) {
        this.sharingManager = sharingManager;
        this.callback = callback;
    }

    @Override
    public void onSharesUpdated(List<Share> shares) {
        // The manager stores the shares before the caller's task is posted, so the caller never
        // sees them ahead of the manager.
        sharingManager.onSharesUpdated(shares);
        FileUtils.runCallback(callback, new ShareNotifyTask(sharingManager, callback, shares));
    }
}
