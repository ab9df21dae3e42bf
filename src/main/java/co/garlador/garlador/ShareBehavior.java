package co.garlador.garlador;

import java.util.Map;

/**
 * The behavior flags per share target for one sharing strategy; a null strategy marks an entry
 * whose strategy could not be read.
 */
class ShareBehavior {

    ShareBehavior$Strategy strategy;
    /**
     * Keyed by share target; each value holds that target's behavior flags.
     */
    Map<String, Integer> behaviorMap;
}
