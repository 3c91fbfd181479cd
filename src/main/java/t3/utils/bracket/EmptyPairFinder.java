/*
 * A PairFinder that never reports pairs: findPairs always returns an empty set, served through one
 * lazily created instance.
 */
package t3.utils.bracket;

import java.util.Collections;
import java.util.Set;

public class EmptyPairFinder implements PairFinder {
    private static EmptyPairFinder instance;
    private EmptyPairFinder() {}

    public static EmptyPairFinder getInstance() {
        if (instance == null) {
            instance = new EmptyPairFinder();
        }
        return instance;
    }

    public Set findPairs(String s) {
        return Collections.emptySet();
    }
}
