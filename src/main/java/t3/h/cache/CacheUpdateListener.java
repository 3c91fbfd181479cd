package t3.h.cache;

import java.util.Map;

/**
 * Called on the notifier's timer thread, and once on the registering thread with the items already
 * cached.
 */
@FunctionalInterface
public interface CacheUpdateListener {
	
	/**
	 * Receives the changed items, each mapped to its {@link CacheChange}. It is suggested for the implementation 
	 * <u>not</u> to touch GUI <u>synchronously</u> as it might cause a GUI freeze. It is recommended to asynchronously update
	 * the GUI, for example asynchronously refresh a table view.

	 * @param map the changed items of the CacheNotifier we listen to, mapped to their change 
	 */
	public void cacheItemsUpdated(Map map);
}
