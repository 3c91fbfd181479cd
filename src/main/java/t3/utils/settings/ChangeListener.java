package t3.utils.settings;

import java.util.Set;

/**
 * Told about changed settings, by the keys that changed.
 */
@FunctionalInterface
public interface ChangeListener {

    void settingsChanged(Set<String> keys);
}
