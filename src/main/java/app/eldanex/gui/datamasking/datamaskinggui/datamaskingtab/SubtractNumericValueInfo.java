/*
 * Settings for subtracting a percentage from a number. A flag chooses between one fixed percentage
 * and a random percentage drawn between two bounds, and every field starts from
 * PercentageDefaults. fromMap and toMap carry the four values under keys equal to the field names.
 */
package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.Map;

/**
 * How much is subtracted from a number: a fixed percentage, or a random one within a range.
 */
public class SubtractNumericValueInfo implements DMConfigurationInfo {

    /**
     * True selects the fixed percentage and false selects the two random bounds. The setters never
     * clear the other mode's values, so switching mode keeps them.
     */
    private boolean useSubtractFixedPercentage = PercentageDefaults.DEFAULT_USE_FIXED_PERCENTAGE;
    private int subtractFixedPercentage = PercentageDefaults.DEFAULT_FIXED_PERCENTAGE;
    /**
     * Stored as set: this class keeps no order or range between the two bounds.
     */
    private int subtractRandomPercentage1 = PercentageDefaults.DEFAULT_RANDOM_PERCENTAGE_1;
    private int subtractRandomPercentage2 = PercentageDefaults.DEFAULT_RANDOM_PERCENTAGE_2;

    public boolean isUseSubtractFixedPercentage() {
        return useSubtractFixedPercentage;
    }

    public void setUseSubtractFixedPercentage(boolean useSubtractFixedPercentage) {
        this.useSubtractFixedPercentage = useSubtractFixedPercentage;
    }

    public int getSubtractFixedPercentage() {
        return subtractFixedPercentage;
    }

    public void setSubtractFixedPercentage(int subtractFixedPercentage) {
        this.subtractFixedPercentage = subtractFixedPercentage;
    }

    public int getSubtractRandomPercentage1() {
        return subtractRandomPercentage1;
    }

    public void setSubtractRandomPercentage1(int subtractRandomPercentage1) {
        this.subtractRandomPercentage1 = subtractRandomPercentage1;
    }

    public int getSubtractRandomPercentage2() {
        return subtractRandomPercentage2;
    }

    public void setSubtractRandomPercentage2(int subtractRandomPercentage2) {
        this.subtractRandomPercentage2 = subtractRandomPercentage2;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SubtractNumericValueInfo)) {
            return false;
        }
        SubtractNumericValueInfo that = (SubtractNumericValueInfo) o;
        // All four fields take part. Two infos in fixed mode with the same fixed percentage still
        // differ if their random bounds differ.
        return useSubtractFixedPercentage == that.useSubtractFixedPercentage
                && subtractFixedPercentage == that.subtractFixedPercentage
                && subtractRandomPercentage1 == that.subtractRandomPercentage1
                && subtractRandomPercentage2 == that.subtractRandomPercentage2;
    }

    @Override
    public void fromMap(Map map) {
        // Each key is read on its own and a missing key keeps the current value, so a map holding
        // only "subtractFixedPercentage" changes just that field. Values must be a Boolean or an
        // Integer for the unboxing casts.
        if (map.get("useSubtractFixedPercentage") != null) {
            setUseSubtractFixedPercentage((boolean) map.get("useSubtractFixedPercentage"));
        }
        if (map.get("subtractFixedPercentage") != null) {
            setSubtractFixedPercentage((int) map.get("subtractFixedPercentage"));
        }
        if (map.get("subtractRandomPercentage1") != null) {
            setSubtractRandomPercentage1((int) map.get("subtractRandomPercentage1"));
        }
        if (map.get("subtractRandomPercentage2") != null) {
            setSubtractRandomPercentage2((int) map.get("subtractRandomPercentage2"));
        }
    }

    @Override
    public void toMap(Map map) {
        // All four values are written every time, so passing this map to fromMap on a fresh
        // instance gives an equal object.
        map.put("useSubtractFixedPercentage", useSubtractFixedPercentage);
        map.put("subtractFixedPercentage", subtractFixedPercentage);
        map.put("subtractRandomPercentage1", subtractRandomPercentage1);
        map.put("subtractRandomPercentage2", subtractRandomPercentage2);
    }
}
