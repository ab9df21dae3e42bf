package co.garlador.garlador;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;

/**
 * The kinds of media a recording is shared as.
 */
enum MediaType {
    GIF(".gif"),
    PNG(".png"),
    MP4(".mp4");

    /**
     * The H.264 MIME type, used both to find an encoder and to create one.
     */
    static final String AVC = "video/avc";
    private static Boolean mp4Supported;
    final String extension;

    MediaType(String extension) {
        this.extension = extension;
    }

    /**
     * The recording's media file of this kind, in the recording's folder.
     */
    @NonNull
    File getFile(Context context, String recordingId, @Nullable String basePath) {
        // Without a base path, AppComponents must be set up to find the recording's folder.
        File dir = basePath != null ? new File(basePath) : AppComponents.getInstance().getRecordingManager().getRecordingDir(recordingId);
        return new File(dir, "media" + extension);
    }

    /**
     * MP4 needs an H.264 encoder (and the Image input of API 21); GIF and PNG are always written.
     */
    boolean isSupported(Context context) {
        if (this != MP4) {
            return true;
        }
        // The codec scan runs once per process; the lock stops concurrent first calls from both
        // scanning.
        synchronized (MediaType.class) {
            if (mp4Supported == null) {
                mp4Supported = false;
                // MediaCodecList(int), getCodecInfos and MediaCodec.getInputImage all need API 21,
                // so older devices never get MP4.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                        if (!info.isEncoder()) {
                            continue;
                        }
                        for (String type : info.getSupportedTypes()) {
                            // Any one encoder listing video/avc, in any letter case, is enough.
                            mp4Supported |= type.equalsIgnoreCase(AVC);
                        }
                    }
                }
            }
            return mp4Supported;
        }
    }
}
