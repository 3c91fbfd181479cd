/*
 * Keeps one manager per bookmark kind (folders, queries, charts, tables, procedures), each reading
 * its store through a supplier and tagged with a type string. When the team-sharing flag is on,
 * listings merge local store items with shared-folder resources, and each shared folder is
 * mirrored by a FolderBookmark held in a static map. Writes go either to the store or to a shared
 * folder, chosen by which shared folder the item's topmost ancestor folder mirrors. Folders nest
 * through parent ids, so the descendant, copy and delete code walks the FOLDERS listing and
 * cascades to the four other managers. Successful changes run the registered listeners, and static
 * helpers prompt for new folders and locate a folder's tree node.
 */
package t3.eldanex.gui.bookmark;

import com.google.common.base.Strings;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import t3.eldanex.gui.aggregation.bookmarks.AggregationBookmarkStore;
import t3.eldanex.gui.aggregation.AggregationBookmarkType;
import t3.eldanex.gui.editor.BookmarkDataTable;
import t3.eldanex.gui.editor.BookmarkDataTableDefaults;
import t3.eldanex.gui.sqltab.ChartBookmark;
import t3.eldanex.gui.sqltab.ChartBookmarkStore;
import app.sharing.ResourceSync;
import app.sharing.ResourceType;
import app.sharing.ShareableResourceContainer;
import app.sharing.SharedFolder;
import app.resourcetree.ConnectionRootNode;
import app.resourcetree.LocalResourcesNode;
import app.resourcetree.ResourceNode;
import app.resourcetree.TeamFolderNode;
import app.resourcetree.TreeNode;
import t3.utils.FeatureFlags;
import t3.utils.analytics.ActivityLogger;
import t3.utils.docking.WidgetUtils;
import t3.utils.collectionview.JsonText;
import t3.utils.format.SlotColorsPanel;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.dialogs.TabNameDialog;
import t3.utils.query.tabs.BookmarkSaveResult;
import t3.utils.query.tabs.NameLengthMessages;
import t3.utils.query.tabs.QueryActionSource;
import t3.utils.query.tabs.QueryManagerTab;

public class BookmarkManager {
    /**
     * hashmap is used to keep track of the folders that we have already created corresponding to a sharedFolder, to ensure that
     * any updates to the name of sharedFolder will get propagated on the fly + any operations on items within the folder are updated
     * in the sharedFolder object as well.
     */
    private static final HashMap<FolderBookmark, SharedFolder> folderSources = new HashMap<>();
    /**
     * FOLDERS' listing is the source of the parent chain used by every manager's findTeamSource,
     * isUnderAny and descendant walks.
     */
    public static final BookmarkManager FOLDERS = new BookmarkManager(FolderBookmarks::getInstance, FolderBookmark.folderType());

    //this can be used for stuff like charts/queries/tables/procedures/folders and other stuff for which bookmarks with name are needed to be showed
    public static final BookmarkManager QUERIES = new BookmarkManager(SlotColorsPanel::getStore, JsonText.folderType());
    public static final BookmarkManager CHARTS = new BookmarkManager(ChartBookmarkStore::getStore, ChartBookmark.folderType());
    public static final BookmarkManager TABLES = new BookmarkManager(BookmarkDataTable::getStore, BookmarkDataTableDefaults.folderType());
    public static final BookmarkManager PROCEDURES = new BookmarkManager(AggregationBookmarkStore::getStore, AggregationBookmarkType.folderType());
    /**
     * Called on every getBookmarkStore call, so the store is resolved afresh each time rather than
     * cached.
     */
    private final Supplier<HistoryStore<? extends HistoryItem>> supplier;
    /**
     * Compared with item.getType() to pick this manager's team resources, and with the folder type
     * to decide whether the root and mirror folders join the listing.
     */
    private final String type;

    //generic-method to add teamSharing to anything, like folders, query/ procedure/chart/table bookmarks etc, anything that has a name
    private final ResourceSync teamSharing = new ResourceSync(ResourceType.BOOKMARK);
    /**
     * Insertion-ordered set: listeners run in registration order, and registering the same
     * Runnable twice keeps one entry.
     */
    protected final Set<Runnable> listeners = new LinkedHashSet<>();
    /**
     * Shared by the input validator and both prompt loops, so the dialog and the warning show the
     * same text.
     */
    static final String BLANK_NAME_MESSAGE = "Given folder name is blank, please enter a non-blank name.";

    public BookmarkManager(Supplier<HistoryStore<? extends HistoryItem>> supplier, String type) {
        this.supplier = supplier;
        this.type = type;
    }

    /**
     * Only the FOLDERS manager adds this folder to its listAll result; other managers never list
     * it.
     */
    public static FolderBookmark getRootFolder() {
        return FolderBookmarks.getInstance().getRootFolder();
    }

    public static UUID getRootFolderId() {
        return getRootFolder().getId();
    }

    public HistoryStore<? extends HistoryItem> getBookmarkStore() {
        return supplier.get();
    }

    /**
     * Returns store items first, then the items of each shared folder in the order the resource
     * map gives. Within a shared folder, items are newest first, and for FOLDERS the mirror folder
     * comes first. Listing has side effects: it may register new mirror folders and re-parent team
     * items with no parent.
     */
    public List<HistoryItem> listAll() {
        List<HistoryItem> items = getBookmarkStore().getSortedItems();
        // Inserts into the list returned by getSortedItems, so that list must be mutable.
        if (type.equals(FolderBookmark.folderType()))   //adds folderBookmark.getRootFolder() at the top of folderBookmark tree
            items.add(0, getRootFolder());
        if (!FeatureFlags.TEAM_SHARING.isEnabled()) {
            return items;
        } else {
            Map<SharedFolder, List<HistoryItem>> sourceMap = new LinkedHashMap<>();
            ((Map<SharedFolder, List<HistoryItem>>) teamSharing.getResourcesByFolder()).forEach((sharedFolder, folderResources) -> {
                // Filtering on type keeps, for example, chart resources out of the QUERIES
                // listing, even though one ResourceSync map holds every kind.
                List<HistoryItem> teamHistoryItems = new ArrayList<>(folderResources.stream().filter(item -> type.equals(item.getType())).map(HistoryItem.class::cast).toList());
                teamHistoryItems.sort((o1, o2) -> o2.getTimestamp().compareTo(o1.getTimestamp()));
                // Runs even when no item of this type matched, so every shared folder gets a
                // mirror folder whenever any manager lists.
                FolderBookmark folder = getOrCreateFolder(sharedFolder, teamHistoryItems);
                if (type.equals(FolderBookmark.folderType())) {   //adds the team sharing folder itself at the top of its own items
                    teamHistoryItems.add(0, folder);
                }
                sourceMap.put(sharedFolder, teamHistoryItems);
            });
            // The merged result is a new list, so appending team items does not grow the store's
            // own list.
            List<HistoryItem> resources = new ArrayList<>(items);
            sourceMap.values().forEach(resources::addAll);
            return resources;
        }
    }

    /**
     * Sorts the whole merged list newest first, so the root and mirror folders lose their places
     * at the top. For example, timestamps 10, 30 and 20 come out as 30, 20, 10.
     */
    public List<HistoryItem> listSorted() {
        List<HistoryItem> items = listAll();
        items.sort((o1, o2) -> o2.getTimestamp().compareTo(o1.getTimestamp()));
        return items;
    }

    /**
     * Null gives an empty immutable list, while an empty query returns every item. Otherwise the
     * match is a case-insensitive substring, so "rep" matches "Monthly Report".
     */
    public List<HistoryItem> searchByName(String query) {
        if (query == null) {
            return Collections.emptyList();
        }
        List<HistoryItem> items = listSorted();
        if (query.isEmpty()) {
            return items;
        }
        return items.stream()
                .filter(item -> StringUtils.containsIgnoreCase(item.getName(), query))
                .collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * Returns the first item in listAll order whose text matches by hasSameText, or null. Like
     * every lookup here, it relists on each call.
     */
    public HistoryItem findEquivalent(HistoryItem item) {
        return listAll().stream()
                .filter(e -> e.hasSameText(item))
                .findFirst()
                .orElse(null);
    }

    /**
     * Scans the merged listing, so FOLDERS can also find the root folder and mirror folders; the
     * result is null when no id matches.
     */
    public HistoryItem findById(UUID itemId) {
        return listAll().stream()
                .filter(e -> e.getId().equals(itemId))
                .findFirst()
                .orElse(null);
    }

    /**
     * Returns the shared folder mirrored by the item's topmost ancestor folder. It returns null
     * when the item has no parent, when a parent id is missing from the FOLDERS listing, or when
     * the top folder mirrors nothing. For example, a query in B, where B's parent is A and A has
     * no parent and mirrors S, gives S.
     */
    public static SharedFolder findTeamSource(HistoryItem item) {
        if (item.getParentId2() == null) {
            return null;
        }
        HashMap<UUID, HistoryItem> folderMap = new HashMap<>();
        FOLDERS.listAll().forEach(folder -> folderMap.put(folder.getId(), folder));
        // The walk starts at the parent, not the item. A mirror folder itself, whose parent is
        // null, therefore yields null and is treated as local.
        FolderBookmark rootFolder = (FolderBookmark) folderMap.get(item.getParentId2());
        //walk up the parents until reaching the folder that has no parent
        while (rootFolder != null && rootFolder.getParentId2() != null) {
            rootFolder = (FolderBookmark) folderMap.get(rootFolder.getParentId2());
        }

        return folderSources.get(rootFolder);

    }

    public boolean containsBookmark(HistoryItem item) {
        return findEquivalent(item) != null;
    }

    public boolean containsId(UUID id) {
        return findById(id) != null;
    }

    /**
     * Routes the item to its shared folder when sharing is on and a team source is found, and
     * otherwise to this manager's store. Listeners run only when the add is reported as done.
     */
    public boolean add2(HistoryItem item) {
        if (item == null) {
            return false;
        }
        boolean added;
        SharedFolder sharedFolder = findTeamSource(item);
        // With the flag off, items under mirror folders are stored locally as well.
        if (!FeatureFlags.TEAM_SHARING.isEnabled() || sharedFolder == null) {
            added = getBookmarkStore().addOrReplace(item);
        } else {
            // The team path reports success as true without a returned status.
            teamSharing.addResourcesToFolder(sharedFolder, List.of(item));
            added = true;
        }
        if (added) {
            notifyListeners();
        }
        return added;
    }

    public boolean add(HistoryItem item) {
        return add2(item);
    }

    public BookmarkSaveResult duplicate(HistoryItem oldItem, UUID parentId) {
        try {
            HistoryItem newItem = (HistoryItem) oldItem.getPayload();
            // The copy has a new id and is added to parentId beside the original. Any failure,
            // including from copy, reports BOOKMARK_NOT_SAVED.
            newItem.setParentId(parentId);
            // A true result from add2 maps to SAVED_AND_CHANGED and a false one to NOT_SAVED.
            // Nothing else is compared.
            return add2(newItem) ? BookmarkSaveResult.BOOKMARK_SAVED_AND_CHANGED : BookmarkSaveResult.BOOKMARK_NOT_SAVED;
        } catch (Exception e) {
            return BookmarkSaveResult.BOOKMARK_NOT_SAVED;
        }
    }

    /**
     * Picks one of five paths from the team sources of the old and new item: both local, local to
     * team, team to local, same shared folder, or between shared folders. A moved item is
     * therefore removed from one place and added to the other.
     */
    public BookmarkSaveResult update(HistoryItem oldItem, HistoryItem newItem) {
        boolean updated;
        SharedFolder oldSharedFolder = findTeamSource(oldItem);
        SharedFolder newFolder = findTeamSource(newItem);
        if (FeatureFlags.TEAM_SHARING.isEnabled() && (oldSharedFolder != null || newFolder != null)) {
            // Local to team: the result only reflects whether the old item left the store.
            if (oldSharedFolder == null) {
                updated = getBookmarkStore().removeItems(List.of(oldItem));
                teamSharing.addResourcesToFolder(newFolder, List.of(newItem));
            } else if (newFolder == null) {
                teamSharing.removeResourcesFromFolder(oldSharedFolder, List.of(oldItem.getContainer()));
                updated = getBookmarkStore().addOrReplace(newItem);
            } else if (oldSharedFolder.getId().equals(newFolder.getId())) {
                ShareableResourceContainer newContainer = oldItem.getContainer();
                newContainer.setResource(newItem);
                teamSharing.updateResources(newFolder, List.of(newContainer));
                updated = true;
            } else {
                teamSharing.removeResourcesFromFolder(oldSharedFolder, List.of(oldItem.getContainer()));
                teamSharing.addResourcesToFolder(newFolder, List.of(newItem));
                updated = true;
            }
        } else {
            // Neither item is under a mirror folder, or sharing is off, so the store replaces the
            // item directly.
            updated = getBookmarkStore().replaceItem(oldItem, newItem);
        }
        if (updated) {
            notifyListeners();
        }
        if (updated) {
            // A saved update still lets isEdited compare the old and new item to choose the
            // result.
            return BookmarkSaveResult.isEdited(oldItem, newItem);
        } else {
            return BookmarkSaveResult.BOOKMARK_NOT_SAVED;
        }
    }

    /**
     * Returns false on null or empty input. For the folder type, every item must be a
     * FolderBookmark. Nested folders are added to the set, and bookmarks directly in any of those
     * folders are deleted through the other four managers first. Each item is then removed from
     * the store or its shared folder.
     */
    public boolean deleteAll(List<? extends HistoryItem> items) {
        if (items == null || items.isEmpty()) {
            return false;
        }
        // Compares type strings, so any manager built with the folder type takes this cascade
        // path.
        if (type.equals(BookmarkManager.FOLDERS.type)) {
            Set<HistoryItem> allSelectedFolders = new HashSet<>(items.stream().map(FolderBookmark.class::cast).toList());
            // Iterates a snapshot because adding to the set while iterating it would throw
            // ConcurrentModificationException. FOLDERS.getDescendants returns only folders, so
            // this gathers every nested subfolder.
            new HashSet<>(allSelectedFolders).forEach(folder -> allSelectedFolders.addAll(FOLDERS.getDescendants((FolderBookmark) folder)));
            List<UUID> allSelectedFolderIds = allSelectedFolders.stream().map(HistoryItem::getId).toList();
            // These nested calls run with non-folder types, so they skip the cascade and notify
            // their own listeners.
            BookmarkManager.PROCEDURES.deleteAll(BookmarkManager.PROCEDURES.listSorted().stream().filter(e -> allSelectedFolderIds.contains(e.getParentId2())).toList());
            BookmarkManager.QUERIES.deleteAll(BookmarkManager.QUERIES.listSorted().stream().filter(e -> allSelectedFolderIds.contains(e.getParentId2())).toList());
            BookmarkManager.CHARTS.deleteAll(BookmarkManager.CHARTS.listSorted().stream().filter(e -> allSelectedFolderIds.contains(e.getParentId2())).toList());
            BookmarkManager.TABLES.deleteAll(BookmarkManager.TABLES.listSorted().stream().filter(e -> allSelectedFolderIds.contains(e.getParentId2())).toList());
            // The list to delete now holds the selected folders and all their subfolders, in no
            // set order.
            items = allSelectedFolders.stream().map(HistoryItem.class::cast).collect(Collectors.toList());
        }

        final List<HistoryItem> itemsToDelete = new ArrayList<>();
        final Map<SharedFolder, List<ShareableResourceContainer>> itemsToRemove = new HashMap<>();
        // Splits the items by team source: local ones go to the store list, and team ones are
        // grouped by shared folder as containers.
        items.forEach((item) -> {
            SharedFolder source = findTeamSource(item);
            if (!FeatureFlags.TEAM_SHARING.isEnabled() || source == null) {
                itemsToDelete.add(item);
                return;
            }
            itemsToRemove.computeIfAbsent(source, i -> new ArrayList<>()).add(item.getContainer());
        });

        // Mutable holder because the lambda below cannot assign to a local variable.
        AtomicBoolean deleted = new AtomicBoolean();
        deleted.set(getBookmarkStore().removeItems(itemsToDelete));
        if (FeatureFlags.TEAM_SHARING.isEnabled()) {
            // Any group removed from a shared folder counts as a deletion, even when the store
            // removed nothing.
            itemsToRemove.forEach((folder1, resources) -> {
                teamSharing.removeResourcesFromFolder(folder1, resources);
                deleted.set(true);
            });
        }
        if (deleted.get()) {
            notifyListeners();
        }

        return deleted.get();
    }

    /**
     * Direct children only: an item whose parent is a subfolder of dbv is not included. dbv is
     * dereferenced for each item that has a parent.
     */
    public List<HistoryItem> getBookmarksIn(FolderBookmark dbv) {
        //items whose parent is exactly the given folder
        return new ArrayList<>(listAll()).stream().filter(i -> i.getParentId2() != null && i.getParentId2().equals(dbv.getId())).toList();
    }

    /**
     * Keeps the non-folder items of dataSource that are not under any selected folder, in
     * dataSource order. Folders are always dropped.
     */
    public static List<HistoryItem> excludeNested(List<? extends HistoryItem> selectedFolders, List<HistoryItem> dataSource) {
        List<HistoryItem> values = new ArrayList<>();
        for (HistoryItem bookmark : dataSource) {
            if (bookmark instanceof FolderBookmark || isUnderAny(bookmark, selectedFolders)) {
                continue;
            }
            values.add(bookmark);
        }
        return values;
    }

    /**
     * Checks the bookmark's parent and each further ancestor that itself has a parent against the
     * selection, using List.contains and so equals. A new id-to-folder map is built from FOLDERS
     * on every call.
     */
    private static boolean isUnderAny(HistoryItem bookmark, List<? extends HistoryItem> selectedFolders) {
        if (bookmark.getParentId2() == null) {
            return false;
        }
        HashMap<UUID, HistoryItem> folderMap = new HashMap<>();
        FOLDERS.listAll().forEach(folder -> folderMap.put(folder.getId(), folder));
        FolderBookmark rootFolder = (FolderBookmark) folderMap.get(bookmark.getParentId2());
        while (rootFolder != null && rootFolder.getParentId2() != null) {
            if (selectedFolders.contains(rootFolder)) {
                folderMap.clear();
                return true;
            }
            rootFolder = (FolderBookmark) folderMap.get(rootFolder.getParentId2());
        }

        folderMap.clear();
        return false;
    }

    /**
     * Mutates entries in place, removing any selected folder that lies inside another selected
     * folder. For example, [A, A/B, C] becomes [A, C]. Non-folder entries stay, and entries must
     * be a modifiable list.
     */
    public static void removeNestedFolders(List<? extends HistoryItem> entries) {
        List<HistoryItem> toRemove = new ArrayList<>();
        entries.forEach(b -> {
            if (b instanceof FolderBookmark folderBookmark) {
                FOLDERS.getDescendants(folderBookmark).forEach(fb -> {
                    if (entries.contains(fb)) {
                        toRemove.add(fb);
                    }
                });
            }
        });
        entries.removeAll(toRemove);
    }

    /**
     * Returns null when the parent id matches no folder in the FOLDERS listing, including a null
     * parent id.
     */
    public FolderBookmark getFolderOf(HistoryItem oldValue) {
        return (FolderBookmark) BookmarkManager.FOLDERS.findById(oldValue.getParentId2());
    }

    /**
     * On FOLDERS this yields all nested subfolders, while on another manager it yields that kind's
     * items in the folder and in every subfolder.
     */
    public List<HistoryItem> getDescendants(FolderBookmark selectedFolder) {
        ArrayList<HistoryItem> descendants = new ArrayList<>();
        collectDescendants(selectedFolder, descendants);
        return descendants;
    }

    /**
     * Depth-first: adds this manager's direct items in the folder, then recurses into each child
     * folder from FOLDERS. A folder's own items therefore come before those of its subfolders. A
     * null folder or id adds nothing.
     */
    public void collectDescendants(FolderBookmark folder, List<HistoryItem> out) {
        if (folder == null || folder.getId() == null) {
            return;
        }
        out.addAll(getBookmarksIn(folder));
        List<HistoryItem> children = BookmarkManager.FOLDERS.getBookmarksIn(folder);
        for (HistoryItem child : children) {
            collectDescendants((FolderBookmark) child, out);
        }
    }

    /**
     * Three modes. changeFolder copies the tree under newParentId with fresh ids. changeIds alone
     * re-creates the folder with a new id and moves writable items into it. With neither flag, the
     * folder keeps its id and is updated in place. The consumer gets each (source, result) pair
     * for folders and items.
     */
    public static void copyFolder(FolderBookmark sourceFolder, UUID newParentId, boolean changeFolder, boolean changeIds, BiConsumer<HistoryItem, HistoryItem> consumer) {
        // Rebuilt from the source's storage map, so id, parent and name can be changed before the
        // folder is stored.
        FolderBookmark newFolder = FolderBookmark.fromMap(sourceFolder.toStorageMap(), new AtomicBoolean());
        if (changeFolder || changeIds) {
            newFolder.setId(UUID.randomUUID());
        }
        if (newParentId != null) {
            newFolder.setParentId(newParentId);
        }
        // Made unique among siblings in the target folder. When changeFolder is false, entries
        // equal to the folder are ignored, so it does not clash with its own name.
        newFolder.setName(BookmarkManager.uniqueNameExcluding(BookmarkManager.FOLDERS, newFolder, newParentId, changeFolder));
        if (changeFolder) {
            // If the copy can't be added, nothing below it is copied and the consumer is not
            // called.
            boolean success = BookmarkManager.FOLDERS.add2(newFolder);
            if (!success) {
                return;
            }

            consumer.accept(sourceFolder, newFolder);

            // Items go under the new id with changeIds true, so each becomes a new item rather
            // than a moved one.
            List<HistoryItem> itemsInSourceFolder = BookmarkManager.getItemsIn(sourceFolder);
            BookmarkManager.copyBookmarks(itemsInSourceFolder, newFolder.getId(), true, consumer);

            // Children are read from the source folder. Copies sit under the new folder's id, so
            // the walk never revisits them.
            List<HistoryItem> children = BookmarkManager.FOLDERS.getBookmarksIn(sourceFolder);
            if (children.isEmpty()) {
                return;
            }
            children.forEach(child -> copyFolder((FolderBookmark) child, newFolder.getId(), true, changeIds, consumer));
        } else if (changeIds) {
            // Items and child folders are captured before the new folder is added.
            List<HistoryItem> descendants = BookmarkManager.getItemsIn(sourceFolder);
            List<HistoryItem> childFolders = BookmarkManager.FOLDERS.getBookmarksIn(sourceFolder);
            BookmarkManager.FOLDERS.add2(newFolder);
            consumer.accept(sourceFolder, newFolder);
            // With changeIds false, copyBookmarks updates writable items in place under the new
            // parent and creates only read-only ones.
            BookmarkManager.copyBookmarks(descendants, newFolder.getId(), false, consumer);
            new ArrayList<>(childFolders).forEach(child -> copyFolder((FolderBookmark) child, newFolder.getId(), false, true, consumer));
        } else {
            // Keeps the source id so that update replaces the source folder rather than adding a
            // second one.
            newFolder.setId(sourceFolder.getId());
            BookmarkManager.FOLDERS.update(sourceFolder, newFolder);
            consumer.accept(sourceFolder, newFolder);
        }
    }

    /**
     * Direct children of the folder across the four non-folder managers, gathered in the order
     * queries, procedures, charts, tables.
     */
    private static List<HistoryItem> getItemsIn(FolderBookmark newFolder) {
        List<HistoryItem> itemsInFolder = new ArrayList<>();
        itemsInFolder.addAll(BookmarkManager.QUERIES.listAll().stream().filter(e -> newFolder.getId().equals(e.getParentId2())).toList());
        itemsInFolder.addAll(BookmarkManager.PROCEDURES.listAll().stream().filter(e -> newFolder.getId().equals(e.getParentId2())).toList());
        itemsInFolder.addAll(BookmarkManager.CHARTS.listAll().stream().filter(e -> newFolder.getId().equals(e.getParentId2())).toList());
        itemsInFolder.addAll(BookmarkManager.TABLES.listAll().stream().filter(e -> newFolder.getId().equals(e.getParentId2())).toList());
        return itemsInFolder;
    }

    /**
     * For each known item type, rebuilds the item, sets the parent and, when creating, a fresh id,
     * then makes its name unique. It then either adds it as new or updates the old item with it. A
     * failing item is recorded and the rest continue. The returned list holds what the logging
     * callback appended.
     */
    public static List<HistoryItem> copyBookmarks(List<HistoryItem> oldItems, UUID newParentId, boolean changeIds, BiConsumer<HistoryItem, HistoryItem> consumer) {
        List<Exception> exceptions = new ArrayList<>();
        List<HistoryItem> createdItems = new ArrayList<>();
        oldItems.forEach((item) -> {
            try {
                // Read-only items are always copied as new items, because they cannot be updated
                // in place.
                boolean create = changeIds || !item.isWritable();
                HistoryItem newItem;
                newItem = null;
                if (item instanceof ChartBookmark) {
                    ChartBookmark oldChart = (ChartBookmark) item;
                    newItem = ChartBookmark.fromMap(item.toRawMap(), new AtomicBoolean());
                    if (newParentId != null) {
                        newItem.setParentId(newParentId);
                    }
                    if (create) {
                        newItem.setId(UUID.randomUUID());
                    }
                    ((ChartBookmark) newItem).setName(BookmarkManager.uniqueNameExcluding(BookmarkManager.CHARTS, (ChartBookmark) newItem, newParentId, create));
                    boolean success = create ?
                            BookmarkManager.CHARTS.add2((ChartBookmark) newItem) :
                            BookmarkManager.CHARTS.update(oldChart, (ChartBookmark) newItem).isSaved();
                } else if (item instanceof JsonText) {
                    JsonText oldText = (JsonText) item;
                    newItem = JsonText.fromMap(((JsonText) item).getStorageMap(), new AtomicBoolean());
                    if (newParentId != null) {
                        newItem.setParentId(newParentId);
                    }
                    if (create) {
                        newItem.setId(UUID.randomUUID());
                    }
                    JsonText newJsonText = (JsonText) newItem;
                    newJsonText.setName(BookmarkManager.uniqueNameExcluding(BookmarkManager.QUERIES, newJsonText, newParentId, create));
                    boolean success = create ?
                            BookmarkManager.QUERIES.add2(newJsonText) :
                            BookmarkManager.QUERIES.update(oldText, newJsonText).isSaved();
                } else if (item instanceof BookmarkDataTableDefaults) {
                    BookmarkDataTableDefaults oldText = (BookmarkDataTableDefaults) item;
                    newItem = BookmarkDataTableDefaults.fromMap(item.toRawMap(), new AtomicBoolean());
                    if (newParentId != null) {
                        newItem.setParentId(newParentId);
                    }
                    if (create) {
                        newItem.setId(UUID.randomUUID());
                    }
                    BookmarkDataTableDefaults newTab = (BookmarkDataTableDefaults) newItem;
                    newTab.setName(BookmarkManager.uniqueNameExcluding(BookmarkManager.TABLES, newTab, newParentId, create));
                    boolean success = create ?
                            BookmarkManager.TABLES.add2(newTab) :
                            BookmarkManager.TABLES.update(oldText, newTab).isSaved();
                } else if (item instanceof AggregationBookmarkType) {
                    AggregationBookmarkType oldText = (AggregationBookmarkType) item;
                    newItem = AggregationBookmarkType.fromMap(item.toRawMap(), new AtomicBoolean());
                    if (newParentId != null) {
                        newItem.setParentId(newParentId);
                    }
                    if (create) {
                        newItem.setId(UUID.randomUUID());
                    }
                    AggregationBookmarkType newAggregationBookmarkType = (AggregationBookmarkType) newItem;
                    newAggregationBookmarkType.setName(BookmarkManager.uniqueNameExcluding(BookmarkManager.PROCEDURES, newAggregationBookmarkType, newParentId, create));
                    boolean success = create ?
                            BookmarkManager.PROCEDURES.add2(newAggregationBookmarkType) :
                            BookmarkManager.PROCEDURES.update(oldText, newAggregationBookmarkType).isSaved();
                }
                // Only in changeIds mode, and applied to the object after it was added or updated.
                if (newItem != null && changeIds) {
                    newItem.setTimestamp(Instant.now());
                }
                HistoryItem finalNewItem = newItem;
                // createdItems is appended only inside the Runnable passed to logBookmarkAdded.
                if (create) {
                    ActivityLogger.INSTANCE.logBookmarkAdded(QueryManagerTab.BOOKMARK_MANAGER, QueryActionSource.DUPLICATE_QUERY_BUTTON, () -> createdItems.add(finalNewItem));
                }
                // The consumer receives a null newItem when the item matched none of the four
                // types.
                consumer.accept(item, newItem);
            } catch (Exception e) {
                exceptions.add(e);
            }
        });
        // Failures are reported in a dialog only in changeIds mode; otherwise they are silently
        // collected.
        if (changeIds && !exceptions.isEmpty()) {
            MessageDialogs.showError(WidgetUtils.getDisplay().getActiveShell(), "Failed to duplicate query/ies", exceptions.stream().map(Throwable::toString).collect(Collectors.joining("\n")));
        }
        return createdItems;
    }

    /**
     * Counts every sibling, including entries equal to the bookmark, when checking for clashes.
     */
    public static String uniqueName(BookmarkManager manager, HistoryItem bookmark, UUID item) {
        return uniqueNameExcluding(manager, bookmark, item, true);
    }

    /**
     * Takes the sibling names in parentId's folder, or the bookmark's own folder when parentId is
     * null, and appends " (n)" until the name is free. With "Q" and "Q (1)" taken, i=0 tries "Q
     * (1)" and i=1 gives "Q (2)". The comparison is case-sensitive.
     */
    public static String uniqueNameExcluding(BookmarkManager manager, HistoryItem bookmark, UUID parentId, boolean considerAll) {
        UUID folderId = parentId == null ? bookmark.getParentId2() : parentId;
        List<String> existingNames = manager.listAll().stream().filter(e -> Objects.equals(e.getParentId2(), folderId) && (considerAll || !Objects.equals(e, bookmark))).map(HistoryItem::getName).toList();
        String newName = bookmark.getName();
        for (int i = 0; existingNames.contains(newName); i++) {
            newName = bookmark.getName() + String.format(" (%s)", i + 1);
        }
        return newName;
    }

    public void addListener(Runnable listener) {
        listeners.add(listener);
    }

    public void removeListener(Runnable listener) {
        listeners.remove(listener);
    }

    /**
     * Runs each listener synchronously on the calling thread, in registration order.
     */
    public void notifyListeners() {
        listeners.forEach(Runnable::run);
    }

    /**
     * Case-insensitive match among the direct children of one folder, returning the first in
     * listAll order. folderId must name a folder in the FOLDERS listing.
     */
    public HistoryItem findByName(String oldName, UUID folderId) {
        return getBookmarksIn((FolderBookmark) FOLDERS.findById(folderId)).stream().filter(e -> e.getName().equalsIgnoreCase(oldName)).findFirst().orElse(null);
    }

    /**
     * Deletes only the first match, through deleteAll, so team routing and the folder cascade
     * apply.
     */
    public void removeByName(String oldName, UUID folderId) {
        HistoryItem item = findByName(oldName, folderId);
        if (item != null) {
            deleteAll(List.of(item));
        }
    }

    private static FolderBookmark getOrCreateFolder(SharedFolder sharedFolder, List<HistoryItem> teamHistoryItems) {
        //the folder is found by checking the foldersources hashmap, if found, the respective folder is returned instead of creating a new one,
        //having a folder linked to the sharedFolder is inevitable to place the teamHistoryItems items under it
        Optional<FolderBookmark> folderBookmarkOptional = folderSources.entrySet().stream()
                .filter(entry -> entry.getValue().getId().equals(sharedFolder.getId()))
                .map(Map.Entry::getKey)
                .findFirst();

        FolderBookmark folder;
        if (folderBookmarkOptional.isEmpty()) {
            folder = new FolderBookmark(sharedFolder.getName(), Instant.now(), null);
            // Derived from the shared folder's id bytes by UUID.nameUUIDFromBytes, so the same
            // shared folder gets the same mirror id each time.
            UUID newId = UUID.nameUUIDFromBytes(sharedFolder.getId().toByteArray());
            // The derived id is used only if no other mirror folder has it and it differs from the
            // root's id; otherwise the id from the constructor stays.
            if (folderSources.keySet().stream().noneMatch(f -> f.getId().equals(newId)) && !getRootFolderId().equals(newId)) {
                folder.setId(newId);
            }
            folderSources.put(folder, sharedFolder);
        } else {
            folder = folderBookmarkOptional.get();
        }
        folder.setName(sharedFolder.getName());
        // Only parentless team items are attached to the mirror folder; items already in a
        // subfolder keep their parent.
        teamHistoryItems.forEach(item -> {
            if (item.getParentId2() == null) {
                item.setParentId(folder.getId());
            }
        });
        return folder;
    }

    /**
     * Looks up the mirror folder by SharedFolder equality, whereas getOrCreateFolder matches by
     * id. If none is found, it creates one with no items to attach.
     */
    public static FolderBookmark getFolderFor(SharedFolder project) {
        return folderSources.entrySet().stream().filter(entry -> entry.getValue().equals(project)).map(Map.Entry::getKey).findFirst().orElseGet(() -> getOrCreateFolder(project, new ArrayList<>()));
    }

    /**
     * Handles only root nodes and resource nodes; for any other node no dialog opens and onClose
     * is not called.
     */
    public static void promptNewFolder(TreeNode selectedNode, Shell shell, BiConsumer<Boolean, FolderBookmark> onClose) {
        if (selectedNode instanceof ConnectionRootNode connectionRootNode) {
            promptNewFolderInTeam(connectionRootNode, shell, onClose);
        } else if (selectedNode instanceof ResourceNode resourceNode) {
            promptNewSubfolder(resourceNode, shell, onClose);
        }
    }

    public static void promptNewFolderInTeam(ConnectionRootNode selectedNode, Shell shell, BiConsumer<Boolean, FolderBookmark> onClose) {
        TabNameDialog dialog = new TabNameDialog(
                shell,
                "Add Query folder",
                "Please enter your query folder name",
                "New Folder",
                folderNameValidator(),
                true);
        String name = "";
        AtomicBoolean error = new AtomicBoolean(false);
        AtomicReference<FolderBookmark> parent = new AtomicReference<>();
        // Reopen the dialog until a non-blank name is created. Cancelling leaves the method.
        do {
            error.set(false);
            if (dialog.open() != Window.OK) {
                onClose.accept(false, null);
                return;
            }
            // A null dialog value counts as blank, and whitespace around the name is stripped
            // before checks and creation.
            name = Strings.nullToEmpty(dialog.getValue()).strip();
            if (name.isEmpty()) {
                MessageDialogs.showWarning(shell, "Blank Query folder name", BLANK_NAME_MESSAGE);
                continue;
            }
            // A root node of another subclass leaves the parent null.
            FolderBookmark parentFolder = null;
            if (selectedNode instanceof LocalResourcesNode) {
                parentFolder = getRootFolder();
            } else if (selectedNode instanceof TeamFolderNode teamFolderNode) {
                parentFolder = BookmarkManager.getFolderFor(teamFolderNode.getProject());
            }
            // createFolder calls back before returning, so error is set before the loop condition
            // runs. A duplicate name gives a null folder, and the dialog reopens.
            createFolder(parentFolder, name, shell, (created, folder) -> {
                error.set(folder == null);
                parent.set(folder);
            });
        } while (name.isEmpty() || error.get());
        // Reached only after a folder was created, so the flag here is true and the folder is
        // non-null.
        onClose.accept(!error.get(), parent.get());
    }

    /**
     * Same parent choice as the prompt: the root folder for local resources, the mirror folder for
     * a team folder, and otherwise null.
     */
    public static FolderBookmark resolveParent(ConnectionRootNode selectedNode) {
        FolderBookmark parentFolder = null;
        if (selectedNode instanceof LocalResourcesNode) {
            parentFolder = getRootFolder();
        } else if (selectedNode instanceof TeamFolderNode teamFolderNode) {
            parentFolder = BookmarkManager.getFolderFor(teamFolderNode.getProject());
        }
        return parentFolder;
    }

    /**
     * Returning null marks the input valid under the IInputValidator contract. Blank text after
     * trim is rejected, as is anything over 125 characters, so 126 characters fail.
     */
    public static IInputValidator folderNameValidator() {
        return new IInputValidator() {
            @Override
            public String isValid(String newText) {
                String strip = newText.trim();
                if (strip.isEmpty()) {
                    return BookmarkManager.BLANK_NAME_MESSAGE;
                } else if (strip.length() > 125) {
                    return NameLengthMessages.nameTooLongMessage("folder");
                }
                return null;
            }
        };
    }

    public static void promptNewSubfolder(ResourceNode resourceNode, Shell shell, BiConsumer<Boolean, FolderBookmark> onClose) {
        TabNameDialog dialog = new TabNameDialog(
                shell,
                "Add Query folder",
                "Please enter your query folder name",
                "New Folder",
                BookmarkManager.folderNameValidator(),
                true);
        String name = "";
        AtomicBoolean error = new AtomicBoolean(false);
        AtomicReference<FolderBookmark> parent = new AtomicReference<>();
        do {
            error.set(false);
            if (dialog.open() != Window.OK) {
                onClose.accept(false, null);
                return;
            }
            name = Strings.nullToEmpty(dialog.getValue()).strip();
            if (name.isEmpty()) {
                MessageDialogs.showWarning(shell, "Blank Query folder name", BookmarkManager.BLANK_NAME_MESSAGE);
                continue;
            }
            FolderBookmark parentFolder = null;
            // A folder node gets the new folder inside itself, while any other resource gets it as
            // a sibling in the resource's parent folder. UUID.fromString throws on ids that are
            // not UUIDs.
            if (resourceNode.getSettings() instanceof FolderBookmark) {
                parentFolder = (FolderBookmark) BookmarkManager.FOLDERS.findById(UUID.fromString(resourceNode.getResource().getMetadata().getResourceId()));
            } else {
                parentFolder = (FolderBookmark) BookmarkManager.FOLDERS.findById(UUID.fromString(resourceNode.getResource().getMetadata().getParentId()));
            }
            createFolder(parentFolder, name, shell, (created, folder) -> {
                error.set(folder == null);
                parent.set(folder);
            });
        } while (name.isEmpty() || error.get());

        onClose.accept(!error.get(), parent.get());
    }

    /**
     * The duplicate check is case-insensitive against the display names of the parent's direct
     * child folders. A duplicate gives (false, null). Otherwise the new folder is passed even if
     * adding it failed, so the prompt loops count only a null folder as an error. parent must be
     * non-null.
     */
    public static void createFolder(FolderBookmark parent, String name, Shell shell, BiConsumer<Boolean, FolderBookmark> consumer) {
        List<HistoryItem> folders = BookmarkManager.FOLDERS.getBookmarksIn(parent);
        if (folders.stream().anyMatch(f -> ((FolderBookmark) f).getDisplayName().equalsIgnoreCase(name))) {
            MessageDialogs.showWarning(shell, "Duplicate folder name", "Given folder name already exists, please enter a different name for the folder.");
            consumer.accept(false, null);
        } else {
            FolderBookmark newFolder = new FolderBookmark(name, Instant.now(), parent.getId());
            boolean added = BookmarkManager.FOLDERS.add2(newFolder);
            consumer.accept(added, newFolder);
        }
    }

    /**
     * Depth-first search with a stack over the SWT tree. A top-level target is matched against
     * root nodes through their root or mirror folder, and any other target is matched against
     * resource-node settings by id. It returns null for a null id or no match, and the id must
     * name an existing folder.
     */
    public static TreeNode findTreeItem(UUID parentId, Tree tree) {
        if (parentId == null) {
            return null;
        }
        Object source = null;
        FolderBookmark target = (FolderBookmark) BookmarkManager.FOLDERS.findById(parentId);
        Stack<TreeItem> stack = new Stack<>();
        stack.addAll(List.of(tree.getItems()));
        while (!stack.isEmpty()) {
            TreeItem item = stack.pop();
            Object itemSource = null;
            HistoryItem settings = null;
            if (target.isTopLevel()) {
                if (item.getData() instanceof ConnectionRootNode node) {
                    if (node instanceof LocalResourcesNode) {
                        settings = FolderBookmarks.getInstance().getRootFolder();
                    } else if (node instanceof TeamFolderNode teamFolderNode) {
                        settings = BookmarkManager.getFolderFor(teamFolderNode.getProject());
                    }
                    itemSource = node;
                }
            } else {
                if (item.getData() instanceof ResourceNode node) {
                    settings = node.getSettings();
                    itemSource = node;
                }
            }
            if (settings != null && Objects.equals(target.getId(), settings.getId())) {
                source = itemSource;
                break;
            }
            if (item.getItems().length != 0) {
                stack.addAll(List.of(item.getItems()));
            }
        }
        return (TreeNode) source;
    }

}
