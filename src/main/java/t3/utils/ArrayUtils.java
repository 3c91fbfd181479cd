/*
 * Answers whether an array is null or has no elements.
 */
package t3.utils;

/**
 * Small checks on arrays.
 */
public final class ArrayUtils {

    private ArrayUtils() {
    }

    public static boolean isNullOrEmpty(Object[] array) {
        return array == null || array.length == 0;
    }
}
