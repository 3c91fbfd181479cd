package t3.utils.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * The Gson instance that reads and writes the application's JSON.
 */
public final class GsonProvider {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private GsonProvider() {
    }

    public static Gson getGson() {
        return GSON;
    }
}
