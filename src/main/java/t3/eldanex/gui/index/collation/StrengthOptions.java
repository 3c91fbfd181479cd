package t3.eldanex.gui.index.collation;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The comparison levels of a collation's strength option.
 */
public final class StrengthOptions {

    private StrengthOptions() {
    }

    /** Labels in combo order mapped to the strength; "(not set)" maps to an empty string. */
    public static Map getStrengthMapForDropDownOptions() {
        Map map = new LinkedHashMap();
        map.put("(not set)", "");
        map.put("1 - Primary", 1);
        map.put("2 - Secondary", 2);
        map.put("3 - Tertiary (default)", 3);
        map.put("4 - Quaternary", 4);
        map.put("5 - Identical", 5);
        return map;
    }

    public static boolean hasStrength(Integer strength) {
        return strength != null && strength >= 1 && strength <= 5;
    }
}
