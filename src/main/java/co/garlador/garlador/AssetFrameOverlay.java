/*
 * A last-frame overlay read from an asset path. It writes the same path to JSON and to the text
 * form under prefix + ".filePath".
 */
package co.garlador.garlador;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.InputStream;

/**
 * A last-frame overlay from an image in the app's assets, by its path there.
 */
class AssetFrameOverlay extends FrameOverlay {

    /**
     * This makes Gson's own serialization use the key "filePath" as well.
     */
    @SerializedName("filePath")
    final String asset;

    AssetFrameOverlay(String asset) {
        this.asset = asset;
    }

    @Override
    InputStream openStream(Context context) throws IOException {
        // The caller closes the stream. AssetManager.open throws IOException when the path does
        // not exist.
        return context.getAssets().open(asset);
    }

    @Override
    public void writeToJson(@NonNull JsonObject output, @NonNull String prefix) {
        output.addProperty(prefix + ".filePath", asset);
    }

    @Override
    public void appendToBuilder(@NonNull StringBuilder builder, @NonNull String prefix) {
        builder.append(prefix).append(".filePath=");
        // With prefix "overlay" and path a"b.png, this appends overlay.filePath="a\"b.png".
        InstrumentedAction.appendValue(builder, asset);
    }
}
