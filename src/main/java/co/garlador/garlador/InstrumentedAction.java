/*
 * Times one scope of SDK work from its construction and collects extras in insertion order.
 * toString renders everything as one line of key=value pairs. JsonWritable extras write their own
 * keys, using the extra's key as the prefix.
 */
package co.garlador.garlador;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One timed scope of the SDK's work with the values recorded while it was open.
 */
class InstrumentedAction {

    final String action;
    final String frequencyClass;
    /**
     * LinkedHashMap keeps the extras in the order they were added when printed.
     */
    final Map<String, Object> extras = new LinkedHashMap<>();
    /**
     * nanoTime is monotonic, so elapsed times stay correct when the wall clock changes.
     */
    final long startNs = System.nanoTime();
    double timeTakenMs;
    String thread;

    InstrumentedAction(String action, String frequencyClass) {
        this.action = action;
        this.frequencyClass = frequencyClass;
    }

    static void appendValue(@NonNull StringBuilder builder, @Nullable String value) {
        if (value == null) {
            builder.append("null");
        } else {
            // Only double quotes are escaped. For example, a"b becomes "a\"b".
            builder.append('"').append(value.replace("\"", "\\\"")).append('"');
        }
    }

    /**
     * The text form: the fixed fields, then each extra as key=value.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("action=").append(action)
                .append(String.format(Locale.ENGLISH, " timeTakenMs=%.3f", timeTakenMs))
                .append(" thread=");
        appendValue(sb, thread);
        sb.append(" frequencyClass=").append(frequencyClass);
        for (Map.Entry<String, Object> e : extras.entrySet()) {
            Object value = e.getValue();
            sb.append(" ");
            // Such a value writes its own key. For example, an overlay under key "overlay" prints
            // overlay.filePath=...
            if (value instanceof JsonWritable) {
                ((JsonWritable) value).appendToBuilder(sb, e.getKey());
            } else if (value instanceof String) {
                sb.append(e.getKey()).append("=");
                appendValue(sb, (String) value);
            } else {
                // Other values print through String.valueOf, so null prints as null and numbers
                // print bare.
                sb.append(e.getKey()).append("=").append(value);
            }
        }
        return sb.toString();
    }
}
