/*
 * Gson adapter for FrameOverlay. deserialize picks the kind by which key is present: "filePath"
 * builds an asset overlay, otherwise "drawableResource" builds a drawable overlay, otherwise the
 * result is null. serialize hands the object back to Gson under its concrete class so the
 * subclass's own fields are written, and returns null for any other subclass.
 */
package co.garlador.garlador;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

class FrameOverlay$Serializer implements JsonDeserializer<FrameOverlay>, JsonSerializer<FrameOverlay> {

    @Override
    public FrameOverlay deserialize(JsonElement element, Type type, JsonDeserializationContext context) {
        JsonObject json = element.getAsJsonObject();

        JsonElement filePath = json.get("filePath");
        // When both keys are present, "filePath" wins and "drawableResource" is ignored.
        if (filePath != null) {
            return FrameOverlay.fromAsset(filePath.getAsString());
        }

        JsonElement drawable = json.get("drawableResource");
        if (drawable != null) {
            return FrameOverlay.fromDrawable(drawable.getAsInt());
        }

        return null;
    }

    @Override
    public JsonElement serialize(FrameOverlay overlay, Type type, JsonSerializationContext context) {
        Class<?> clazz = null;
        if (overlay instanceof AssetFrameOverlay) {
            clazz = AssetFrameOverlay.class;
        } else if (overlay instanceof DrawableFrameOverlay) {
            clazz = DrawableFrameOverlay.class;
        } else {
            return null;
        }
        // Serializing under the runtime subclass type makes Gson look up the adapter for that
        // subclass rather than for FrameOverlay.
        return context.serialize(overlay, clazz);
    }
}
