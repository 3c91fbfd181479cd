package t3.utils;

import java.util.Comparator;
import java.util.List;

/**
 * Sorts lists of named objects (objects with a getName() method) by name, ignoring case.
 */
public final class ListSorter {

    private ListSorter() {
    }

    public static void sortByName(List<?> list) {
        list.sort(Comparator.comparing(ListSorter::nameOf, String.CASE_INSENSITIVE_ORDER));
    }

    private static String nameOf(Object item) {
        try {
            return String.valueOf(item.getClass().getMethod("getName").invoke(item));
        } catch (ReflectiveOperationException e) {
            return String.valueOf(item);
        }
    }
}
