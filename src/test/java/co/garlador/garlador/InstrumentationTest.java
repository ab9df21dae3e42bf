/*
 * Checks the Logger's action output: a timer, span or section collects metrics, flags and debug
 * fields, and on close it sends one JSON action to the Garlador listener and writes one log line
 * under the tag Garlador. setUp points the SDK at a local port where the behaviors fetch fails,
 * waits out that failure, installs a listener that records each JSON action, and clears the log so
 * that each test sees only its own lines.
 */
package co.garlador.garlador;

import static org.junit.Assert.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InstrumentationTest {
    /**
     * Actions are kept in emit order, and inner scopes close and emit before outer ones.
     */
    final List<String> actions = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Garlador.init(RuntimeEnvironment.getApplication(), "http://127.0.0.1:1/api");
        ShareBackendTest.drain(); // the failed behaviors fetch logs off this thread
        Garlador.setListener(new Garlador$Listener() {
            @Override
            public void onAction(String json) {
                actions.add(json);
            }
        });
        // Cleared after drain so the failed fetch's warning is not left in the log.
        ShadowLog.clear();
    }

    @After
    public void tearDown() {
        Garlador.setListener(null);
    }

    /**
     * Expects at least one log line under the tag; with none, the index is -1 and get throws.
     */
    static String lastLog() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Garlador");
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void timedScopeGivesJsonAndText() {
        Logger.startTimer("share-start");
        Logger.setMetric("sinceStartMs", 5);
        Logger.debug("shareConfig", new ShareConfig().message("say \"hi\"").fallbackImageAsset("a/b.png").merge(null));
        Logger.stopTimer();
        JsonObject json = JsonParser.parseString(actions.get(0)).getAsJsonObject();
        assertEquals("share-start", json.get("action").getAsString());
        assertEquals("timer", json.get("frequencyClass").getAsString());
        assertEquals(Thread.currentThread().getName(), json.get("thread").getAsString());
        assertTrue(json.get("timeTakenMs").getAsDouble() >= 0);
        assertEquals(5, json.get("sinceStartMs").getAsInt());
        assertEquals("path", json.get("shareConfig.fallback").getAsString());
        assertEquals(".png", json.get("shareConfig.fallbackExt").getAsString());
        assertEquals("say \"hi\"", json.get("shareConfig.message").getAsString());
        assertEquals("LINK", json.get("shareConfig.strategy").getAsString());
        assertEquals(0, json.get("shareConfig.dataSize").getAsInt());
        assertFalse(json.has("shareConfig.modalTitle"));
        // There are ten keys: action, frequencyClass, thread, timeTakenMs, sinceStartMs and five
        // shareConfig fields; the null modalTitle and url are left out of the JSON but appear as
        // null in the text line.
        assertEquals(10, json.size());
        // In the text form, timeTakenMs has exactly three decimals and strings are quoted with
        // inner quotes escaped; the Java literal doubles every regex backslash.
        assertTrue(lastLog(), lastLog().matches("action=share-start timeTakenMs=\\d+\\.\\d{3} thread=\"" + Thread.currentThread().getName()
                + "\" frequencyClass=timer sinceStartMs=5 shareConfig.dataSize=0 shareConfig.fallback=path "
                + "shareConfig.fallbackExt=.png shareConfig.message=\"say \\\\\"hi\\\\\"\" shareConfig.modalTitle=null "
                + "shareConfig.strategy=LINK shareConfig.url=null"));
    }

    @Test
    public void scopeRules() {
        Logger.setFlag("outside", true);
        // A flag set with no open scope is only logged and is never sent as an action.
        assertEquals("outside=true", lastLog());
        Logger.stopTimer();
        // Closing with nothing open only logs this message and sends no action.
        assertEquals("No open scope to close", lastLog());
        Logger.startSpan("outer");
        Logger.beginSection("inner");
        Logger.count("n", 2);
        Logger.setAttribute("gone", null);
        Logger.endSection();
        Logger.setFlag("ok", false);
        Logger.stopTimer();
        // Each scope is sent on its own, the inner section on endSection and the outer span on
        // stopTimer; values stay in the scope that was open when they were set, so only the inner
        // scope has n, and the null attribute gone is dropped.
        assertEquals(2, actions.size());
        JsonObject inner = JsonParser.parseString(actions.get(0)).getAsJsonObject();
        assertEquals("section", inner.get("frequencyClass").getAsString());
        assertEquals(2, inner.get("n").getAsInt());
        assertFalse(inner.has("gone"));
        JsonObject outer = JsonParser.parseString(actions.get(1)).getAsJsonObject();
        assertEquals("span", outer.get("frequencyClass").getAsString());
        assertFalse(outer.get("ok").getAsBoolean());
        assertFalse(outer.has("n"));
        Garlador.setListener(null);
        // With the listener removed, closing a scope sends no action, so the count stays at 2.
        Logger.startTimer("quiet");
        Logger.stopTimer();
        assertEquals(2, actions.size());
    }
}
