package co.garlador.garlador;

/**
 * Reports events; until they are sent to the backend, it logs them.
 */
class EventTracker {

    private final String apiUrl;

    EventTracker(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    void track(AnalyticsEvent event) {
        Logger.log("Event for %s: %s", apiUrl, AppComponents.getInstance().getGson().toJson(event));
    }
}
