/*
 * Overflow strategy that keeps only the newest frames in a recording's folder. listFrames collects
 * the files named as a number plus ".jpg" and sorts them by that number. getFiles keeps the last
 * maxFrames and deletes the rest from disk, so every call to getFiles or getFrameCount can remove
 * files. attachRecording must run first to set the folder and the limit. It keeps no score and
 * stores no data of its own.
 */
package co.garlador.garlador;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Keeps the newest maxFrames frames.
 */
class LatestOverflowStrategy extends BaseOverflowStrategy {

    /**
     * The limit is one frame until attachRecording reads the recording's own limit.
     */
    int maxFrames = 1;

    LatestOverflowStrategy(Context appContext) {
        super(appContext);
    }

    /**
     * The frame number of a "n.jpg" file.
     */
    static int frameNumber(File file) {
        String name = file.getName();
        // Cuts the four-character ".jpg" ending, so "12.jpg" gives 12. A name without a number
        // before that ending throws NumberFormatException.
        return Integer.parseInt(name.substring(0, name.length() - 4));
    }

    /**
     * The recording's frames in capture order.
     */
    @NonNull
    static List<File> listFrames(File dir) {
        File[] files = dir == null ? null : dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File d, String name) {
                return name.matches("\\d+\\.jpg");
            }
        });
        List<File> frames = files == null ? new ArrayList<File>() : new ArrayList<>(Arrays.asList(files));
        // Sorts by number, so 10.jpg comes after 9.jpg, not after 1.jpg as a sort by name would
        // put it.
        Collections.sort(frames, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Integer.compare(frameNumber(a), frameNumber(b));
            }
        });
        return frames;
    }

    /**
     * Deletes the frames that are not kept and returns the kept ones.
     */
    static List<File> keep(List<File> all, List<File> kept) {
        for (File file : all) {
            if (!kept.contains(file) && !file.delete()) {
                Logger.logWarning("Failed to delete frame %s", file);
            }
        }
        return kept;
    }

    @Override
    String getStrategyName() {
        return OverflowStrategy.LATEST.toString();
    }

    @Override
    void attachRecording(PreviewSettings previewSettings) {
        recordingFile = previewSettings.getPath() == null ? null : new File(previewSettings.getPath());
        maxFrames = previewSettings.getMaxFrames();
    }

    @Override
    int computeScore(boolean isPlaying) {
        return 0;
    }

    @NonNull
    @Override
    List<File> getFiles() {
        List<File> all = listFrames(recordingFile);
        // With 5 frames and maxFrames 3, subList(2, 5) keeps the last three and the first two are
        // deleted. When there are fewer frames than the limit, max(0, ...) keeps them all.
        return keep(all, new ArrayList<>(all.subList(Math.max(0, all.size() - maxFrames), all.size())));
    }

    @Override
    int getFrameCount() {
        return getFiles().size();
    }

    @Override
    JsonObject serializeData(JsonSerializationContext context) {
        return new JsonObject();
    }

    @Override
    void readData(JsonObject data) {
    }

    @Override
    void release() {
    }
}
