/*
 * Holds one Gson, built once in a static field and returned by getGson to every caller, that
 * writes only fields marked @Expose and writes an ObjectId as its hex string rather than as a
 * nested object.
 */
package t3.utils.json;

import java.io.IOException;

import org.bson.types.ObjectId;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

/**
 * The Gson instance that reads and writes the application's JSON (the team-sharing server's):
 * only fields marked @Expose, ObjectIds as their hex strings.
 */
public final class GsonProvider {

    /**
     * HTML escaping is off, so characters such as < and = are written as they are instead of as
     * unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().excludeFieldsWithoutExposeAnnotation()
            .registerTypeAdapter(ObjectId.class, new TypeAdapter<ObjectId>() {
                @Override
                public void write(JsonWriter out, ObjectId id) throws IOException {
                    if (id == null) out.nullValue(); else out.value(id.toHexString());
                }

                @Override
                public ObjectId read(JsonReader in) throws IOException {
                    // A JSON null has to be consumed with nextNull, because nextString fails on a
                    // NULL token.
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                        return null;
                    }
                    return new ObjectId(in.nextString());
                }
            }).create();

    private GsonProvider() {
    }

    public static Gson getGson() {
        return GSON;
    }
}
