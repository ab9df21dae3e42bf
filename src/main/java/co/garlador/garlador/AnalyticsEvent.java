package co.garlador.garlador;

/**
 * An event the SDK reports, with the session it happened in.
 */
class AnalyticsEvent {

    final String name;
    final String sessionId;
    /**
     * Every event gets its own properties object, so this is never null.
     */
    final AnalyticsEvent$Properties properties = new AnalyticsEvent$Properties();

    AnalyticsEvent(String name, String sessionId) {
        this.name = name;
        this.sessionId = sessionId;
    }
}
