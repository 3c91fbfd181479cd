/*
 * Holds the length of the generated replacement string for a rule and copies it to and from a map
 * under "numberOfCharacters"; equality compares only that length.
 */
package app.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.util.Map;
import java.util.Objects;

/**
 * The length of the random string that replaces a value.
 */
public class RandomStringInfo implements DMConfigurationInfo {

    private int numberOfCharacters = AppWindow.DEFAULT_NUMBER_OF_CHARACTERS;

    public int getNumberOfCharacters() {
        return numberOfCharacters;
    }

    public void setNumberOfCharacters(int numberOfCharacters) {
        this.numberOfCharacters = numberOfCharacters;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RandomStringInfo && Objects.equals(numberOfCharacters, ((RandomStringInfo) o).numberOfCharacters);
    }

    @Override
    public void fromMap(Map map) {
        // A missing key keeps the current length, the AppWindow default on a fresh instance; a
        // value that is not an Integer fails the unboxing cast.
        Object value = map.get("numberOfCharacters");
        if (value != null) {
            setNumberOfCharacters((int) value);
        }
    }

    @Override
    public void toMap(Map map) {
        map.put("numberOfCharacters", getNumberOfCharacters());
    }
}
