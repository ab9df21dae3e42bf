/*
 * Converts Share objects to and from JSON for Gson. deserialize rebuilds the referral code from
 * either an "id" or a "shareId" key, constructs the Share, and then replaces its defaults with any
 * optional keys present. serialize writes the keys that deserialize reads. The referral code
 * provider is taken from AppComponents when the serializer is created, so AppComponents must be
 * ready before that.
 */
package co.garlador.garlador;

import android.net.Uri;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

class ShareSerializer implements JsonDeserializer<Share>, JsonSerializer<Share> {
    /**
     * The map type used to read the "data" metadata. ShareConfig also uses it to parse data given
     * as a JSON string.
     */
    final static Type dataMapType = new DataMapTypeToken().getType();
    private final ReferralCodeProvider referralCodeProvider = AppComponents.getInstance().getReferralCodeProvider();

    @Override
    public Share deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) {
        ShareDateFormat dateFormat = ShareDateFormat.create();

        JsonObject data = jsonElement.getAsJsonObject();
        // A missing url falls back to "/", the same value Share uses when it has no URL.
        String url = data.get("url") != null ? data.get("url").getAsJsonPrimitive().getAsString() : "/";
        Map<String, Object> dataMap = new HashMap<>();

        if (data.get("data") != null) {
            dataMap = context.deserialize(data.get("data").getAsJsonObject(), dataMapType);
        }

        ReferralCode referralCode;
        final JsonElement id = data.get("id");
        if (id != null) {
            // The "id" form holds the full compact referral code, which the provider turns back
            // into a ReferralCode.
            referralCode = referralCodeProvider.createFromId(id.getAsJsonPrimitive().getAsString());
        } else {
            final JsonElement shareId = data.get("shareId");
            if (shareId != null) {
                // Only the share id is known here, so the user id is read from stored preferences
                // when it is needed.
                referralCode = new ReferralCode(null, shareId.getAsJsonPrimitive().getAsString());
            } else {
                // A share with neither key cannot be rebuilt, so the whole read fails.
                throw new JsonException("Serialized share missing one of the required properties id or shareId");
            }
        }
        // The constructor sets state SENT and both timestamps to now. The optional keys below
        // overwrite these only when present.
        final Share share = new Share(Uri.parse(url), dataMap, referralCode);

        if (data.get("state") != null) {
            share.setState(context.deserialize(data.get("state"), ShareState.class));
        }

        if (data.get("createdAt") != null) {
            // DateFormat.parse with a ParsePosition returns null instead of throwing when the text
            // does not match, so an unreadable date becomes null.
            share.setCreatedAt(dateFormat.parse(data.get("createdAt").getAsJsonPrimitive().getAsString(), new ParsePosition(0)));
        }
        if (data.get("updatedAt") != null) {
            share.setUpdatedAt(dateFormat.parse(data.get("updatedAt").getAsJsonPrimitive().getAsString(), new ParsePosition(0)));
        }
        if (data.get("isSubmitted") != null) {
            share.setSubmitted(data.get("isSubmitted").getAsJsonPrimitive().getAsBoolean());
        }
        if (data.get("gifState") != null) {
            // Any gifState value marks the share as a fallback. This matches serialize, which only
            // ever writes "fallback".
            share.markAsFallback();
        }
        if (data.get("mediaId") != null) {
            share.setMediaId(data.get("mediaId").getAsString());
        }
        JsonElement baseUrlJson = data.get("baseUrl");
        if (baseUrlJson != null) {
            share.setBaseUrl(baseUrlJson.getAsString());
        }
        return share;
    }

    @Override
    public JsonElement serialize(Share share, Type type, JsonSerializationContext context) {
        SimpleDateFormat dateFormat = ShareDateFormat.create();

        JsonObject serialized = new JsonObject();

        {
            // The id
            final ReferralCode referralCode = share.getReferralCode();
            final JsonPrimitive value;
            final String key;
            // Matches deserialize: with a resolvable user id, the full compact code goes under
            // "id"; otherwise only the share id goes under "shareId".
            if (referralCode.hasUserId()) {
                key = "id";
                value = new JsonPrimitive(referralCode.toString());
            } else {
                key = "shareId";
                value = new JsonPrimitive(referralCode.getShareId());
            }
            serialized.add(key, value);
        }

        serialized.add("url", new JsonPrimitive(share.getUrl().toString()));
        serialized.add("state", context.serialize(share.getState(), ShareState.class));
        serialized.add("isSubmitted", new JsonPrimitive(share.isSubmitted()));
        // Unset timestamps are written as JSON null, not left out.
        serialized.add("createdAt", share.getCreatedAt() != null ? new JsonPrimitive(dateFormat.format(share.getCreatedAt())) : JsonNull.INSTANCE);
        serialized.add("updatedAt", share.getUpdatedAt() != null ? new JsonPrimitive(dateFormat.format(share.getUpdatedAt())) : JsonNull.INSTANCE);
        if (share.isFallback()) {
            serialized.add("gifState", new JsonPrimitive("fallback"));
        }
        // mediaId and baseUrl are written only when set, and deserialize skips them when they are
        // absent.
        if (share.getMediaId() != null) {
            serialized.add("mediaId", new JsonPrimitive(share.getMediaId()));
        }
        serialized.add("data", context.serialize(share.getData()));
        String baseUrl = share.getBaseUrl();
        if (baseUrl != null) {
            serialized.add("baseUrl", new JsonPrimitive(baseUrl));
        }
        return serialized;
    }
}
