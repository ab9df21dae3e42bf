/*
 * Gson serializer that flattens an InstrumentedAction into one JSON object: four fixed fields
 * first, then each non-null extra. JsonWritable extras write their own keys using the extra's key
 * as prefix, booleans and numbers keep their JSON types, and anything else is stored as its
 * toString.
 */
package co.garlador.garlador;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Map;

class InstrumentedActionSerializer implements JsonSerializer<InstrumentedAction> {
  @Override
  public JsonElement serialize(InstrumentedAction src, Type type, JsonSerializationContext ctx) {
    final JsonObject result = new JsonObject();
    result.addProperty("action", src.action);
    result.addProperty("timeTakenMs", src.timeTakenMs);
    result.addProperty("thread", src.thread);
    result.addProperty("frequencyClass", src.frequencyClass);
    // Extras are added after the fixed fields, so an extra with a key such as "action" replaces
    // that field.
    for (Map.Entry<String, Object> e : src.extras.entrySet()) {
      String key = e.getKey();
      Object value = e.getValue();
      // Null extras are skipped, so their keys are absent rather than JSON null.
      if (value == null) {
        continue;
      }
      // An extra "share" holding an ImmutableShareConfig yields keys like "share.dataSize" and
      // "share.strategy" rather than a nested object.
      if (value instanceof JsonWritable) {
        ((JsonWritable)value).writeToJson(result, key);
      } else if (value instanceof Boolean) {
        result.addProperty(key, (Boolean)value);
      } else if (value instanceof Number) {
        result.addProperty(key, (Number)value);
      } else {
        result.addProperty(key, value.toString());
      }
    }
    return result;
  }
}
