package t3.h.cache;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import app.sharing.ResourceType;
import app.sharing.SharedFolder;
import app.sharing.SharedFolderLoader;
import app.sharing.ShareableResourceContainer;
import app.sharing.notification.NotificationCenter;
import app.sharing.notification.NotificationHandler;
import app.sharing.notification.NotificationUtils;

/** Caches shared resources by their hex id and notifies listeners of changes. */
public enum ResourceCache {
	/**
	 * Synchronized methods lock this single instance.
	 */
	INSTANCE;

	/**
	 * Keyed by the resource's hex id.
	 */
	final Map cachedResources = new HashMap();
	private final CacheNotifier cacheUpdateNotifier = new CacheNotifier();

	public void setupEventHandler() {
		cacheUpdateNotifier.startUpdateTimer();
		NotificationCenter.INSTANCE.addEventHandler(createNotificationHandler());
	}

	private NotificationHandler createNotificationHandler() {
		return new ResourceEventHandler(this);
	}

	/**
	 * Loads the content of the given resource if it is tagged with its folder id but holds no content yet.
	 * This is as opposed to {@link ResourceCache#ensureResourceContentsAreCached(SharedFolder, ResourceType)} that loads
	 * the resources of a given {@link SharedFolder}.
	 */
	synchronized public void ensureResourceContentIsCached(ShareableResourceContainer resource) {
		if (resource == null) {
			return;
		}
		if (resource.getFolderId() == null || resource.getResource() != null) {
			// if the resource isn't tagged with its folder id or it's already cached, do nothing
			return;
		}
		// The loaded container is not returned here; callers read it back with getResource.
		ensureResourceContentIsCached(resource.getFolderId(), resource.getId().toHexString());
	}

	synchronized private ShareableResourceContainer ensureResourceContentIsCached(String folderId, String resourceId) {
		ShareableResourceContainer resourceRaw = NotificationUtils.findFolder(folderId, resourceId);

		// Nothing is cached when the lookup finds nothing, and null is returned.
		if (resourceRaw != null) {
			cacheResource(resourceRaw);
		}
		return resourceRaw;
	}

	/** forces reloading the given resource into the cache */
	synchronized public ShareableResourceContainer refreshResource(String folderId, String resourceId) {
		ShareableResourceContainer resource;
		// Holding the pending-change lock keeps the timer from handing listeners the deletion
		// without the reload that follows it.
		synchronized (cacheUpdateNotifier.pendingChanges) {
			removeResourceFromCache(resourceId);
			resource = ensureResourceContentIsCached(folderId, resourceId);
		}
		return resource;
	}

	/**
	 * Loads the content of those resources of the given folder that are not cached or hold no content yet.
	 * Cached resources of a type other than the given one are skipped.
	 */
	synchronized public void ensureResourceContentsAreCached(SharedFolder folder, ResourceType type) {
		if (folder == null) {
			return;
		}
		folder.getResourceIds().forEach(resourceId -> {
				ShareableResourceContainer resource = (ShareableResourceContainer) cachedResources.get(resourceId);
				// An id that is not cached yet is fetched whatever its type.
				if (resource != null && resource.getType() != type) {
					return;
				}
				if (resource == null 
					|| resource.getResource() == null) {
					// if the resource isn't cached or has no content, fetch it
					ensureResourceContentIsCached(folder.getId().toHexString(), resourceId);
				}
			}
		);
	}

	/** Removes the given resourceId from the cache and records the deletion for the listeners. */
	synchronized public void removeResourceFromCache(String resourceId) {
		// The recorded key is the removed container, so null is recorded when the id was not
		// cached.
		cacheUpdateNotifier.recordChange(cachedResources.remove(resourceId), CacheChange.DELETED);
	}

	synchronized public void cacheResourcesFromFolder(SharedFolderLoader folderLoader) {
		folderLoader.resources.forEach((Consumer<ShareableResourceContainer>) this::cacheResource
				);
	}

	synchronized public void cacheResource(ShareableResourceContainer resource) {
		// Replaces any earlier container with the same hex id.
		cachedResources.put(resource.getId().toHexString(), resource);
		cacheUpdateNotifier.recordChange(resource, CacheChange.CHANGED);
	}

	/** may return null if the resource is not cached (yet) or was removed via {@link #removeResourceFromCache(String)} */ 
	synchronized public ShareableResourceContainer getResource(String resourceId) {
		return (ShareableResourceContainer) cachedResources.get(resourceId);
	}

	public void addCacheUpdatedListener(CacheUpdateListener listener) {
		// Registers before sending the snapshot, so changes recorded meanwhile also arrive through
		// the timer and an item may be reported twice.
		cacheUpdateNotifier.addCacheUpdatedListener(listener);
		// if the folders are already cached, issue the listener with the currently cached resources
		if (FolderCache.INSTANCE.isCacheCurrent()) {
			Map changeMap = new LinkedHashMap();
			synchronized (this) {
				for (ShareableResourceContainer resource : (Collection<ShareableResourceContainer>) cachedResources.values()) {
					// Every cached resource is reported as CHANGED.
					changeMap.put(resource, CacheChange.CHANGED);
				}
			}
			listener.cacheItemsUpdated(changeMap);
		}
	}

	public void removeCacheUpdatedListener(CacheUpdateListener listener) {
		cacheUpdateNotifier.removeCacheUpdatedListener(listener);
	}
}
