/*
 * Keeps one named group of settings as text in a concurrent map, filled once from the group's file
 * when the instance is built. Every change through put, load or reset ends in changed, which
 * rewrites the whole file and fires a change event for the group's name. Typed getters and putters
 * only convert to and from that text.
 */
package t3.utils.settings;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.math.NumberUtils;

import t3.utils.AppDirectories;
import t3.utils.SettingsFiles;

/**
 * A named group of settings kept as text in its own file in the settings folder. Each change is
 * written at once and reported to the settings listeners under the group's name.
 */
public class SettingsKey {

    private final String name;
    /**
     * Values are kept only as strings, and ConcurrentHashMap rejects null values, which is why put
     * removes the key instead of storing null.
     */
    private final Map<String, String> values = new ConcurrentHashMap<>();

    SettingsKey(String name) {
        this.name = name;
        Map<String, Object> stored = SettingsFiles.read(file());
        if (stored != null) {
            // A null result from the file leaves the group empty; other values are turned into
            // text with String.valueOf.
            stored.forEach((k, v) -> values.put(k, String.valueOf(v)));
        }
    }

    public String get(String key) {
        return values.get(key);
    }

    public String get(String key, String defaultValue) {
        return values.getOrDefault(key, defaultValue);
    }

    public void put(String key, Object value) {
        // Null clears the key; either way each single put rewrites the file and notifies
        // listeners.
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, String.valueOf(value));
        }
        changed();
    }

    /**
     * The stored number, or 0 when there is none.
     */
    public int getInt(String key) {
        // NumberUtils.toInt gives 0 for a missing or non-numeric value, e.g. "abc" -> 0, so a
        // stored 0 looks the same as no value.
        return NumberUtils.toInt(values.get(key));
    }

    public void putInt(String key, int value) {
        put(key, value);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = values.get(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public void putBoolean(String key, boolean value) {
        put(key, value);
    }

    public List<UUID> getConnectionKeys(String key) {
        // A missing key gives "", whose split is [""], which the filter drops, so the result is an
        // empty list; a malformed entry makes UUID.fromString throw.
        return Arrays.stream(get(key, "").split(",")).filter(s -> !s.isEmpty()).map(UUID::fromString).collect(Collectors.toList());
    }

    public void saveConnectionKeys(String key, Collection<UUID> ids) {
        put(key, ids.stream().map(UUID::toString).collect(Collectors.joining(",")));
    }

    /**
     * The stored sash weights, or null when there are none.
     */
    public int[] getWeights(String key) {
        String value = values.get(key);
        // Weights are comma-separated text, e.g. "30,70" -> {30, 70}; a non-numeric part throws
        // NumberFormatException.
        return value == null ? null : Arrays.stream(value.split(",")).mapToInt(Integer::parseInt).toArray();
    }

    public void putWeights(String key, int[] weights) {
        put(key, Arrays.stream(weights).mapToObj(String::valueOf).collect(Collectors.joining(",")));
    }

    public Map<String, String> toMap() {
        return new HashMap<>(values);
    }

    /**
     * Replaces all values of the group with the given ones.
     */
    public void load(Map<String, ?> map) {
        values.clear();
        map.forEach((k, v) -> values.put(k, String.valueOf(v)));
        changed();
    }

    public void reset() {
        values.clear();
        changed();
    }

    public void save() {
        // The TreeMap writes keys in sorted order.
        SettingsFiles.write(file(), new TreeMap<>(values));
    }

    private void changed() {
        // The file is written before listeners hear of the change.
        save();
        AppSettings.getInstance().fireChanged(name);
    }

    private Path file() {
        return AppDirectories.getSettingsPath(name + ".settings");
    }
}
