/*
 * Holds the chance that maskValue compares against a draw from 0 to 99, and reads and writes it in
 * a rule's shared settings map under the key randomnessFactor.
 */
package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.Map;
import java.util.Objects;

/**
 * The chance, in percent, that a boolean value is negated.
 */
public class NegateBoolValInfo implements DMConfigurationInfo {

    private int randomnessFactor = AppWindow.DEFAULT_RANDOMNESS_FACTOR;

    public int getRandomnessFactor() {
        return randomnessFactor;
    }

    public void setRandomnessFactor(int randomnessFactor) {
        this.randomnessFactor = randomnessFactor;
    }

    @Override
    public boolean equals(Object o) {
        // Two settings objects are equal when their factors are equal.
        return o instanceof NegateBoolValInfo && Objects.equals(randomnessFactor, ((NegateBoolValInfo) o).randomnessFactor);
    }

    @Override
    public void fromMap(Map map) {
        Object value = map.get("randomnessFactor");
        if (value != null) {
            // The stored value must be an Integer for this cast; a missing key keeps the current
            // factor.
            setRandomnessFactor((int) value);
        }
    }

    @Override
    public void toMap(Map map) {
        map.put("randomnessFactor", getRandomnessFactor());
    }
}
