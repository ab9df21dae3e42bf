/*
 * Holds one share target's package, class, label, icon resource and flags in final fields, handed
 * back unchanged by the getters. channelFor builds the "package/class" key from plain names
 * without an instance; for example, com.example.chat with com.example.chat.SendActivity gives
 * com.example.chat/com.example.chat.SendActivity.
 */
package co.garlador.garlador;

import androidx.annotation.NonNull;

/**
 * An activity that takes the share, with its behavior flags.
 */
class ResolvedActivity {

    private final String packageName;
    private final String className;
    private final int flags;
    private final CharSequence label;
    private final int icon;

    ResolvedActivity(String packageName, String className, int flags, CharSequence label, int icon) {
        this.packageName = packageName;
        this.className = className;
        this.flags = flags;
        this.label = label;
        this.icon = icon;
    }

    /**
     * The channel name of an activity: "package/class".
     */
    @NonNull
    static String channelFor(@NonNull String packageName, @NonNull String activityName) {
        return packageName + "/" + activityName;
    }

    String getPackageName() {
        return packageName;
    }

    String getClassName() {
        return className;
    }

    int getFlags() {
        return flags;
    }

    CharSequence getLabel() {
        return label;
    }

    int getIcon() {
        return icon;
    }
}
