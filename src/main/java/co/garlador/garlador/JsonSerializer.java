package co.garlador.garlador;

import com.google.gson.Gson;

/**
 * Reads and writes JSON with the Gson that AppComponents builds.
 */
class JsonSerializer {

    private final Gson gson;

    JsonSerializer(Gson gson) {
        this.gson = gson;
    }

    String serialize(Object value) {
        return gson.toJson(value);
    }

    /**
     * Any failure to read the JSON comes out as a JsonException.
     */
    <T> T deserialize(String json, Class<T> type) throws JsonException {
        try {
            return gson.fromJson(json, type);
        } catch (JsonException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new JsonException("Failed to read " + type.getSimpleName() + " JSON", e);
        }
    }
}
