package co.garlador.garlador;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The date format of stored shares: ISO 8601 in UTC with milliseconds.
 */
class ShareDateFormat extends SimpleDateFormat {

    private ShareDateFormat() {
        super("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * SimpleDateFormat is not thread-safe, so each caller gets its own instance.
     */
    static ShareDateFormat create() {
        return new ShareDateFormat();
    }
}
