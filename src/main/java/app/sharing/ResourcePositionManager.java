/*
 * Keeps the user's ordering of shared resource containers in a tree and saves it to a settings
 * file. Positions live in two maps: one with the values in use, and one with what the file held
 * when last read or written. Lookups load the file lazily and copy its value, or 0, into the
 * working map. Any changed position clears an up-to-date flag, and sortResourceContainers sorts by
 * position and then saves only if that flag is clear. A ResourceCache listener drops entries for
 * deleted containers.
 */
package app.sharing;

import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bson.types.ObjectId;

import t3.h.cache.CacheChange;
import t3.h.cache.ResourceCache;
import t3.utils.AppDirectories;
import t3.utils.SettingsFiles;

public enum ResourcePositionManager {
    INSTANCE;

    private static final int FILE_VERSION = 1;
    private static final String VERSION_KEY = "VERSION";
    private static final String RESOURCES_KEY = "RESOURCES";

    private static final String FILE_NAME = "resources-position.settings";
    private boolean resourcesFileLoaded = false;
    /**
     * True while the file matches the working map; saving is skipped until a changed position
     * clears it.
     */
    private boolean resourcesPositionFileUpdated = true;

    final Map resourcesPositionSettings = new HashMap();
    final Map resourcesFilePositionSettings = new HashMap();


    public void setupEventHandler() {
        ResourceCache.INSTANCE.addCacheUpdatedListener(containerMap -> {
            containerMap.forEach((c, t) -> {
                if (t == CacheChange.DELETED){
                    removeResourcePositionFromCache(getResourcePositionId((ShareableResourceContainer) c));
                }
            });
        });
    }

    // stored containers are keyed by a UUID derived from their ObjectId, unsaved ones by their resource id
    private String getResourcePositionId(ShareableResourceContainer container) {
        if (container == null) return null;

        ObjectId id = container.getId();
        if (id != null) {
            // nameUUIDFromBytes is deterministic, so a given ObjectId maps to the same key in
            // every run.
            return UUID.nameUUIDFromBytes(id.toByteArray()).toString();
        }

        Resource resource = container.getResource();
        if (resource != null){
            return resource.getResourceId();
        }

        return null;
    }

    private int getResourcePositionOnTree(ShareableResourceContainer container) {
        String id = getResourcePositionId(container);
        if (id == null) return 0;
        return getResourcePositionOnTree(id);
    }

    private int getResourcePositionOnTree(String resourceId){
        loadSharedResourcesSettings();
        // The first lookup of an id seeds the working map from the file value, defaulting to 0, so
        // later lookups and saves see it.
        if (! resourcesPositionSettings.containsKey(resourceId)) {
            resourcesPositionSettings.put(resourceId, resourcesFilePositionSettings.getOrDefault(resourceId, 0));
        }
        return (int) resourcesPositionSettings.get(resourceId);
    }

    public void setResourcePositionOnTree(ShareableResourceContainer container, int position){
        String resourceId = getResourcePositionId(container);
        if (resourceId == null) return;
        // The old position is read before the new one is stored. With a stored 3, setting 3 keeps
        // the flag, while setting 5 clears it until the next save.
        resourcesPositionFileUpdated &= (getResourcePositionOnTree(resourceId) == position);
        resourcesPositionSettings.put(resourceId, position);
    }

    private void loadSharedResourcesSettings(){
        if (resourcesFileLoaded) return;
        Map map = SettingsFiles.read(getResourcesFile());
        // A missing file or key leaves resourcesFileLoaded false, so the next lookup reads the
        // file again.
        if (map == null || ! map.containsKey(RESOURCES_KEY)) return;
        Object omChunk = map.get(RESOURCES_KEY);
        if (omChunk instanceof Map) {
            ((Map<String, Integer>) omChunk).forEach(resourcesFilePositionSettings::put);
        }
        resourcesFileLoaded = true;
    }

    private void saveSharedResourcesSettings(){
        if (resourcesPositionFileUpdated) return;

        Map sharedRes = new HashMap();
        sharedRes.put(VERSION_KEY, FILE_VERSION);
        sharedRes.put(RESOURCES_KEY, resourcesPositionSettings);
        SettingsFiles.write(getResourcesFile(), sharedRes);

        // After writing, the file map mirrors the working map, so later first lookups see what was
        // just saved.
        resourcesFilePositionSettings.clear();
        resourcesFilePositionSettings.putAll(resourcesPositionSettings);

        resourcesPositionFileUpdated = true;
    }

    public void removeResourcePositionFromCache(String resourcePositionId) {
        if (resourcePositionId == null) return;
        resourcesPositionSettings.remove(resourcePositionId);
    }

    public void removeResourcePositionFromCache(ShareableResourceContainer container) {
        if (container == null) return;
        removeResourcePositionFromCache(getResourcePositionId(container));
    }

    public void sortResourceContainers(List<ShareableResourceContainer> containers){
        // Sorts ascending, so a container with no saved position (0) comes before containers with
        // larger positions and after negative ones.
        containers.sort(Comparator.comparing(this::getResourcePositionOnTree));
        saveSharedResourcesSettings();
    }

    private Path getResourcesFile(){
        return AppDirectories.getSettingsPath(FILE_NAME);
    }
}
