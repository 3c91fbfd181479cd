/*
 * Gives the combo entries for a collation's alternate option and checks a value against them.
 */
package t3.eldanex.gui.index.collation;

import java.util.Map;

/**
 * The values of a collation's alternate option.
 */
public final class AlternateOptions {

    private AlternateOptions() {
    }

    public static Map getAlternateMapForDropdown() {
        return CollationUtils.options("non-ignorable", "shifted");
    }

    public static boolean hasAlternate(String value) {
        // Keys are labels that equal their values, so "(not set)" passes here but the empty string
        // does not.
        return getAlternateMapForDropdown().containsKey(value);
    }
}
