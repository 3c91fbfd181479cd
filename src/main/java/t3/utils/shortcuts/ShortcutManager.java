package t3.utils.shortcuts;

/**
 * Holds the program-wide shortcuts, which the main window runs for every key press.
 */
public enum ShortcutManager {
    INSTANCE;

    private final ShortcutRegistry shortcutTable = new ShortcutRegistry();

    public ShortcutRegistry getShortcutTable() {
        return shortcutTable;
    }
}
