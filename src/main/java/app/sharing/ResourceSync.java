/*
 * Keeps the resources of one type inside shared folders in step with the resource cache and the
 * notification service. Reads map each folder's id snapshot to cached containers of this type.
 * syncResources compares a remote list with the cached containers by their metadata resource id
 * and splits the work into adds, updates and removals. Each of those calls NotificationUtils and
 * then adjusts the folder's id list, the resource cache or the position cache.
 */
package app.sharing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import t3.h.cache.FolderCache;
import t3.h.cache.ResourceCache;
import app.sharing.notification.NotificationUtils;

public class ResourceSync {
    /**
     * Every lookup and sync in this instance is limited to containers whose type is this exact
     * value.
     */
    private final ResourceType type;

    public ResourceSync(ResourceType type) {
        this.type = type;
    }


    public List getResourcesOfType(SharedFolder sharedFolder){
        // Loads the folder's contents of this type into the cache first so the lookups below find
        // them; ids with no cached container or no resource are dropped.
        ResourceCache.INSTANCE.ensureResourceContentsAreCached(sharedFolder, type);
        return sharedFolder.getResourceIds().stream()
                .map(ResourceCache.INSTANCE::getResource)
                .filter(Objects::nonNull)
                .filter(container -> container.getType() == type )
                .map(ShareableResourceContainer::getResource)
                .filter(Objects::nonNull)
                .map(containerT -> containerT)
                .toList();
    }

    public Map getResourcesByFolder(){
        // LinkedHashMap keeps the folders in the order FolderCache returns them.
        Map folderResources = new LinkedHashMap<>();
        for (SharedFolder f : FolderCache.INSTANCE.getSharedFolders()) {
            folderResources.put(f, this.getResourcesOfType(f));
        }
        return folderResources;
    }

    public void addResourcesToFolder(SharedFolder sharedFolder, List<Resource> resourcesToAdd){
        String folderId = sharedFolder.getId().toHexString();

        resourcesToAdd.forEach(resource -> {
            // A resource without a container gets a fresh one with no folder id and empty
            // metadata; setResource links the resource back, so getContainer below returns it.
            if (resource.getContainer() == null) {
                ShareableResourceContainer container = new ShareableResourceContainer(null);
                container.setMetadata(new ResourceMetadata());
                container.setResource(resource);
            }

            ShareableResourceContainer addedResource = NotificationUtils.addFolder(folderId, resource.getContainer());
            // A null result from the service skips this resource, leaving the folder list and
            // cache untouched.
            if (addedResource == null) return;
            sharedFolder.withResourceIds((Consumer<List>) resourceIds -> {
                // Adds the id under the folder's lock and only when absent, so repeating an add
                // never duplicates it.
                if (! resourceIds.contains(addedResource.getId().toHexString())) {
                    resourceIds.add(addedResource.getId().toHexString());
                }
            });
            ResourceCache.INSTANCE.cacheResource(addedResource);
        });
    }

    public void updateResources(SharedFolder sharedFolder, List resourceContainersToUpdate){
        String folderId = sharedFolder.getId().toHexString();

        resourceContainersToUpdate.forEach((Consumer<ShareableResourceContainer>) container -> {
            ShareableResourceContainer updatedContainer = NotificationUtils.updateFolder(folderId, container);
            if (updatedContainer == null) return;
            ResourceCache.INSTANCE.cacheResource(updatedContainer);
        });
    }

    public void removeResourcesFromFolder(SharedFolder sharedFolder, List containersToRemove){
        String folderId = sharedFolder.getId().toHexString();
        containersToRemove.forEach((Consumer<ShareableResourceContainer>) container -> {
            String resourceId = container.getId().toHexString();
            // Containers the user cannot edit are skipped; removal touches only the folder's id
            // list and the position cache.
            if (! NotificationUtils.canEdit(folderId, resourceId)) return;
            sharedFolder.withResourceIds((Consumer<List>) resourceIds -> resourceIds.remove(resourceId));
            ResourcePositionManager.INSTANCE.removeResourcePositionFromCache(resourceId);
        });
    }

    public void syncResources(SharedFolder sharedFolder, List<Resource> remoteResources){
        // Local and remote resources are matched by metadata resource id, not container id, so
        // every cached container of this type needs metadata.
        List incomingIds = remoteResources.stream().map(Resource::getResourceId).toList();
        List<ShareableResourceContainer> resourcesToRemove = new ArrayList<>();
        List<ShareableResourceContainer> resourcesToUpdate = new ArrayList<>();

        sharedFolder.getResourceIds().stream()
                .map(ResourceCache.INSTANCE::getResource)
                .filter(Objects::nonNull)
                .filter(container -> container.getType() == type)
                .forEach(container -> {
                    if (incomingIds.contains(container.getMetadata().getResourceId())) {
                        resourcesToUpdate.add(container);
                    } else {
                        resourcesToRemove.add(container);
                    }
                });

        List updateIds = resourcesToUpdate.stream()
                .map(container -> container.getMetadata().getResourceId())
                .toList();
        // Remote resources whose id matched no local container are new, e.g. local A and B against
        // remote A and C update A, remove B and add C.
        List resourcesToAdd = remoteResources.stream().filter(r -> ! updateIds.contains(r.getResourceId())).toList();

        // Adds run first, then updates, then removals; updates pass the cached local containers,
        // not the remote resource objects.
        this.addResourcesToFolder(sharedFolder, resourcesToAdd);
        this.updateResources(sharedFolder, resourcesToUpdate);
        this.removeResourcesFromFolder(sharedFolder, resourcesToRemove);
    }
}
