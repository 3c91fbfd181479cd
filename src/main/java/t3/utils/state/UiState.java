package t3.utils.state;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.pmw.tinylog.Logger;

/**
 * UI values kept across sessions outside the component states: ui.json in the state folder of
 * the JsonReader store, read at start and written at exit.
 */
public enum UiState {
    INSTANCE;

    private final Map<String, Object> values = new LinkedHashMap<>();

    public void load() {
        values.clear();
        Path file = getFile();
        if (!Files.exists(file)) {
            return;
        }
        try {
            values.putAll((Map<String, Object>) JsonReader.parse(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)));
        } catch (Exception e) {
            Logger.error(e, "Cannot read the UI state from {}", file);
        }
    }

    public void save() {
        StateWriter.write(getFile(), values);
    }

    private Path getFile() {
        return JsonReader.getInstance().getDirectory().resolve("ui.json");
    }
}
