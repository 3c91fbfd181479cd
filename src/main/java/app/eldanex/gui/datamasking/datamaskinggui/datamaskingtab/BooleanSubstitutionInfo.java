/*
 * Holds the single boolean used for boolean substitution, starting from the AppWindow default and
 * moved to and from a map under the key "booleanSubstitutionVal".
 */
package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.Map;

public class BooleanSubstitutionInfo implements DMConfigurationInfo {

    /**
     * Package-private, so other classes in this package can reach it directly as well as through
     * the getter.
     */
    boolean booleanSubstitutionVal = AppWindow.DEFAULT_BOOLEAN_VALUE;

    public boolean getBooleanSubstitutionVal() {
        return booleanSubstitutionVal;
    }

    public void setBooleanSubstitutionVal(boolean booleanSubstitutionVal) {
        this.booleanSubstitutionVal = booleanSubstitutionVal;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BooleanSubstitutionInfo)) {
            return false;
        }
        BooleanSubstitutionInfo that = (BooleanSubstitutionInfo) o;
        return booleanSubstitutionVal == that.booleanSubstitutionVal;
    }

    @Override
    public void fromMap(Map map) {
        // A missing key keeps the current value; a present value must be a Boolean, because a
        // plain cast unboxes it.
        Object booleanSubstitutionValObj = map.get("booleanSubstitutionVal");
        if (booleanSubstitutionValObj != null) {
            setBooleanSubstitutionVal((boolean) booleanSubstitutionValObj);
        }
    }

    @Override
    public void toMap(Map map) {
        map.put("booleanSubstitutionVal", getBooleanSubstitutionVal());
    }
}
