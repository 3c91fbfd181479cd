package t3.utils;

import java.util.LinkedHashMap;
import java.util.function.Function;

/**
 * A map whose get adds and returns a new value, made by the given function, for a key it lacks.
 * Keys keep their insertion order.
 */
public class DefaultValueMap<K, V> extends LinkedHashMap<K, V> {

    private final Function<? super K, ? extends V> defaultValue;

    public DefaultValueMap(Function<? super K, ? extends V> defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public V get(Object key) {
        return computeIfAbsent((K) key, defaultValue);
    }
}
