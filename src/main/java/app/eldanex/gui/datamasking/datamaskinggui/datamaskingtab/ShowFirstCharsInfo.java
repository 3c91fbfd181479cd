/*
 * Holds how many leading characters to show, starting from the AppWindow default and stored in a
 * map under "showFirstCharsValue".
 */
package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.Map;

public class ShowFirstCharsInfo implements DMConfigurationInfo {

    /**
     * No range is enforced here, so zero and negative values pass through unchanged.
     */
    private int showFirstCharsValue = AppWindow.DEFAULT_SHOW_FIRST_CHARS;

    public int getShowFirstCharsValue() {
        return showFirstCharsValue;
    }

    public void setShowFirstCharsValue(int showFirstCharsValue) {
        this.showFirstCharsValue = showFirstCharsValue;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ShowFirstCharsInfo)) {
            return false;
        }
        ShowFirstCharsInfo that = (ShowFirstCharsInfo) o;
        return showFirstCharsValue == that.showFirstCharsValue;
    }

    @Override
    public void fromMap(Map map) {

        Object showFirstCharsVal = map.get("showFirstCharsValue");

        if (showFirstCharsVal != null) {
            // The cast needs an Integer in the map; any other Number type throws
            // ClassCastException.
            setShowFirstCharsValue((int) showFirstCharsVal);
        }
    }

    @Override
    public void toMap(Map map) {
        map.put("showFirstCharsValue", getShowFirstCharsValue());
    }
}
