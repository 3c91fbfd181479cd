package t3.utils.settings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out the named groups of settings, one instance per name.
 */
public final class SettingsRegistry {

    private static final SettingsRegistry INSTANCE = new SettingsRegistry();

    private final Map<String, SettingsKey> nodes = new ConcurrentHashMap<>();

    private SettingsRegistry() {
    }

    public static SettingsRegistry getInstance() {
        return INSTANCE;
    }

    public SettingsKey node(String name) {
        return nodes.computeIfAbsent(name, SettingsKey::new);
    }
}
