package t3.utils.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Reads fields of JSON objects.
 */
public final class JsonFields {

    private JsonFields() {
    }

    /** The field's value; null when it is missing or JSON null. */
    public static JsonElement getElement(JsonObject object, String name) {
        JsonElement element = object == null ? null : object.get(name);
        return element == null || element.isJsonNull() ? null : element;
    }
}
