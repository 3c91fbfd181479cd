package t3.utils.tasks.export.resume;

import java.util.UUID;

/**
 * Told when an export unit gets a new id, so resume point listeners can follow it.
 */
@FunctionalInterface
public interface UnitIdChangeListener {
    void idChanged(UUID oldId, UUID newId);
}
