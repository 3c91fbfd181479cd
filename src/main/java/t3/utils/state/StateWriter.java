/*
 * Writes state as pretty-printed JSON through a Gson tree built by toTree. write turns each map
 * entry into one member of a root object, writes the result to a temporary file and moves it over
 * the target. toJson gives the same form for a single value, which JsonReader.parse reads back.
 * Failures are logged and never thrown to the caller.
 */
package t3.utils.state;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.Map;

import org.pmw.tinylog.Logger;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * Writes the UI state as JSON. Maps, lists, strings, booleans and ints are written as they are;
 * any other value is written with its class name (JsonReader.TYPE_KEY), so it is read back as an
 * object of that class.
 */
public final class StateWriter {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private StateWriter() {
    }

    /** Writes each entry of the map as one member of a JSON object; an entry that can't be written is left out. */
    static void write(Path file, Map<String, ?> entries) {
        // Each entry is converted separately, so one that fails is logged and left out while the
        // rest are written.
        JsonObject root = new JsonObject();
        entries.forEach((key, value) -> {
            try {
                root.add(key, toTree(value));
            } catch (RuntimeException e) {
                Logger.warn(e, "Cannot write the state {}", key);
            }
        });
        // For example, state.json is first written as state.json.tmp in the same folder, so the
        // move can replace it in one step and no half-written file is ever read.
        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        try {
            Files.write(temp, GSON.toJson(root).getBytes(StandardCharsets.UTF_8));
            // Where the file system cannot move atomically, the move throws an IOException, which
            // is logged, and the old file stays.
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            Logger.info("Saved {} UI states to {}", root.size(), file);
        } catch (IOException e) {
            Logger.error(e, "Cannot save the UI state to {}", file);
        }
    }

    /**
     * A failed copy is only logged, and the previous backup stays in place.
     */
    static void copy(Path from, Path to) {
        try {
            Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
            Logger.info("Backed up the UI state to {}", to);
        } catch (IOException e) {
            Logger.error(e, "Cannot back up the UI state to {}", to);
        }
    }

    public static String toJson(Object value) {
        return GSON.toJson(toTree(value));
    }

    private static JsonElement toTree(Object value) {
        if (value == null) {
            return JsonNull.INSTANCE;
        }
        if (value instanceof String) {
            return new JsonPrimitive((String) value);
        }
        if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        }
        // Only ints are written plain, because JsonReader.number reads a small whole number back
        // as an int. A Long 5 is written as {"@class":"java.lang.Long","@value":5}, so it comes
        // back as a Long.
        if (value instanceof Integer) {
            return new JsonPrimitive((Integer) value);
        }
        if (value instanceof Map) {
            JsonObject object = new JsonObject();
            ((Map<?, ?>) value).forEach((k, v) -> object.add(String.valueOf(k), toTree(v)));
            return object;
        }
        if (value instanceof Collection) {
            JsonArray array = new JsonArray();
            ((Collection<?>) value).forEach(v -> array.add(toTree(v)));
            return array;
        }
        // An enum constant with its own body has an anonymous subclass; the declaring class names
        // the enum itself, which Class.forName and Gson can rebuild.
        Class<?> type = value instanceof Enum ? ((Enum<?>) value).getDeclaringClass() : value.getClass();
        JsonObject typed = new JsonObject();
        typed.addProperty(JsonReader.TYPE_KEY, type.getName());
        // Serializing against the chosen type gives the value as that class's fields, which
        // JsonReader turns back into an object of the same class.
        typed.add(JsonReader.VALUE_KEY, GSON.toJsonTree(value, type));
        return typed;
    }
}
