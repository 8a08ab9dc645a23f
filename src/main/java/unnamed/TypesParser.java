/*
 * Turns a place's "types" JSON array into a Realm list of strings, keeping their order. A missing
 * field or a non-array value gives an empty list.
 */
package unnamed;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.realm.RealmList;

/**
 * Reads the category keys of a place from its "types" array. A missing or null "types" gives an
 * empty list.
 */
public class TypesParser {

    public TypesParser() {
    }

    public RealmList<String> parseTypes(JsonObject place) {
        RealmList<String> types = new RealmList<>();
        // Checking isJsonArray also skips a "types" value that is an object or a primitive.
        if (place.has("types") && place.get("types").isJsonArray()) {
            for (JsonElement type : place.getAsJsonArray("types")) {
                // Each element is read as a string and added in array order.
                types.add(type.getAsString());
            }
        }
        return types;
    }
}
