/*
 * Given the package and activity of the share target that was picked.
 */
package co.garlador.garlador;

import androidx.annotation.NonNull;

interface ChannelListener {

    void onChannelSelected(@NonNull String packageName, @NonNull String activityName);
}
