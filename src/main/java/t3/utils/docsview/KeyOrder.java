package t3.utils.docsview;

import t3.utils.settings.AppSettings;

/**
 * The order in which the tree and table views show a document's keys.
 */
public enum KeyOrder {
    Natural("As stored"),
    Alphabetical("Alphabetical");

    private final String label;

    KeyOrder(String label) {
        this.label = label;
    }

    public static KeyOrder getGlobal() {
        return AppSettings.getInstance().isKeyOrderAlphabetical() ? Alphabetical : Natural;
    }

    @Override
    public String toString() {
        return label;
    }
}
