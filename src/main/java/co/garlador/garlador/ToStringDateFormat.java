package co.garlador.garlador;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The readable local date form used by toString.
 */
class ToStringDateFormat extends SimpleDateFormat {

    /**
     * Uses the device's time zone, unlike ShareDateFormat, which fixes UTC.
     */
    ToStringDateFormat() {
        super("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    }
}
