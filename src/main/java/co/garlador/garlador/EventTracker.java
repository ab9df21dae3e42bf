package co.garlador.garlador;

import java.io.IOException;

/**
 * Posts the events to the backend, off the caller's thread; an event that fails is logged.
 */
class EventTracker {

    private final String apiUrl;

    EventTracker(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    void track(final AnalyticsEvent event) {
        // AppComponents must exist first. The single-thread executor sends events in the order
        // they were tracked.
        AppComponents.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ShareStore.request("POST", apiUrl + "/events", "application/json; charset=utf-8", ShareStore.json(event));
                } catch (IOException e) {
                    // Only IOException is caught. The event is not retried, so it is lost.
                    Logger.logWarning("Event %s not sent to %s: %s", event.name, apiUrl, e);
                }
            }
        });
    }
}
