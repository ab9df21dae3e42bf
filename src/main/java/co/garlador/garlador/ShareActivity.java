/*
 * The activity is only a launch point for the chooser, and it closes at once, since finish runs in
 * every path.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Keep;

/**
 * Starts the chooser it is given, then finishes and clears the share in progress.
 */
@Keep
public class ShareActivity extends Activity {

    /**
     * Set from System.nanoTime before this activity starts, because onCreate subtracts it from
     * that clock; for example, 250000000 ns gives 250 ms.
     */
    static volatile long startNanos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Intent chooser = getIntent().getParcelableExtra("EXTRA_SHARE_INTENT");
            // With no chooser, nothing starts, but the share is still logged, reset and finished.
            if (chooser != null) {
                startActivity(chooser);
            }
            Logger.log("Share %s opened in %d ms", getIntent().getStringExtra("EXTRA_SHARE_ID"), (System.nanoTime() - startNanos) / 1000000);
        } catch (RuntimeException e) {
            Logger.logException(e);
        } finally {
            SharingManager.resetShareInProgress();
            finish();
        }
    }
}
