/*
 * Converts PreviewSettings to and from a flat Gson JSON object. deserialize first builds a
 * RecordingConfig from the recording keys, wraps it in a PreviewSettings, and then applies the
 * preview-only keys: frame rate, media id, size and finish date. serialize writes the same keys
 * back from the settings' getters. Nested values (overflow strategy, crop rect, frame overlay) are
 * passed to the Gson context, so adapters for those types must be registered on the same Gson
 * instance.
 */
package co.garlador.garlador;

import android.graphics.Rect;

import androidx.annotation.Nullable;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;

class RecordingSerializer implements
    JsonDeserializer<PreviewSettings>, JsonSerializer<PreviewSettings> {

    /**
     * Returns null when the key is absent or the date text cannot be parsed. A parse failure is
     * only logged, so a bad date gives settings without a finish date instead of failing the whole
     * read.
     */
    @Nullable
    private Date parseDate(JsonObject json, String key) {
        JsonElement dateJsonElement = json.get(key);
        if (dateJsonElement == null) {
            return null;
        }

        String dateString = dateJsonElement.getAsString();
        if (dateString == null) {
            return null;
        }

        Date parsed = null;
        try {
            // serialize writes this key with DateParsing.format, so both directions use the same
            // date helper; parsing starts at index 0 of the string.
            parsed = DateParsing.parse(dateString, new ParsePosition(0));
        } catch (ParseException e) {
            Logger.log("Failed to parse recording date: ");
        }

        return parsed;
    }

    @Override
    public PreviewSettings deserialize(
        JsonElement jsonElement,
        Type type,
        JsonDeserializationContext context)
    {
        JsonObject json = jsonElement.getAsJsonObject();

        RecordingConfig config = new RecordingConfig();
        // Nested objects go through the Gson context, so the adapters registered for
        // BaseOverflowStrategy and Rect are used.
        BaseOverflowStrategy overflowStrategy = context.deserialize(
            json.get("overflowStrategy"), BaseOverflowStrategy.class);
        Rect cropRect = context.deserialize(json.get("cropRect"), Rect.class);
        // These keys are required: json.get returns null for a missing key, so the chained getAs
        // call throws and deserialization fails. peakLocation is read as a double and the other
        // numbers as ints.
        config
            .setBaseOverflowStrategy(overflowStrategy)
            .id(json.get("identifier").getAsString())
            .setCropRect(cropRect)
            .frameRate(json.get("targetFrameRate").getAsInt())
            .lastFrameDelay(json.get("lastFrameDelay").getAsInt())
            .maxFrames(json.get("maxFrames").getAsInt())
            .playbackFrameRate(json.get("targetPlaybackFrameRate").getAsInt())
            .peakLocation(json.get("peakLocation").getAsDouble());

        // Only one overlay source is applied, in this order: a URL asset, then a drawable resource
        // id, then a serialized FrameOverlay object. serialize writes only the lastFrameOverlay
        // form, so the first two keys appear only in JSON not written by this class.
        if (json.has("lastFrameOverlayUrl")) {
            String url = json.get("lastFrameOverlayUrl").getAsString();
            config.lastFrameOverlayAsset(url);
        } else if (json.has("lastFrameOverlayImage")) {
            int imageResourceId = json.get("lastFrameOverlayImage").getAsInt();
            // A resource id of 0 counts as no overlay and leaves the config unchanged.
            if (imageResourceId != 0) {
                config.lastFrameOverlay(imageResourceId);
            }
        } else if (json.has("lastFrameOverlay")) {
            FrameOverlay lastFrameOverlay = context.deserialize(
                json.get("lastFrameOverlay"), FrameOverlay.class);
            config.setFrameOverlay(lastFrameOverlay);
        }

        PreviewSettings previewSettings = new PreviewSettings(config, false);
        previewSettings.setFrameRate(json.get("frameRate").getAsInt());
        // mediaId is optional here, while frameRate, width and height are required.
        if (json.has("mediaId")) {
            previewSettings.setMediaId(json.get("mediaId").getAsString());
        }
        previewSettings.setSize(
            json.get("width").getAsInt(),
            json.get("height").getAsInt());
        // Passes null when dateFinished is missing or unreadable.
        previewSettings.setDateFinished(parseDate(json, "dateFinished"));

        return previewSettings;
    }

    @Override
    public JsonElement serialize(
        PreviewSettings previewSettings,
        Type type,
        JsonSerializationContext context)
    {
        JsonObject json = new JsonObject();

        // The strategy is serialized against its declared base type, so Gson picks the adapter for
        // BaseOverflowStrategy rather than one for the runtime subclass.
        json.add("overflowStrategy",
            context.serialize(previewSettings.getOverflowStrategy(), BaseOverflowStrategy.class));
        json.add("cropRect", context.serialize(previewSettings.getCropRect()));
        json.addProperty("identifier", previewSettings.getRecordingId());
        json.addProperty("targetFrameRate", previewSettings.getTargetFrameRate());
        json.addProperty("lastFrameDelay", previewSettings.getLastFrameDelayMs());
        json.addProperty("targetPlaybackFrameRate", previewSettings.getTargetPlaybackFrameRate());
        json.addProperty("maxFrames", previewSettings.getMaxFrames());
        json.addProperty("width", previewSettings.getWidth());
        json.addProperty("height", previewSettings.getHeight());
        Date dateFinished = previewSettings.getDateFinished();
        // dateFinished is left out when unset, and deserialize reads that back as null.
        if (dateFinished != null) {
            json.addProperty("dateFinished", DateParsing.format(dateFinished, true));
        }
        json.addProperty("peakLocation", previewSettings.getPeakLocation());

        // A null overlay leaves the key out, and deserialize then sets no overlay.
        FrameOverlay lastFrameOverlay = previewSettings.getLastFrameOverlay();
        if (lastFrameOverlay != null) {
            json.add("lastFrameOverlay", context.serialize(lastFrameOverlay));
        }

        json.addProperty("frameRate", previewSettings.getFrameRate());
        json.addProperty("mediaId", previewSettings.getMediaId());

        return json;
    }
}
