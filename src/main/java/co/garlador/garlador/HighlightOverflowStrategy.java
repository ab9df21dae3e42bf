/*
 * Keeps a window of recorded frames around the frame where the highest score was registered.
 * registerScoreChange notes the newest captured frame's number when a score beats the peak.
 * getFiles then picks maxFrames frames with that frame at peakLocation of the window. It falls
 * back to LatestOverflowStrategy while there is no peak or all frames fit. serializeData and
 * readData save and restore the peak under the object's lock.
 */
package co.garlador.garlador;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the maxFrames frames around the frame of the highest registered score, with that frame
 * at peakLocation of the window.
 */
class HighlightOverflowStrategy extends LatestOverflowStrategy {

    /**
     * 0.7 is used until attachRecording reads the recording's setting.
     */
    private double peakLocation = 0.7;
    private int peakScore = 0;
    // The number of the frame captured when the highest score was registered; -1 when none was.
    private int peakFrame = -1;

    HighlightOverflowStrategy(Context appContext) {
        super(appContext);
    }

    @Override
    String getStrategyName() {
        return OverflowStrategy.HIGHLIGHT.toString();
    }

    @Override
    void attachRecording(PreviewSettings previewSettings) {
        super.attachRecording(previewSettings);
        peakLocation = previewSettings.getPeakLocation();
    }

    @Override
    synchronized void registerScoreChange(int gameScore) {
        // The first score is always taken, even 0 or below, because peakFrame is still -1. An
        // equal later score keeps the earlier frame.
        if (peakFrame < 0 || gameScore > peakScore) {
            List<File> frames = listFrames(recordingFile);
            peakScore = gameScore;
            // Before any frame exists, the peak is frame 0.
            peakFrame = frames.isEmpty() ? 0 : frameNumber(frames.get(frames.size() - 1));
        }
    }

    @Override
    int getRecordingScore() {
        return computeScore(false);
    }

    @Override
    synchronized int computeScore(boolean isPlaying) {
        return peakScore;
    }

    @NonNull
    @Override
    synchronized List<File> getFiles() {
        List<File> all = listFrames(recordingFile);
        if (peakFrame < 0 || all.size() <= maxFrames) {
            return super.getFiles();
        }
        int peakIndex = all.size() - 1;
        // Finds the first frame numbered at or above the peak. If every frame is lower, the last
        // frame is used.
        for (int i = 0; i < all.size(); i++) {
            if (frameNumber(all.get(i)) >= peakFrame) {
                peakIndex = i;
                break;
            }
        }
        // With maxFrames 10 and peakLocation 0.7, the offset is round(6.3) = 6. A peak at index 20
        // then gives start 14, which puts the peak 7th of the 10 frames.
        int start = peakIndex - (int) Math.round(peakLocation * (maxFrames - 1));
        // The clamp keeps the window inside the list. With 22 frames, start 14 becomes 12, so the
        // peak moves to the 9th position.
        start = Math.max(0, Math.min(start, all.size() - maxFrames));
        // The sublist is copied so it is no longer a view of all.
        return keep(all, new ArrayList<>(all.subList(start, start + maxFrames)));
    }

    @Override
    synchronized JsonObject serializeData(JsonSerializationContext context) {
        JsonObject data = new JsonObject();
        data.addProperty("peakScore", peakScore);
        data.addProperty("peakFrame", peakFrame);
        return data;
    }

    @Override
    synchronized void readData(JsonObject data) {
        // Data without peakFrame leaves the current peak unchanged.
        if (data != null && data.has("peakFrame")) {
            peakScore = data.get("peakScore").getAsInt();
            peakFrame = data.get("peakFrame").getAsInt();
        }
    }
}
