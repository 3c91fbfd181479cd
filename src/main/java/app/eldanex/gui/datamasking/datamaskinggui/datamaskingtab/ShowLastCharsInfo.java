/*
 * Holds how many trailing characters of a string stay unmasked, copies it to and from a map under
 * "showLastCharsValue", and compares instances by that count alone.
 */
package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.Map;
import java.util.Objects;

/**
 * How many characters stay visible at the end of a string.
 */
public class ShowLastCharsInfo implements DMConfigurationInfo {

    private int showLastCharsValue = AppWindow.DEFAULT_SHOW_LAST_CHARS;

    public int getShowLastCharsValue() {
        return showLastCharsValue;
    }

    public void setShowLastCharsValue(int showLastCharsValue) {
        this.showLastCharsValue = showLastCharsValue;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ShowLastCharsInfo && Objects.equals(showLastCharsValue, ((ShowLastCharsInfo) o).showLastCharsValue);
    }

    @Override
    public void fromMap(Map map) {
        // Without the key the count keeps its current value, the AppWindow default on a fresh
        // instance; the value must be an Integer for the cast to succeed.
        Object value = map.get("showLastCharsValue");
        if (value != null) {
            setShowLastCharsValue((int) value);
        }
    }

    @Override
    public void toMap(Map map) {
        map.put("showLastCharsValue", getShowLastCharsValue());
    }
}
