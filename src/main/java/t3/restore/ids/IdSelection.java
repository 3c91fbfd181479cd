package t3.restore.ids;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * A set of document ids a restore treats in one way.
 */
public final class IdSelection {
    private final Set<Object> ids;

    private IdSelection(Collection<?> ids) {
        this.ids = new HashSet<>(ids);
    }

    public static IdSelection none() {
        return new IdSelection(Set.of());
    }

    public static IdSelection of(Collection<?> ids) {
        return new IdSelection(ids);
    }

    public boolean contains(Object id) {
        return ids.contains(id);
    }
}
