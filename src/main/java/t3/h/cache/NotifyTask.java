/*
 * Timer task that copies the notifier's pending changes and gives the copy to every listener. It
 * then removes from the pending map only the entries that still hold the same value object, so
 * changes recorded during notification wait for the next run.
 */
package t3.h.cache;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimerTask;
import java.util.function.Consumer;

import org.pmw.tinylog.Logger;

class NotifyTask extends TimerTask {
	
	final CacheNotifier owner;

	NotifyTask(CacheNotifier owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		Map changesToProcess;
		synchronized (owner.pendingChanges) {
			 changesToProcess = new LinkedHashMap(owner.pendingChanges);
		}
		// With nothing pending, listeners are not called at all.
		if (changesToProcess.isEmpty()) {
			return;
		}
		owner.listeners.forEach((Consumer<CacheUpdateListener>) listener -> {
			try {
				listener.cacheItemsUpdated(changesToProcess);
			}
			catch (Exception e) {
				// A failing listener is logged and the remaining listeners are still notified.
				Logger.error(e);
			}
		}
		);
		// drop only the changes that were not replaced while the listeners were notified
		synchronized (owner.pendingChanges) {
			changesToProcess.forEach((Object key, Object value) -> {
					if (owner.pendingChanges.get(key) == value) {
						owner.pendingChanges.remove(key);
					}
				}
			);
		}
	}

}
