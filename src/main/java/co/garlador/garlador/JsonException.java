/*
 * An unchecked Gson parse exception, built with a message and an optional cause.
 */
package co.garlador.garlador;

import com.google.gson.JsonParseException;

class JsonException extends JsonParseException {

    JsonException(String message) {
        super(message);
    }

    JsonException(String message, Throwable cause) {
        super(message, cause);
    }
}
