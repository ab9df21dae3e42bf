/*
 * Receives a list of share behaviors, which may be null.
 */
package co.garlador.garlador;

import androidx.annotation.Nullable;

import java.util.List;

interface BehaviorListener {

    void onShareBehaviors(@Nullable List<ShareBehavior> behaviors);
}
