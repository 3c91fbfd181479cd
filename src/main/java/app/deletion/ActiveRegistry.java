/*
 * Tracks deletion runs that are in progress as entries identified by start time and collection
 * name. The set is synchronized so that writer and session threads can register, remove and query
 * entries at the same time.
 */
package app.deletion;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ActiveRegistry {

    private final Set<RegistryEntry> entries = Collections.synchronizedSet(new HashSet<>());

    public void register(String fileName, long startedAt) {
        entries.add(new RegistryEntry(this, fileName, startedAt));
    }

    public void unregister(long startedAt) {
        // Removes every entry with this start time, whatever its collection name.
        entries.removeIf(entry -> entry.startNanos == startedAt);

    }

    public boolean containsStartNanos(long startNanos) {
        return entries.stream().anyMatch(entry -> entry.startNanos == startNanos);
    }

    public boolean containsCollection(String collectionName) {
        return entries.stream().anyMatch(entry -> entry.collectionName.equals(collectionName));
    }

}
