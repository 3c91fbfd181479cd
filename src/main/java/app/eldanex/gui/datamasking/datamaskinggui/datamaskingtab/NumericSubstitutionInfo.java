/*
 * Holds the single number used for numeric substitution, starting from the AppWindow default and
 * stored in a map under "numericSubstitutionValue".
 */
package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.Map;

public class NumericSubstitutionInfo implements DMConfigurationInfo {

    private double numericSubstitutionValue = AppWindow.DEFAULT_NUMERIC_VALUE;


    public double getNumericSubstitutionValue() {
        return numericSubstitutionValue;
    }
    public void setNumericSubstitutionValue(double numericSubstitutionValue) {
        this.numericSubstitutionValue = numericSubstitutionValue;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NumericSubstitutionInfo)) {
            return false;
        }
        NumericSubstitutionInfo that = (NumericSubstitutionInfo) o;
        // Compares the doubles with ==, so NaN never equals itself, while 0.0 and -0.0 count as
        // equal.
        return numericSubstitutionValue == that.numericSubstitutionValue;
    }

    @Override
    public void fromMap(Map map) {

        Object numericSubstitutionVal = map.get("numericSubstitutionValue");

        if (numericSubstitutionVal != null) {
            // Going through Number rather than a direct cast accepts an Integer, Long or Double in
            // the map; for example, an Integer 5 is stored as 5.0.
            setNumericSubstitutionValue(((Number) numericSubstitutionVal).doubleValue());
        }
    }

    @Override
    public void toMap(Map map) {
        map.put("numericSubstitutionValue", getNumericSubstitutionValue());
    }
}
