/*
 * Gson type token for a map of string keys to arbitrary values.
 */
package co.garlador.garlador;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

class DataMapTypeToken extends TypeToken<Map<String, Object>> {
}
