/*
 * Immutable record of one active deletion run in ActiveRegistry, identified by start time and
 * collection name.
 */
package app.deletion;

import java.util.Objects;

public class RegistryEntry {

    final long startNanos;
    final String collectionName;
    final ActiveRegistry registry;

    public RegistryEntry(ActiveRegistry registry, String collectionName, long startNanos) {
        this.registry = registry;
        this.startNanos = startNanos;
        this.collectionName = collectionName;
    }

    /**
     * Equality and hash ignore the registry reference, so two entries with the same start time and
     * collection collapse into one set element.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RegistryEntry that = (RegistryEntry) o;
        return startNanos == that.startNanos &&
                collectionName.equals(that.collectionName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(startNanos, collectionName);
    }
}
