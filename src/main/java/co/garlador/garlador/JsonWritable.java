package co.garlador.garlador;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

/**
 * A value that writes itself as prefixed keys into an action's JSON and text form.
 */
interface JsonWritable {

    /**
     * Every key is written under the given prefix.
     */
    void writeToJson(@NonNull JsonObject output, @NonNull String prefix);

    void appendToBuilder(@NonNull StringBuilder builder, @NonNull String prefix);
}
