package co.garlador.garlador;

/**
 * Hands pending media and unsubmitted shares to the share store again, and cleans up old
 * activity records.
 */
class StartupTask implements Runnable {

    private final SharingManager sharingManager;

    StartupTask(SharingManager sharingManager) {
        this.sharingManager = sharingManager;
    }

    @Override
    public void run() {
        // One try for all three steps: a RuntimeException in an early step skips the later ones.
        try {
            sharingManager.retryPendingMedia();
            sharingManager.resendIncompleteShares();
            sharingManager.maybeRunCleanup();
        } catch (RuntimeException e) {
            Logger.logException(e);
        }
    }
}
