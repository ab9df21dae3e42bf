/*
 * Converts BaseOverflowStrategy objects to and from a Gson object holding a "name" string and a
 * "data" object. deserialize picks a concrete subclass from the name, builds it with the Context
 * given to the constructor, then lets that instance fill itself through readData. serialize does
 * the reverse with getStrategyName and serializeData, so each subclass owns the layout of its own
 * "data" part.
 */
package co.garlador.garlador;

import android.content.Context;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

class BaseOverflowStrategy$Serializer implements JsonDeserializer<BaseOverflowStrategy>, JsonSerializer<BaseOverflowStrategy> {

    /**
     * Passed to every strategy built during deserialization.
     */
    private final Context context;

    public BaseOverflowStrategy$Serializer(Context context) {
        this.context = context;
    }

    @Override
    public BaseOverflowStrategy deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext jsonContext) {
        JsonObject strategy = json.getAsJsonObject();
        // A missing "name" member makes get return null, so getAsString throws here.
        String name = strategy.get("name").getAsString();
        JsonObject data = strategy.getAsJsonObject("data");
        BaseOverflowStrategy resultStrategy;
        // Only exact matches with LATEST or HIGHLIGHT select those classes; any other name,
        // including an unknown one, yields a TimelapseOverflowStrategy.
        if (name.equals(OverflowStrategy.LATEST.toString())) {
            resultStrategy = new LatestOverflowStrategy(context);
        } else if (name.equals(OverflowStrategy.HIGHLIGHT.toString())) {
            resultStrategy = new HighlightOverflowStrategy(context);
        } else {
            resultStrategy = new TimelapseOverflowStrategy(context);
        }

        // Runs after construction so the subclass sets up its own state; data is whatever
        // getAsJsonObject returned, null when "data" is absent.
        resultStrategy.readData(data);

        return resultStrategy;
    }

    @Override
    public JsonElement serialize(BaseOverflowStrategy baseOverflowStrategy, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject strategyObject = new JsonObject();
        strategyObject.addProperty("name", baseOverflowStrategy.getStrategyName());

        // The parameter named context here is the Gson serialization context, not the Android
        // Context field, and it is handed to the subclass for nested values.
        JsonObject data = baseOverflowStrategy.serializeData(context);
        strategyObject.add("data", data);

        return strategyObject;
    }
}
