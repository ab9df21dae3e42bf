/*
 * Receives the broadcast naming the app the user picked in a share chooser and passes that app's
 * package and class name to the share store. If the extra is missing or the app components don't
 * exist yet, it logs a warning and stops.
 */
package co.garlador.garlador;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.Keep;

/**
 * Hears which target was chosen in the chooser and passes it to the channel listeners.
 */
@Keep
public class IntentSelectedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName component = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
        AppComponents components = AppComponents.getInstance();
        if (component == null || components == null) {
            Logger.logWarning("Chosen share target unknown");
            return;
        }
        components.getShareStore().channelSelected(component.getPackageName(), component.getClassName());
    }
}
