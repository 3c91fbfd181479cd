/*
 * Holds the options for adding a numeric value: a flag that chooses between a fixed percentage and
 * a random one, the two random percentage values and the fixed percentage. Each field starts from
 * its AppWindow default. toMap writes each field under its own name, and fromMap reads the same
 * four keys back, so the key strings in the two methods must stay matched. equals compares all
 * four fields by value.
 */
package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.Map;

public class AddNumericValueInfo implements DMConfigurationInfo {

    /**
     * Picks which mode applies; the random and fixed percentages are kept whichever way it is set,
     * so switching the flag loses neither.
     */
    private boolean useAddFixedPercentage = AppWindow.DEFAULT_USE_ADD_FIXED_PERCENTAGE;
    /**
     * First of the two random percentage values; the code puts no order or range on the pair, so
     * either one may be the larger.
     */
    private int addRandomPercentage1 = AppWindow.DEFAULT_ADD_RANDOM_PERCENTAGE1;
    private int addRandomPercentage2 = AppWindow.DEFAULT_ADD_RANDOM_PERCENTAGE2;
    private int addFixedPercentage = AppWindow.DEFAULT_ADD_FIXED_PERCENTAGE;

    public boolean isUseAddFixedPercentage() {
        return useAddFixedPercentage;
    }
    public void setUseAddFixedPercentage(boolean useAddFixedPercentage) {
        this.useAddFixedPercentage = useAddFixedPercentage;
    }
    public int getAddRandomPercentage1() {
        return addRandomPercentage1;
    }
    public void setAddRandomPercentage1(int addRandomPercentage1) {
        this.addRandomPercentage1 = addRandomPercentage1;
    }
    public int getAddRandomPercentage2() {
        return addRandomPercentage2;
    }
    public void setAddRandomPercentage2(int addRandomPercentage2) {
        this.addRandomPercentage2 = addRandomPercentage2;
    }
    public int getAddFixedPercentage() {
        return addFixedPercentage;
    }
    public void setAddFixedPercentage(int addFixedPercentage) {
        this.addFixedPercentage = addFixedPercentage;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AddNumericValueInfo)) {
            return false;
        }
        AddNumericValueInfo that = (AddNumericValueInfo) o;
        // Two instances are equal only when all four settings match; because the test uses
        // instanceof, subclasses are accepted too.
        return this.useAddFixedPercentage == that.useAddFixedPercentage
                && this.addRandomPercentage1 == that.addRandomPercentage1
                && this.addRandomPercentage2 == that.addRandomPercentage2
                && this.addFixedPercentage == that.addFixedPercentage;
    }

    @Override
    public void fromMap(Map map) {
        // Every key is optional: a missing key or a null value leaves the current field as it is,
        // whether that is the default or a value set earlier.
        Object useAddFixedPercentageVal = map.get("useAddFixedPercentage");
        Object addRandomPercentage1Val = map.get("addRandomPercentage1");
        Object addRandomPercentage2Val = map.get("addRandomPercentage2");
        Object addFixedPercentageVal = map.get("addFixedPercentage");

        if (useAddFixedPercentageVal != null) {
            // The casts unbox directly, so the map must hold a Boolean and Integers; a Long or a
            // String under these keys throws ClassCastException.
            setUseAddFixedPercentage((boolean) useAddFixedPercentageVal);
        }

        if (addRandomPercentage1Val != null) {
            setAddRandomPercentage1((int) addRandomPercentage1Val);
        }

        if (addRandomPercentage2Val != null) {
            setAddRandomPercentage2((int) addRandomPercentage2Val);
        }

        if (addFixedPercentageVal != null) {
            setAddFixedPercentage((int) addFixedPercentageVal);
        }
    }

    @Override
    public void toMap(Map map) {
        // Values go in boxed as Boolean and Integer, the same types fromMap casts back from, so a
        // map filled here can be read back.
        map.put("useAddFixedPercentage", isUseAddFixedPercentage());
        map.put("addRandomPercentage1", getAddRandomPercentage1());
        map.put("addRandomPercentage2", getAddRandomPercentage2());
        map.put("addFixedPercentage", getAddFixedPercentage());
    }
}
