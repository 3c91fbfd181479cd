/*
 * Gives the combo entries for a collation's maxVariable option and checks a value against them.
 */
package t3.eldanex.gui.index.collation;

import java.util.Map;

/**
 * The values of a collation's maxVariable option.
 */
public final class MaxVariableOptions {

    private MaxVariableOptions() {
    }

    public static Map getMaxVariableMapForDropDown() {
        return CollationUtils.options("punct", "space");
    }

    public static boolean hasMaxVariable(String value) {
        // The check is against the labels, so "(not set)" passes while the empty string fails.
        return getMaxVariableMapForDropDown().containsKey(value);
    }
}
