/*
 * Thins a recording by repeated halving, so the kept frames stay spread across the whole run, with
 * the first frame always among them.
 */
package co.garlador.garlador;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Drops every other frame until the frames fit into maxFrames.
 */
class TimelapseOverflowStrategy extends LatestOverflowStrategy {

    TimelapseOverflowStrategy(Context appContext) {
        super(appContext);
    }

    @Override
    String getStrategyName() {
        return OverflowStrategy.TIMELAPSE.toString();
    }

    @NonNull
    @Override
    List<File> getFiles() {
        List<File> all = listFrames(recordingFile);
        List<File> kept = all;
        // Each pass keeps indices 0, 2, 4 and so on, which is n/2 rounded up; with 30 frames and
        // maxFrames 12 the count goes 30, 15, 8, leaving 8.
        while (kept.size() > maxFrames) {
            List<File> half = new ArrayList<>();
            for (int i = 0; i < kept.size(); i += 2) {
                half.add(kept.get(i));
            }
            kept = half;
        }
        return keep(all, kept);
    }
}
