/*
 * Builds the share intent through SharingManager and starts it from the given activity, timed as a
 * "share-start" scope. The constructor only stores values; all work happens in run.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Prepares the share on the share thread and starts ShareActivity with its chooser.
 */
class StartShareTask implements Runnable {

    private final SharingManager sharingManager;
    /**
     * Must come from System.nanoTime, since run subtracts it from that clock and divides by
     * 1000000 to get whole milliseconds.
     */
    private final long startNs;
    private final ImmutableShareConfig config;
    private final Uri baseUrl;
    private final String[] packageHints;
    private final Bundle extras;
    private final Activity activity;

    StartShareTask(SharingManager sharingManager, long startNs, ImmutableShareConfig config, Uri baseUrl,
                   String[] packageHints, Bundle extras, Activity activity) {
        this.sharingManager = sharingManager;
        this.startNs = startNs;
        this.config = config;
        this.baseUrl = baseUrl;
        this.packageHints = packageHints;
        this.extras = extras;
        this.activity = activity;
    }

    @Override
    public void run() {
        Logger.startTimer("share-start");
        try {
            Intent intent = sharingManager.createShareIntent(config, baseUrl, packageHints, extras);
            activity.startActivity(intent);
            Logger.setMetric("sinceStartMs", (System.nanoTime() - startNs) / 1000000);
        } catch (RuntimeException e) {
            Logger.logException(e);
            // Cleared here because ShareActivity, which clears it in its finally, may never have
            // started.
            SharingManager.resetShareInProgress();
        } finally {
            // Closing in finally keeps the timer scope balanced even when starting the share
            // fails.
            Logger.stopTimer();
        }
    }
}
