/*
 * Keeps three listener lists and sends shares, media and share queries to the backend over HTTP,
 * each on the shared executor. Media-ready and channel events reach their listeners at once on the
 * caller's thread, while share listeners hear of a share only after its POST succeeds. Behavior
 * listeners are not kept: each registration triggers a single fetch and gets at most one answer.
 * Every network call goes through request, which throws IOException on any status outside 2xx, and
 * the tasks log failures instead of passing them on.
 */
package co.garlador.garlador;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands shares and their media to the share backend and tells the listeners what happened.
 */
class ShareStore {

    /**
     * Used both to encode request JSON and to decode answers, so both directions agree on the
     * charset.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private final String apiUrl;
    /**
     * Copy-on-write lists let listeners be added on one thread while an executor task iterates
     * over them; each loop walks a snapshot, so a listener added during a loop waits for the next
     * event.
     */
    private final List<MediaReadyListener> mediaReadyListeners = new CopyOnWriteArrayList<>();
    private final List<ChannelListener> channelListeners = new CopyOnWriteArrayList<>();
    private final List<ShareListener> shareListeners = new CopyOnWriteArrayList<>();

    ShareStore(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    void addListener(MediaReadyListener listener) {
        mediaReadyListeners.add(listener);
    }

    void addListener(ChannelListener listener) {
        channelListeners.add(listener);
    }

    /**
     * The behaviors are fetched from the backend for the listener; until then, or when the fetch
     * fails, it keeps the defaults.
     */
    void addListener(final BehaviorListener listener) {
        // The listener is not stored; each call sends one GET to the behaviors endpoint.
        execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ShareBehavior[] behaviors = AppComponents.getInstance().getJsonSerializer()
                            .deserialize(request("GET", apiUrl + "/behaviors", null, null), ShareBehavior[].class);
                    // A null array reaches the listener as null, not as an empty list, so
                    // listeners must handle null.
                    listener.onShareBehaviors(behaviors == null ? null : Arrays.asList(behaviors));
                } catch (IOException | JsonException e) {
                    Logger.logWarning("Share behaviors not fetched from %s: %s", apiUrl, e);
                }
            }
        });
    }

    void addListener(ShareListener listener) {
        shareListeners.add(listener);
    }

    void channelSelected(@NonNull String packageName, @NonNull String activityName) {
        // Listeners run in the order they were added, synchronously on the caller's thread.
        for (ChannelListener listener : channelListeners) {
            listener.onChannelSelected(packageName, activityName);
        }
    }

    void mediaReady(@NonNull File file, @NonNull Share share) {
        for (MediaReadyListener listener : mediaReadyListeners) {
            listener.onMediaReady(file, share);
        }
    }

    /**
     * Submits the share; once the backend has it, the share listeners hear that it is submitted.
     * On failure it stays unsubmitted and is sent again at the next start.
     */
    void save(@NonNull final Share share) {
        execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The answer body is ignored; only a 2xx status counts as success, and only
                    // then do the listeners run.
                    request("POST", apiUrl + "/shares", "application/json; charset=utf-8", json(share));
                    for (ShareListener listener : shareListeners) {
                        // Each listener gets its own immutable single-element list.
                        listener.onSharesSubmitted(Collections.singletonList(share));
                    }
                } catch (IOException e) {
                    Logger.logWarning("Share %s not submitted to %s: %s", share.getShareId(), apiUrl, e);
                }
            }
        });
    }

    /**
     * Uploads the share's pending media file, which goes once the backend has it; on failure it
     * stays pending for the next start.
     */
    void saveMedia(Context context, @NonNull final MediaType type, @NonNull final File file, @NonNull final Share share) {
        execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A missing file throws FileNotFoundException here, which is an IOException,
                    // so it is logged like a failed upload.
                    InputStream in = new FileInputStream(file);
                    try {
                        // The resource name is the share id followed directly by type.extension,
                        // with no separator added between them.
                        request("PUT", apiUrl + "/media/" + share.getShareId() + type.extension, "application/octet-stream", in);
                    } finally {
                        in.close();
                    }
                    // Reached only after request returned; a failed delete is only logged and does
                    // not count as a failed upload.
                    if (!file.delete()) {
                        Logger.logWarning("Failed to delete file: %s", file.getAbsolutePath());
                    }
                } catch (IOException e) {
                    Logger.logWarning("Media %s not uploaded to %s: %s", file.getName(), apiUrl, e);
                }
            }
        });
    }

    /**
     * Asks for the shares' current state; the callback gets the shares the backend answered with.
     */
    void requestUpdates(@NonNull final List<Share> shares, @Nullable final Garlador$ShareCallback callback) {
        execute(new Runnable() {
            @Override
            public void run() {
                // Referral codes are joined with commas; for example, codes ab and cd give
                // "ab,cd".
                StringBuilder ids = new StringBuilder();
                for (Share share : shares) {
                    ids.append(ids.length() > 0 ? "," : "").append(share.getReferralCode());
                }
                try {
                    Share[] updated = AppComponents.getInstance().getJsonSerializer().deserialize(
                            request("GET", apiUrl + "/shares?ids=" + URLEncoder.encode(ids.toString(), "UTF-8"), null, null), Share[].class);
                    // A null answer is turned into a JsonException so it is logged like a parse
                    // failure and the callback never runs.
                    if (updated == null) {
                        throw new JsonException("No shares in the answer");
                    }
                    // With no callback, the request is still sent, but its answer is dropped.
                    if (callback != null) {
                        callback.onSharesUpdated(Arrays.asList(updated));
                    }
                } catch (IOException | JsonException e) {
                    Logger.logWarning("Shares not updated from %s: %s", apiUrl, e);
                }
            }
        });
    }

    /**
     * The backend is called off the caller's thread, one call at a time.
     */
    private static void execute(Runnable task) {
        AppComponents.getInstance().getExecutor().execute(task);
    }

    /**
     * The whole value is serialized into memory first, so request copies from a fully buffered
     * UTF-8 stream.
     */
    static InputStream json(Object value) {
        return new ByteArrayInputStream(AppComponents.getInstance().getJsonSerializer().serialize(value).getBytes(UTF8));
    }

    /**
     * Sends the body, if any, to the backend and returns its answer; an answer other than 2xx
     * fails.
     */
    static String request(String method, String url, @Nullable String type, @Nullable InputStream body) throws IOException {
        // openConnection does not connect yet; the method, timeouts and headers must be set before
        // output is opened or the response code is read.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            // Connecting and each read wait are capped at 15 s, so a stalled backend ends the task
            // with an IOException instead of holding the executor.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // GET calls pass a null body and send nothing; setDoOutput must come before
            // getOutputStream whenever there is a body.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", type);
                OutputStream out = connection.getOutputStream();
                try {
                    FileUtils.copy(body, out);
                } finally {
                    // Closing the output ends the body before the response code is read.
                    out.close();
                }
            }
            int code = connection.getResponseCode();
            // Integer division groups codes by hundred: 204 gives 2 and passes, while 304 gives 3
            // and 404 gives 4, and both of those throw.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " for " + method + " " + url);
            }
            // The whole answer is buffered and then decoded as UTF-8.
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            try {
                FileUtils.copy(in, answer);
            } finally {
                in.close();
            }
            return new String(answer.toByteArray(), UTF8);
        } finally {
            // Runs even when the status check or a stream throws, so the connection is always
            // released.
            connection.disconnect();
        }
    }
}
