/*
 * Ranks the editions by declaration order, which Enum's natural ordering follows, and gives each a
 * display name that can be joined to the application name for a full title.
 */
package t3.utils;

import java.util.Collection;
import java.util.Comparator;
import java.util.Optional;

/**
 * The editions of the program, from the least to the most valuable.
 */
public enum Edition {
    FREE("Free"), CORE("Basic"), PRO("Pro"), ENTERPRISE("Ultimate");

    private final String displayString;

    Edition(String displayString) {
        this.displayString = displayString;
    }

    public String displayString() {
        return displayString;
    }

    public String getFullAppName() {
        return AppInfo.getName() + " " + displayString;
    }

    public static Optional<Edition> getMostValuableOf(Collection<?> editions) {
        // Each element is cast, so a non-Edition element throws ClassCastException; an empty
        // collection yields an empty Optional.
        return editions.stream().map(Edition.class::cast).max(Comparator.naturalOrder());
    }
}
