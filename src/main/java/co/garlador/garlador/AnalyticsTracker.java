package co.garlador.garlador;

import java.util.UUID;

/**
 * Holds the id of this start of the SDK.
 */
class AnalyticsTracker {

    /**
     * Random per instance, so each new AppComponents starts a new session id.
     */
    private final String sessionId = UUID.randomUUID().toString();

    String getSessionId() {
        return sessionId;
    }
}
