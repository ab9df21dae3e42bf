/*
 * Static entry points that forward to the SDK's shared services. init must run first. It builds
 * the AppComponents instance and the SharingManager, and the other methods use them without null
 * checks. Recording and preview calls go to the RecordingManager, sharing calls go to the
 * SharingManager, and the listener goes to Logger.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/**
 * The SDK's start: what a game engine calls.
 */
@Keep
public final class Garlador {

    /**
     * volatile because init sets it while other threads may read it.
     */
    private static volatile SharingManager sharingManager;

    private Garlador() {
    }

    /**
     * Sets the SDK up with the API URL of the game's share backend.
     */
    @Keep
    public static void init(@NonNull Context context, @NonNull String apiUrl) {
        // Every init replaces both the components and the sharing manager, and the manager is
        // built with the application context.
        sharingManager = new SharingManager(AppComponents.create(context, apiUrl).getContext());
    }

    @Keep
    public static void setListener(@Nullable Garlador$Listener listener) {
        Logger.setListener(listener);
    }

    @Keep
    @NonNull
    public static PreviewData getPreviewData(@NonNull Context context, @NonNull String recordingId) {
        // Prepares the recording from a config that carries only its id, then builds the preview
        // data from the result.
        return PreviewData.create(context, AppComponents.getInstance().getRecordingManager().prepare(new RecordingConfig().id(recordingId)));
    }

    @Keep
    @NonNull
    public static GifImageView createPreview(@NonNull Context context, @NonNull String recordingId) {
        // The view is built from the same preview data that getPreviewData returns.
        return GifImageView.create(context, getPreviewData(context, recordingId));
    }

    @Keep
    public static void setupOpenGL(int glesVersion, double retinaFactor) {
        // Replaces the recording manager's screen capture with an OpenGL one, passing both
        // arguments through unchanged.
        AppComponents.getInstance().getRecordingManager().setScreenCapture(new OpenGLScreenCapture(glesVersion, retinaFactor));
    }

    @Keep
    public static void startRecording(@NonNull RecordingConfig config) {
        AppComponents.getInstance().getRecordingManager().start(config);
    }

    @Keep
    public static void stopRecording() {
        AppComponents.getInstance().getRecordingManager().stop();
    }

    @Keep
    public static void registerScoreChange(int score) {
        AppComponents.getInstance().getRecordingManager().registerScoreChange(score);
    }

    @Keep
    public static int getRecordingScore() {
        return AppComponents.getInstance().getRecordingManager().getRecordingScore();
    }

    @Keep
    public static void setShareConfig(@Nullable ShareConfig config) {
        sharingManager.setShareConfig(config);
    }

    @Keep
    public static void startShare(@NonNull Activity activity, @Nullable ShareConfig config, @NonNull Uri baseUrl) {
        sharingManager.startShare(activity, config, baseUrl);
    }

    @Keep
    public static void startMailShare(@NonNull Activity activity, @Nullable ShareConfig config, @NonNull Uri baseUrl) {
        sharingManager.startMailShare(activity, config, baseUrl);
    }

    @Keep
    @NonNull
    public static List<Share> getShares(@Nullable Garlador$ShareCallback callback, @Nullable Garlador$ShareFilter filter) {
        return sharingManager.getShares(callback, filter);
    }

    @Keep
    public static void removeShares(@NonNull Garlador$ShareFilter filter) {
        sharingManager.removeShares(filter);
    }
}
