/*
 * Collects the latest change per cache item in an insertion-ordered synchronized map. Once
 * startUpdateTimer is called, a daemon timer runs NotifyTask, which passes these changes to the
 * registered listeners.
 */
package t3.h.cache;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class CacheNotifier {

	/** changed items mapped to their latest change, waiting to be passed on to the listeners */
	final Map pendingChanges = Collections.synchronizedMap(new LinkedHashMap());

	final List listeners = new CopyOnWriteArrayList();
	
	private final Timer timer = new Timer(true);

	public CacheNotifier() {
	}
	
	public void addCacheUpdatedListener(CacheUpdateListener listener) {
		listeners.add(listener);
	}

	public void removeCacheUpdatedListener(CacheUpdateListener listener) {
		listeners.remove(listener);
	}

	public void recordChange(Object key, CacheChange changeType) {
		// A newer change for the same key replaces the older one but keeps the key's first
		// position.
		pendingChanges.put(key, changeType);
	}
	
	public void startUpdateTimer() {
		TimerTask notifyTask = new NotifyTask(this);
		// The first run comes after 500 ms and then one every 500 ms; each call schedules another
		// task on the same timer.
		timer.schedule(notifyTask, 500, 500);
	}
}
