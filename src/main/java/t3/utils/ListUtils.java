package t3.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * List helpers.
 */
public final class ListUtils {

    private ListUtils() {
    }

    /**
     * Renames items whose name is already used by an earlier item of the same parent, adding " (2)",
     * " (3)" ... until the name is free.
     */
    public static <T> void makeNamesUnique(List<T> items, ItemAdapter<T> adapter) {
        Map<String, Set<String>> namesByParent = new HashMap<>();
        for (T item : items) {
            Set<String> names = namesByParent.computeIfAbsent(adapter.readParentId(item), k -> new HashSet<>());
            String name = adapter.readItemName(item);
            String unique = name;
            for (int i = 2; names.contains(unique); i++) {
                unique = name + " (" + i + ")";
            }
            if (!unique.equals(name)) {
                adapter.setItemName(item, unique);
            }
            names.add(unique);
        }
    }
}
