/*
 * Abstract base for the recording overflow strategies, with a factory that maps each
 * OverflowStrategy constant to its subclass. Subclasses supply their name, how they attach to a
 * recording, scoring, the file list, frame count, a JSON round trip through serializeData and
 * readData, and release. The base keeps the application Context and the recording file. Score
 * reading and score updates default to logging a warning, so only subclasses that override them
 * take part in scoring.
 */
package co.garlador.garlador;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;

import java.io.File;
import java.util.List;

abstract class BaseOverflowStrategy {

    protected final Context appContext;
    /**
     * Never assigned in the base; getRecordingFile returns whatever a subclass stored here.
     */
    protected File recordingFile;

    /**
     * Unmatched constants fall back to LATEST with a warning; a null strategy throws
     * NullPointerException at the switch.
     */
    static BaseOverflowStrategy create(Context appContext, OverflowStrategy strategy) {
        switch (strategy) {
            case TIMELAPSE:
                return new TimelapseOverflowStrategy(appContext);
            case HIGHLIGHT:
                return new HighlightOverflowStrategy(appContext);
            case LATEST:
                return new LatestOverflowStrategy(appContext);
            default:
                Logger.logWarning("Invalid overflow strategy given, using latest instead");
                return new LatestOverflowStrategy(appContext);
        }
    }

    protected BaseOverflowStrategy(Context appContext) {
        this.appContext = appContext;
    }

    abstract String getStrategyName();

    abstract void attachRecording(PreviewSettings previewSettings);

    /**
     * Default for strategies without scoring: logs the strategy name and reports 0.
     */
    int getRecordingScore() {
        Logger.logWarning("getRecordingScore called for recording not using the highlightoverflow strategy (was %s)", getStrategyName());
        return 0;
    }

    void registerScoreChange(int gameScore) {
        Logger.logWarning("RegisterScoreChange was called incorrectly, the current recording does not use the highlight overflow strategy (was %s)", getStrategyName());
    }

    abstract int computeScore(boolean isPlaying);

    @NonNull
    abstract List<File> getFiles();

    abstract int getFrameCount();

    @NonNull
    File getRecordingFile() {
        return recordingFile;
    }

    abstract JsonObject serializeData(JsonSerializationContext context);

    abstract void readData(JsonObject data);

    abstract void release();
}
