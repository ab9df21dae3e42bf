/*
 * A last-frame overlay read from a drawable resource id. It writes the id to JSON and to the text
 * form under prefix + ".drawableResource".
 */
package co.garlador.garlador;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.io.InputStream;

/**
 * A last-frame overlay from a drawable resource.
 */
class DrawableFrameOverlay extends FrameOverlay {

    @SerializedName("drawableResource")
    final int resourceId;

    DrawableFrameOverlay(int resourceId) {
        this.resourceId = resourceId;
    }

    @Override
    InputStream openStream(Context context) {
        // Returns the resource's raw bytes, and the caller closes the stream. An unknown id throws
        // Resources.NotFoundException.
        return context.getResources().openRawResource(resourceId);
    }

    @Override
    public void writeToJson(@NonNull JsonObject output, @NonNull String prefix) {
        output.addProperty(prefix + ".drawableResource", resourceId);
    }

    @Override
    public void appendToBuilder(@NonNull StringBuilder builder, @NonNull String prefix) {
        // The id is appended as a bare number. Unlike an asset path, it is not quoted.
        builder.append(prefix).append(".drawableResource=").append(resourceId);
    }
}
