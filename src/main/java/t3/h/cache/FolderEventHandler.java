/*
 * Keeps FolderCache in step with notifications: a connection marks everything outdated and reloads
 * all folders, a new or changed folder is removed and refetched, and a deleted folder is dropped,
 * each recording changes for listeners.
 */
package t3.h.cache;

import app.sharing.notification.ConnectedNotification;
import app.sharing.notification.NamedFolderNotification;
import app.sharing.notification.NotificationHandler;

class FolderEventHandler implements NotificationHandler {

	final FolderCache folderCache;
	
	FolderEventHandler(FolderCache folderCache) {
		this.folderCache = folderCache;
	}
	
	@Override
	public void handle(ConnectedNotification notification) {
		FolderCache.INSTANCE.setCacheOutdated();
		folderCache.getSharedFolders();
	}

	@Override
	/** keeps folder data current */
	public void handle(NamedFolderNotification notification) {
		switch (notification.getType()) {
		case NEW, CHANGED -> {
			folderCache.refreshFolder(notification.getFolderId());
		}
		case DELETED -> {
			folderCache.removeFolderFromCache(notification.getFolderId());
		}
		default -> {
		}
		}
	}
	
}
