/*
 * Writes the SDK's log lines and collects instrumentation. Timers, spans and sections each push a
 * scope onto a stack held per thread. Every metric, attribute, flag, count or failure recorded on
 * that thread goes into the innermost scope's extras, or becomes a debug line when no scope is
 * open. stopTimer pops the scope, stamps its duration and thread, logs it and passes its Gson JSON
 * to the listener if one is set. Each scope must therefore be closed on the thread that opened it.
 */
package co.garlador.garlador;

import android.util.Log;

import androidx.annotation.Nullable;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;

/**
 * The SDK's log under the tag "Garlador" and its instrumentation: timers, spans and sections open
 * scopes on a per-thread stack, and values recorded while one is open go into its extras.
 */
final class Logger {

    static final String TAG = "Garlador";
    private static volatile Garlador$Listener listener;
    /**
     * Each thread gets its own stack, so scopes on a capture thread and on an encoder thread never
     * mix.
     */
    private static final ThreadLocal<Deque<InstrumentedAction>> scopes = new ThreadLocal<Deque<InstrumentedAction>>() {
        @Override
        protected Deque<InstrumentedAction> initialValue() {
            return new ArrayDeque<>();
        }
    };

    private Logger() {
    }

    @Nullable
    static Garlador$Listener getListener() {
        return listener;
    }

    static void setListener(@Nullable Garlador$Listener l) {
        listener = l;
    }

    private static String format(String message, Object... args) {
        // With no arguments the message is used as is, so a '%' in it is not read as a format.
        // Locale.ENGLISH formats numbers the same whatever the device locale.
        return args == null || args.length == 0 ? message : String.format(Locale.ENGLISH, message, args);
    }

    static void log(String message, Object... args) {
        Log.i(TAG, format(message, args));
    }

    static void logWarning(String message, Object... args) {
        Log.w(TAG, format(message, args));
    }

    static void debug(String message, Object... args) {
        Log.d(TAG, format(message, args));
    }

    /**
     * Java prefers a fixed-arity overload to a varargs one. A call with a string and exactly one
     * more argument therefore binds here and records a value rather than logging a line.
     */
    static void debug(String key, Object value) {
        put(key, value);
    }

    static void logException(Throwable t) {
        Log.e(TAG, "Unexpected exception: " + formatThrowable(t));
    }

    static void reportFailure(Throwable t) {
        put("failure", t.toString());
    }

    static String formatThrowable(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    static void setMetric(String key, Object value) {
        put(key, value);
    }

    static void recordMetric(String key, Object value) {
        put(key, value);
    }

    static void setAttribute(String key, String value) {
        put(key, value);
    }

    static void setFlag(String key, boolean value) {
        put(key, value);
    }

    static void count(String key, int count) {
        put(key, count);
    }

    /**
     * Puts the value into the innermost open scope, or logs it as a line when none is open.
     */
    private static void put(String key, Object value) {
        InstrumentedAction action = scopes.get().peek();
        if (action == null) {
            Log.d(TAG, key + "=" + value);
        } else {
            action.extras.put(key, value);
        }
    }

    static void startTimer(String action) {
        scopes.get().push(new InstrumentedAction(action, "timer"));
    }

    static void startSpan(String action) {
        scopes.get().push(new InstrumentedAction(action, "span"));
    }

    static void beginSection(String action) {
        scopes.get().push(new InstrumentedAction(action, "section"));
    }

    static void endSection() {
        // Pops whatever scope is innermost, whichever kind it was opened as.
        stopTimer();
    }

    /**
     * Closes the innermost scope, logs its text form and hands its JSON to the listener.
     */
    static void stopTimer() {
        InstrumentedAction action = scopes.get().poll();
        if (action == null) {
            logWarning("No open scope to close");
            return;
        }
        // Converts the nanosecond difference to milliseconds: 2,500,000 ns gives 2.5.
        action.timeTakenMs = (System.nanoTime() - action.startNs) / 1e6;
        action.thread = Thread.currentThread().getName();
        Log.d(TAG, action.toString());
        // Read once into a local so a concurrent setListener can't clear it between the check and
        // the call.
        Garlador$Listener l = listener;
        if (l != null) {
            l.onAction(AppComponents.getInstance().getGson().toJson(action));
        }
    }
}
