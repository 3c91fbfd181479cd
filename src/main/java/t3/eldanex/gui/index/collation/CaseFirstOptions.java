/*
 * Gives the combo entries for a collation's caseFirst option and checks a value against them.
 */
package t3.eldanex.gui.index.collation;

import java.util.Map;

/**
 * The values of a collation's caseFirst option.
 */
public final class CaseFirstOptions {

    private CaseFirstOptions() {
    }

    public static Map getCaseFirstMapForDropdown() {
        return CollationUtils.options("upper", "lower", "off");
    }

    public static boolean hasCaseFirst(String value) {
        // The check is against the labels: "(not set)" passes but the empty string does not.
        return getCaseFirstMapForDropdown().containsKey(value);
    }
}
