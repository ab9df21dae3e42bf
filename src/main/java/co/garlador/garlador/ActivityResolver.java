/*
 * Queries the package manager for activities that handle ACTION_SEND of an MP4 or a GIF, attaches
 * each one's behavior flags, and orders them by how many times each was chosen, highest first.
 * Choices live in a private SharedPreferences file as "count,lastChosenMs" under the activity's
 * channel key. recordSelection raises the count and stamps the time, and cleanup drops entries
 * whose last choice is more than 30 days old. resolve reads the counts once per call, so a
 * selection recorded afterwards only changes the order on the next resolve.
 */
package co.garlador.garlador;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds the activities that take a shared clip, most often chosen first, and keeps how often
 * each was chosen ("count,lastChosenMs" per channel).
 */
class ActivityResolver {

    /**
     * 30 days is 2,592,000,000 ms, which is more than an int can hold, so the leading long literal
     * keeps the product from overflowing.
     */
    private static final long MAX_RECORD_AGE_MS = 30L * 24 * 60 * 60 * 1000;
    private final Context context;
    private final SharedPreferences selections;

    ActivityResolver(Context context) {
        this.context = context;
        selections = context.getSharedPreferences("garlador-activity-selections", Context.MODE_PRIVATE);
    }

    /**
     * A missing channel reads as "0,0": never chosen, at time 0. Index 0 is the count and index 1
     * the last choice in ms. A stored value without two comma-separated numbers makes this throw.
     */
    private long[] record(String channel) {
        String[] parts = selections.getString(channel, "0,0").split(",");
        return new long[]{Long.parseLong(parts[0]), Long.parseLong(parts[1])};
    }

    /**
     * The flags for an activity: its channel's entry, else its package's, else the catch-all.
     */
    private static int flagsFor(Map<String, Integer> behaviors, String packageName, String channel) {
        Integer flags = behaviors.get(channel);
        if (flags == null) {
            flags = behaviors.get(packageName);
        }
        if (flags == null) {
            flags = behaviors.get(BehaviorDefaults.ANY);
        }
        // An empty map, or one with no matching key, gives 0, so no flag bits are set.
        return flags == null ? 0 : flags;
    }

    @NonNull
    List<ResolvedActivity> resolve(boolean video, @NonNull Map<String, Integer> behaviors) {
        PackageManager pm = context.getPackageManager();
        // The video flag only picks the MIME type to query with.
        Intent intent = new Intent(Intent.ACTION_SEND).setType(video ? "video/mp4" : "image/gif");
        List<ResolvedActivity> activities = new ArrayList<>();
        // Counts are cached by channel so the comparator does not parse preferences on every
        // comparison. The map is final so the anonymous comparator can read it.
        final Map<String, Long> counts = new HashMap<>();
        for (ResolveInfo info : pm.queryIntentActivities(intent, 0)) {
            ActivityInfo activity = info.activityInfo;
            String channel = ResolvedActivity.channelFor(activity.packageName, activity.name);
            // Two results with the same channel share one entry, so they always sort together.
            counts.put(channel, record(channel)[0]);
            activities.add(new ResolvedActivity(activity.packageName, activity.name,
                    flagsFor(behaviors, activity.packageName, channel), info.loadLabel(pm), info.getIconResource()));
        }
        Collections.sort(activities, new Comparator<ResolvedActivity>() {
            @Override
            public int compare(ResolvedActivity a, ResolvedActivity b) {
                // b is compared before a, which sorts in descending order. For example, counts 5
                // and 3 put the 5 first. Collections.sort is stable, so ties keep the package
                // manager's order.
                return Long.compare(counts.get(ResolvedActivity.channelFor(b.getPackageName(), b.getClassName())),
                        counts.get(ResolvedActivity.channelFor(a.getPackageName(), a.getClassName())));
            }
        });
        return activities;
    }

    synchronized void recordSelection(@NonNull String packageName, @NonNull String activityName) {
        String channel = ResolvedActivity.channelFor(packageName, activityName);
        // Synchronized so two selections of one channel cannot both read count n and both write
        // n+1. apply updates the in-memory preferences at once and writes to disk later.
        selections.edit().putString(channel, (record(channel)[0] + 1) + "," + Clock.now()).apply();
    }

    /**
     * Forgets the activities not chosen for 30 days.
     */
    synchronized void cleanup() {
        SharedPreferences.Editor editor = selections.edit();
        for (String channel : selections.getAll().keySet()) {
            // Removes entries whose last choice is over 30 days old. An entry never chosen has
            // time 0, so it is always removed.
            if (Clock.now() - record(channel)[1] > MAX_RECORD_AGE_MS) {
                editor.remove(channel);
            }
        }
        // One apply commits all of the removals together.
        editor.apply();
    }
}
