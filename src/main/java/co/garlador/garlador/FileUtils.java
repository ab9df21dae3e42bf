package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

final class FileUtils {

    private FileUtils() {
    }

    static Date now() {
        return new Date(Clock.now());
    }

    /**
     * A handler on a new looper thread of the given name.
     */
    static Handler createLooperHandler(String name) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        // The thread keeps running until its looper is quit by the handler's owner.
        return new Handler(thread.getLooper());
    }

    /**
     * The extension of a file name with its dot, or "" when it has none.
     */
    @NonNull
    static String getExtension(@NonNull String fileName) {
        int dot = fileName.lastIndexOf('.');
        int slash = fileName.lastIndexOf('/');
        // Comparing with the last slash ignores dots in folder names. "a.b/c" gives "", "a/b.gif"
        // gives ".gif", and ".hidden" gives ".hidden". With neither a dot nor a slash, -1 > -1 is
        // false, so the result is "".
        return dot > slash ? fileName.substring(dot) : "";
    }

    @NonNull
    static String getExtension(@NonNull File file) {
        return getExtension(file.getName());
    }

    @NonNull
    static String getAppName(Context context) {
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    /**
     * The folder that keeps media waiting to be uploaded, named after their share ids.
     */
    @NonNull
    static File getMediaDir(Context context) {
        File dir = new File(context.getFilesDir(), "garlador/media");
        // The result of mkdirs is ignored; a folder that couldn't be made shows up as a failure
        // when writing.
        dir.mkdirs();
        return dir;
    }

    @NonNull
    static List<File> sortByLastModified(@NonNull List<File> files, final boolean ascending) {
        // Sorts the given list in place and returns that same list.
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                int c = Long.compare(a.lastModified(), b.lastModified());
                // Long.compare returns -1, 0 or 1, so negating it can't overflow.
                return ascending ? c : -c;
            }
        });
        return files;
    }

    /**
     * Runs the task on the main thread when there is a callback to run it for.
     */
    static void runCallback(@Nullable Object callback, @NonNull Runnable task) {
        if (callback != null) {
            // With a null callback, the task is dropped rather than run.
            new Handler(Looper.getMainLooper()).post(task);
        }
    }

    /**
     * Copies the stream into the output and closes neither.
     */
    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        // read blocks until it has at least one byte or the stream ends, so > 0 stops only at the
        // end.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }

    static void copy(InputStream in, File target) throws IOException {
        OutputStream out = new FileOutputStream(target);
        try {
            copy(in, out);
        } finally {
            // Unlike the stream overload, this one closes both streams.
            out.close();
            in.close();
        }
    }

    /**
     * Writes the config's fallback image (a drawable as PNG, or the asset as it is) to the
     * shared cache folder; null when it has none or writing fails.
     */
    @Nullable
    static File createFallbackFile(Context context, ImmutableShareConfig config) {
        File dir = new File(context.getCacheDir(), "garlador");
        dir.mkdirs();
        try {
            // A drawable resource takes precedence over an asset; 0 means there is no resource.
            if (config.getFallbackImage() != 0) {
                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), config.getFallbackImage());
                // The names are fixed, so each call overwrites the previous fallback file.
                File file = new File(dir, "fallback.png");
                OutputStream out = new FileOutputStream(file);
                try {
                    // decodeResource gives null for drawables that aren't bitmaps, and then no
                    // file is returned. PNG is lossless, so the quality of 100 is ignored.
                    return bitmap != null && bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) ? file : null;
                } finally {
                    out.close();
                }
            }
            String asset = config.getFallbackImageAsset();
            if (asset != null) {
                // Keeps the asset's extension, so the file's type shows in its name.
                File file = new File(dir, "fallback" + getExtension(asset));
                copy(context.getAssets().open(asset), file);
                return file;
            }
        } catch (IOException e) {
            // A failed write is only logged, and the method goes on to return null.
            Logger.logWarning("Failed to write fallback image: %s", e);
        }
        return null;
    }
}
