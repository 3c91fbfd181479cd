/*
 * Keeps ResourceCache in step with sharing notifications. A deleted folder drops every cached
 * resource tagged with that folder's id. A resource notification updates the owning folder's id
 * list and then reloads or removes that one resource.
 */
package t3.h.cache;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import app.sharing.SharedFolder;
import app.sharing.ShareableResourceContainer;
import app.sharing.notification.NamedFolderNotification;
import app.sharing.notification.NotificationHandler;
import app.sharing.notification.NotificationType;
import app.sharing.notification.ResourceNotification;

class ResourceEventHandler implements NotificationHandler {

	final ResourceCache resourceCache;
	
	ResourceEventHandler(ResourceCache resourceCache) {
		this.resourceCache = resourceCache;
	}
	
	@Override
	/** removes the cached resources of a deleted folder */
	public void handle(NamedFolderNotification notification) {
		if (notification.getType() == NotificationType.DELETED) {
			// Locks this handler object, not the ResourceCache, whose own methods synchronize on
			// the cache.
			synchronized (this) {
				((Map<String, ShareableResourceContainer>) resourceCache.cachedResources).entrySet().stream()
						.filter(r -> r.getValue().getFolderId() != null
								&& r.getValue().getFolderId().equals(notification.getFolderId()))
						.map(Map.Entry::getKey).toList()  // avoids ConcurrentModificationException
						.forEach(k -> {
							resourceCache.removeResourceFromCache(k); 
						}
						);
			}
		}
	}

	@Override
	public void handle(ResourceNotification notification) {
		// This lookup may reload all folders if FolderCache is outdated; resource events for a
		// folder it cannot return are ignored.
		SharedFolder folder = FolderCache.INSTANCE.getSharedFolder(notification.getFolderId());
		if (folder == null) {
			return;
		}
		if (notification.getType() == NotificationType.NEW) {
			folder.withResourceIds((Consumer<List>) resourceIds -> {
					// The contains check keeps a repeated NEW notification from adding the id
					// twice.
					if (!resourceIds.contains(notification.getResourceId())) {
						resourceIds.add(notification.getResourceId());
					}
				}
				);
			// refreshResource removes and reloads under the pending-changes lock, so NotifyTask
			// cannot copy the DELETED record without the matching CHANGED one.
			resourceCache.refreshResource(notification.getFolderId(), notification.getResourceId());
		}
		else if (notification.getType() == NotificationType.CHANGED) {
			resourceCache.refreshResource(notification.getFolderId(), notification.getResourceId());
		}
		else if (notification.getType() == NotificationType.DELETED) {
			folder.withResourceIds((Consumer<List>) resourceIds -> {
					resourceIds.remove(notification.getResourceId());
				}
				);
			// Resource notifications of any other type change nothing.
			resourceCache.removeResourceFromCache(notification.getResourceId());
		}
	}
}
