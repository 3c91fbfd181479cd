package t3.utils;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.pmw.tinylog.Logger;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

/**
 * Reads and writes a settings file: a map of strings, numbers, booleans, lists and maps kept as
 * JSON. Whole numbers come back as Integer when they fit, else as Long.
 */
public final class SettingsFiles {

    private static final Type MAP_TYPE = new TypeToken<LinkedHashMap<String, Object>>() { }.getType();

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().setObjectToNumberStrategy(in -> {
        String text = in.nextString();
        try {
            long value = Long.parseLong(text);
            return value == (int) value ? Integer.valueOf((int) value) : (Number) Long.valueOf(value);
        } catch (NumberFormatException e) {
            return Double.valueOf(text);
        }
    }).create();

    private SettingsFiles() {
    }

    /**
     * The map in the file, or null when the file is missing or can't be read.
     */
    public static Map<String, Object> read(Path file) {
        if (file == null || !Files.isRegularFile(file)) {
            return null;
        }
        try {
            return GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), MAP_TYPE);
        } catch (Exception e) {
            Logger.error(e, "Cannot read settings file " + file);
            return null;
        }
    }

    public static boolean write(Path file, Map<?, ?> map) {
        if (file == null) {
            return false;
        }
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(map), StandardCharsets.UTF_8);
            return true;
        } catch (IOException | RuntimeException e) {
            Logger.error(e, "Cannot write settings file " + file);
            return false;
        }
    }
}
