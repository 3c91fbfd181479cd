/*
 * Holds the fixed string that replaces a masked value, starting from the AppWindow default, and
 * copies it to and from a map under "substitutionStringValue". Equality uses Objects.equals, so
 * two null strings count as equal.
 */
package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.Map;
import java.util.Objects;

/**
 * The fixed string that replaces a value.
 */
public class SubstitutionStringInfo implements DMConfigurationInfo {

    private String substitutionStringValue = AppWindow.DEFAULT_FIXED_STRING;

    public String getSubstitutionStringValue() {
        return substitutionStringValue;
    }

    public void setSubstitutionStringValue(String substitutionStringValue) {
        this.substitutionStringValue = substitutionStringValue;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SubstitutionStringInfo && Objects.equals(substitutionStringValue, ((SubstitutionStringInfo) o).substitutionStringValue);
    }

    @Override
    public void fromMap(Map map) {
        // Only a non-null entry replaces the current string, so this path never sets it to null; a
        // value that is not a String fails the cast.
        Object value = map.get("substitutionStringValue");
        if (value != null) {
            setSubstitutionStringValue((String) value);
        }
    }

    @Override
    public void toMap(Map map) {
        map.put("substitutionStringValue", getSubstitutionStringValue());
    }
}
