/*
 * Formats and parses ISO 8601 timestamps in UTC. Parsing tries the millisecond pattern first and
 * the seconds-only one after it.
 */
package co.garlador.garlador;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * ISO 8601 dates in UTC, with or without milliseconds.
 */
final class DateParsing {

    private static final String SECONDS = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    private static final String MILLIS = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private DateParsing() {
    }

    /**
     * A new formatter on every call, since SimpleDateFormat keeps state and is not thread-safe.
     * Locale.US keeps the digits ASCII.
     */
    private static SimpleDateFormat formatOf(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    static String format(Date date, boolean millis) {
        return formatOf(millis ? MILLIS : SECONDS).format(date);
    }

    static Date parse(String date, ParsePosition position) throws ParseException {
        // The starting offset is saved so the second attempt can begin from the same place.
        int start = position.getIndex();
        Date parsed = formatOf(MILLIS).parse(date, position);
        if (parsed == null) {
            // Rewinds the position so the seconds pattern reads from the original start.
            position.setIndex(start);
            parsed = formatOf(SECONDS).parse(date, position);
        }
        if (parsed == null) {
            // The error index comes from the seconds-only attempt.
            throw new ParseException("Unparseable date: " + date, position.getErrorIndex());
        }
        return parsed;
    }
}
