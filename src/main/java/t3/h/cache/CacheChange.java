package t3.h.cache;

/**
 * Each item in a listener batch maps to exactly one of these.
 */
public enum CacheChange {
	/** The item exists with this given state now */
	CHANGED,
	/** The item was removed from the cache */
	DELETED
}
