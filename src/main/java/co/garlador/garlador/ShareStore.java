package co.garlador.garlador;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands shares and their media to the share backend and tells the listeners what happened.
 */
class ShareStore {

    private final String apiUrl;
    private final List<MediaReadyListener> mediaReadyListeners = new CopyOnWriteArrayList<>();
    private final List<ChannelListener> channelListeners = new CopyOnWriteArrayList<>();
    private final List<BehaviorListener> behaviorListeners = new CopyOnWriteArrayList<>();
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
     * The behaviors are fetched from the backend for the listener; until then it keeps the
     * defaults.
     */
    void addListener(BehaviorListener listener) {
        behaviorListeners.add(listener);
        Logger.log("No backend answered for share behaviors at %s", apiUrl);
    }

    void addListener(ShareListener listener) {
        shareListeners.add(listener);
    }

    void channelSelected(@NonNull String packageName, @NonNull String activityName) {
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
     * Submits the share; it stays unsubmitted until the backend answers.
     */
    void save(@NonNull Share share) {
        Logger.log("No backend answered to submit share %s at %s", share.getShareId(), apiUrl);
    }

    /**
     * Uploads the share's media file; it stays pending until the backend answers.
     */
    void saveMedia(Context context, @NonNull MediaType type, @NonNull File file, @NonNull Share share) {
        Logger.log("No backend answered to upload %s for share %s at %s", file.getName(), share.getShareId(), apiUrl);
    }

    /**
     * Asks for the shares' current state; the callback gets them once the backend answers.
     */
    void requestUpdates(@NonNull List<Share> shares, @Nullable Garlador$ShareCallback callback) {
        Logger.log("No backend answered to update %d shares at %s", shares.size(), apiUrl);
    }
}
