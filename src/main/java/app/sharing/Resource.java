package app.sharing;

import java.time.Instant;
import java.util.Optional;
import java.util.UUID;

import t3.h.cache.FolderCache;

/**
 * Lock and creation times are kept as set. Lock holder, creator and version data default to null
 * or 0, and their setters discard the value unless a subclass overrides them.
 */
public abstract class Resource {
    private ShareableResourceContainer container;
    private Instant lockedAt;
    private Instant createdAt;

    public abstract String getResourceId();

    public abstract String getParentId();
    public abstract String getName();

    public abstract ResourceType getType2();

    public abstract boolean isFolder();

    public ShareableResourceContainer getContainer() {
        return container;
    }

    public void setContainer(ShareableResourceContainer container) {
        this.container = container;
    }

    public abstract Object getPayload();

    public long getVersion() {
        return 0;
    }

    public Instant getLockedAt() {
        return lockedAt;
    }

    public void setLockedAt(Instant t){
        lockedAt = t;
    }

    public String getLockedBy() {
        return null;
    }
    public void setLockedBy(String u){

    }

    public Instant getCreatedAt() {
        return createdAt;
    }
    public void setCreatedAt(Instant t) {
        createdAt = t;
    }


    public String getCreator(){
        return null;
    }

    public void setCreator(String creator) {

    }


    public abstract String getContentText();

    public String getSpecificType() {
        return null;
    }

    /**
     * With a container, the folder is looked up by the container's folder id. Without one, a
     * resource that has a parent yields null, and the own-id lookup throws if the id is not a UUID
     * string.
     */
    private SharedFolder findSharedFolder(){
        ShareableResourceContainer resourceContainer = this.getContainer();

        if (resourceContainer == null) {
            // a resource without container and parent is looked up as a folder by its own id
            return this.getParentId() == null
                    ? FolderCache.INSTANCE.getSharedFolder(UUID.fromString(this.getResourceId()))
                    : null;
        }
        return FolderCache.INSTANCE.getSharedFolder(resourceContainer.getFolderId());
    }

    /**
     * Only a found folder that reports read-only makes this false; no folder counts as writable.
     */
    public boolean isWritable() {
        return Optional.ofNullable(findSharedFolder())
                .map(SharedFolder::isWritable)
                .orElse(true);

    }
}
