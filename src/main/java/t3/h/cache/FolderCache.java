package t3.h.cache;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;

import app.sharing.SharedFolder;
import app.sharing.SharedFolderLoader;
import app.sharing.notification.NotificationCenter;
import app.sharing.notification.NotificationHandler;
import app.sharing.notification.NotificationUtils;

/** Caches shared folders by their hex id and notifies listeners of changes. */
public enum FolderCache {

	INSTANCE;

	/** the cached folders by their hex id */
	final private Map cachedFolders = new LinkedHashMap();

	/** maps the UUID produced from a folder's id to the folder's hex id */
	final private Map folderUUIDs = new LinkedHashMap();  

	/** whether the complete list of folders has been loaded since the cache was last marked outdated */
	private boolean cacheIsCurrent;

	private final CacheNotifier cacheUpdateNotifier = new CacheNotifier();

	/** starts cache updates */
	public void setupEventHandler() {
		cacheUpdateNotifier.startUpdateTimer();
		NotificationCenter.INSTANCE.addEventHandler(createNotificationHandler());
	}

	private NotificationHandler createNotificationHandler() {
		return new FolderEventHandler(this);
	}

	public boolean isCacheCurrent() {
		return cacheIsCurrent;
	}

	/** makes the next access reload all folders */
	public void setCacheOutdated() {
		cacheIsCurrent = false;
	}

	final void refreshFolder(String folderId) {
		// Same lock as in ResourceCache.refreshResource: the deletion and the reload reach
		// listeners in the same batch.
		synchronized (cacheUpdateNotifier.pendingChanges) {
			removeFolderFromCache(folderId);
			getSharedFolder(folderId);
		}
	}

	final void removeFolderFromCache(String folderId) {
		// Derives the UUID from the id's 12 bytes exactly as putFolderIntoCache does, so the
		// matching entry is removed.
		folderUUIDs.remove(UUID.nameUUIDFromBytes(new ObjectId(folderId).toByteArray()));
		// A folder that was not cached records null as the key.
		cacheUpdateNotifier.recordChange(cachedFolders.remove(folderId), CacheChange.DELETED);
	}

	public SharedFolder getSharedFolder(UUID folderUUID) {
		return getSharedFolder((String) folderUUIDs.get(folderUUID));
	}

	public SharedFolder getSharedFolder(String folderId) {
		// An outdated cache is reloaded in full first, which may already bring in the requested
		// folder.
		if (!cacheIsCurrent) {
			getSharedFolders();
		}

		if (cachedFolders.get(folderId) != null) {
			return (SharedFolder) cachedFolders.get(folderId);
		}
		else {
			// A folder still missing is looked up on its own; null when it is not found.
			SharedFolderLoader folderLoader = NotificationUtils.findInvitee(folderId);
			if (folderLoader == null) { 
				return null;
			}
			putFolderIntoCache(folderLoader);
			return folderLoader.folder;
		}
	}

	/** reloads all folders if the cache is outdated and returns them sorted by id */
	public Collection<SharedFolder> getSharedFolders() {
		if (!cacheIsCurrent) {
			// Dropped folders get a DELETED record; the reloaded ones are reported as
			// CHANGED.
			Map previousFolders = new LinkedHashMap(cachedFolders);
			cachedFolders.clear();
			folderUUIDs.clear();

			NotificationUtils.newNotificationList().forEach(this::putFolderIntoCache);

			previousFolders.keySet().removeAll(cachedFolders.keySet());
			previousFolders.values().forEach(folder -> cacheUpdateNotifier.recordChange(folder, CacheChange.DELETED));

			// Set only after the loop finishes, so an exception while loading leaves the cache
			// outdated and the next access retries.
			cacheIsCurrent = true;
		}

		// Returns a new list in ObjectId order, separate from the cache map.
		return (Collection<SharedFolder>) cachedFolders.values().
				stream().sorted(Comparator.comparing(sharedFolder -> ((SharedFolder) sharedFolder).getId())).
				collect(Collectors.toList());
	}

	private void putFolderIntoCache(SharedFolderLoader folderLoader) { 
		SharedFolder folder = folderLoader.folder;

		// A loader without a folder is skipped, so its resources are not cached either.
		if (folder == null) {
			return;
		}

		ObjectId oid = folder.getId();
		folderUUIDs.put(UUID.nameUUIDFromBytes(oid.toByteArray()), oid.toHexString());
		cachedFolders.put(oid.toHexString(), folder);
		// Also caches the folder's resources, so ResourceCache listeners receive them as CHANGED.
		ResourceCache.INSTANCE.cacheResourcesFromFolder(folderLoader);

		cacheUpdateNotifier.recordChange(folder, CacheChange.CHANGED);
	}

	/** Registers the listener and, if the folders are already cached, issues it the current folders. */
	public void addCacheUpdatedListener(CacheUpdateListener listener) {
		cacheUpdateNotifier.addCacheUpdatedListener(listener);
		// if we already have cached folders, fetch them into Map of CacheChanges and issue listener with current values
		if (cacheIsCurrent) {
			Map changeMap = new LinkedHashMap();
			for (SharedFolder folder : getSharedFolders()) {
				changeMap.put(folder, CacheChange.CHANGED);
			}
			listener.cacheItemsUpdated(changeMap);
		}
	}

	public void removeCacheUpdatedListener(CacheUpdateListener listener) {
		cacheUpdateNotifier.removeCacheUpdatedListener(listener);
	}

}
