/*
 * Keeps a key-stroke list for each action in an EnumMap, filled with every action's defaults on
 * construction and again at the start of each load. getInstance builds one shared keymap from the
 * keymap settings and registers a listener that reloads it on any settings change. Edits made
 * through add, remove and clear therefore last only until the next change, unless they are written
 * back through toMap. toMap writes only the actions whose strokes differ from their defaults, in
 * the form load reads.
 */
package t3.utils.keymap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.pmw.tinylog.Logger;

import t3.utils.actions.KeyStroke;
import t3.utils.settings.AppSettings;
import t3.utils.settings.SettingsKey;
import t3.utils.shortcuts.Action2;

/**
 * The key strokes of every action: the defaults with the user's changes. In map form (toMap, load)
 * only the changed actions are kept, by name, with their strokes in text form separated by spaces.
 */
public class KeymapManager {

    private static KeymapManager current;

    private final Map<Action2, List<KeyStroke>> shortcuts = new EnumMap<>(Action2.class);

    public KeymapManager() {
        resetToDefaults();
    }

    /** The keymap in use, read from the keymap settings and read again whenever settings change. */
    public static synchronized KeymapManager getInstance() {
        if (current == null) {
            KeymapManager keymap = new KeymapManager();
            SettingsKey settings = AppSettings.getInstance().getKeymapSettings();
            keymap.load(settings.toMap());
            // The listener reloads from the settings key captured here, whichever keys changed.
            AppSettings.getInstance().addChangeListener(keys -> keymap.load(settings.toMap()));
            current = keymap;
        }
        return current;
    }

    public void load(Map<String, ?> map) {
        // Resetting first means actions missing from the map fall back to their defaults, so an
        // empty map gives the default keymap.
        resetToDefaults();
        map.forEach((name, value) -> {
            try {
                Action2 action = Action2.valueOf(name);
                List<KeyStroke> strokes = new ArrayList<>();
                // A blank value splits into one empty string, which is skipped, so the action ends
                // up with no strokes. A value of two stroke texts separated by spaces gives two
                // strokes.
                for (String text : String.valueOf(value).trim().split("\\s+")) {
                    if (!text.isEmpty()) {
                        strokes.add(KeyStroke.parse(text));
                    }
                }
                shortcuts.put(action, strokes);
            } catch (IllegalArgumentException e) {
                // An unknown action name makes valueOf throw, and that entry is skipped with a
                // warning. Because put comes only after the loop, a failed entry leaves the action
                // with its default strokes.
                Logger.warn("Ignoring keymap entry {}={}: {}", name, value, e.getMessage());
            }
        });
    }

    public Map<String, String> toMap() {
        Map<String, String> map = new TreeMap<>();
        shortcuts.forEach((action, strokes) -> {
            if (!strokes.equals(action.getDefaultKeyStrokes())) {
                map.put(action.name(), strokes.stream().map(KeyStroke::toString).collect(Collectors.joining(" ")));
            }
        });
        return map;
    }

    public List<KeyStroke> getShortcuts(Action2 action) {
        // This is a read-only view of the live list, so later edits through the add and remove
        // methods show through it.
        return Collections.unmodifiableList(shortcuts.get(action));
    }

    public void addShortcut(Action2 action, KeyStroke stroke) {
        if (!shortcuts.get(action).contains(stroke)) {
            shortcuts.get(action).add(stroke);
        }
    }

    public void removeShortcut(Action2 action, KeyStroke stroke) {
        shortcuts.get(action).remove(stroke);
    }

    public void clearShortcuts(Action2 action) {
        shortcuts.get(action).clear();
    }

    /** Gives the action its default key strokes again. */
    public void addAction(Action2 action) {
        shortcuts.put(action, new ArrayList<>(action.getDefaultKeyStrokes()));
    }

    public void resetToDefaults() {
        for (Action2 action : Action2.values()) {
            addAction(action);
        }
    }
}
