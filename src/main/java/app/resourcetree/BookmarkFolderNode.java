/*
 * Builds the bookmark branch under a connection root. refresh loads bookmark containers, either
 * from the local bookmark stores or from the team project's resources in the cache, and wraps each
 * one in a ResourceNode. It then links each node to the parent its metadata names, and nodes with
 * no known parent become this folder's direct children. Each child's refresh climbs back here and
 * calls getChildrenFor, so nodeMap must be rebuilt before any ResourceNode refresh runs.
 */
package app.resourcetree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import t3.eldanex.gui.aggregation.bookmarks.AggregationBookmarks;
import t3.eldanex.gui.bookmark.FolderBookmarks;
import t3.eldanex.gui.bookmark.HistoryItem;
import t3.eldanex.gui.editor.BookmarkDataTable;
import t3.eldanex.gui.sqltab.ChartBookmarkStore;
import app.sharing.ResourceMetadata;
import app.sharing.ResourcePositionManager;
import app.sharing.ResourceType;
import app.sharing.ShareableResourceContainer;
import t3.h.cache.ResourceCache;
import t3.utils.gui.icons.IconName;
import t3.utils.format.SlotColorsPanel;

public class BookmarkFolderNode implements TreeNode {

	protected final ConnectionRootNode root;
	protected final Map<ShareableResourceContainer, ResourceNode> nodeMap = new LinkedHashMap<>();
	protected final Map<ShareableResourceContainer, ResourceNode> children = new LinkedHashMap<>();

	public BookmarkFolderNode(ConnectionRootNode root) {
		this.root = root;
	}

	/**
	 * Local items are wrapped in fresh containers with new metadata. Shared ones come from the
	 * cache, dropping IDs the cache lacks and resources whose type is not BOOKMARK. The sort's
	 * order later becomes the child order.
	 */
	private List<ShareableResourceContainer> loadBookmarkResources() {
		final List<ShareableResourceContainer> list = new ArrayList<>();
		if (isLocal()) {
			final List<HistoryItem> historyItems = new ArrayList<>();
			historyItems.addAll(FolderBookmarks.getInstance().getBookmarks());
			historyItems.addAll(AggregationBookmarks.getInstance().getBookmarks());
			historyItems.addAll(SlotColorsPanel.getInstance().getBookmarks());
			historyItems.addAll(ChartBookmarkStore.getInstance().getBookmarks());
			historyItems.addAll(BookmarkDataTable.getInstance().getBookmarks());

			historyItems.forEach(item -> {
				final ShareableResourceContainer container = new ShareableResourceContainer(null);
				container.setMetadata(new ResourceMetadata());
				container.setResource(item);
				list.add(container);
			});
		} else {
			((TeamFolderNode) root).getProject().getResourceIds().stream().map(ResourceCache.INSTANCE::getResource)
					.filter(Objects::nonNull).filter(res -> res.getType() == ResourceType.BOOKMARK).forEach(list::add);
		}
		ResourcePositionManager.INSTANCE.sortResourceContainers(list);
		return list;
	}

	@Override
	public void refresh() {
		final Map<String, ShareableResourceContainer> containers = new LinkedHashMap<>();
		// Keyed by resource ID, so a later container with the same ID replaces an earlier one but
		// keeps the first one's position.
		loadBookmarkResources().forEach(resource -> {
			containers.put(resource.getMetadata().getResourceId(), resource);
		});
		nodeMap.clear();
		containers.values().forEach(resource -> nodeMap.put(resource, createNode(resource)));
		// When the parent ID matches no container, the lookup yields null and setParent falls back
		// to this folder. For example, a bookmark whose parent folder was filtered out still shows
		// directly under this folder.
		nodeMap.forEach((resourceContainer, resourceNode) -> {
			final ResourceNode parentNode = nodeMap
					.get(containers.get(resourceContainer.getMetadata().getParentId()));
			resourceNode.setParent(parentNode, this);
		});
		children.clear();
		nodeMap.entrySet().stream().filter(en -> en.getValue().getParent() == this)
				.forEach(en -> children.put(en.getKey(), en.getValue()));
		children.values().forEach(ResourceNode::refresh);
	}

	/**
	 * A container with an ID is referenced by its hex string, so the node reads the current
	 * container from the resource cache. The cache must already hold it, because the ResourceNode
	 * constructor reads its metadata.
	 */
	private ResourceNode createNode(ShareableResourceContainer resource) {
		if (resource.getId() == null) {
			return new ResourceNode(resource, null, null);
		}
		return new ResourceNode(null, resource.getId().toHexString(), null);
	}

	@Override
	public String getName() {
		// Counts only the non-folder entries from the last refresh; for example, three bookmarks
		// and one folder give "My queries (3)".
		return (isLocal() ? "My" : "Shared") + " queries ("
				+ nodeMap.entrySet().stream().filter(e -> !e.getKey().getMetadata().isFolder()).count() + ")";
	}

	@Override
	public IconName getImageType() {
		return IconName.FolderBookmarks;
	}

	@Override
	public TreeNode getParent() {
		return root;
	}

	@Override
	public Collection<ResourceNode> getChildren() {
		return children.values();
	}

	/**
	 * Scans every entry for a parent ID equal to the node's resource ID, so each call is linear
	 * and keeps the sorted order.
	 */
	protected Map<ShareableResourceContainer, ResourceNode> getChildrenFor(ResourceNode parentNode) {
		final LinkedHashMap<ShareableResourceContainer, ResourceNode> map = new LinkedHashMap<>();
		nodeMap.entrySet().stream()
				.filter(
						en -> parentNode.getResource().getMetadata().getResourceId()
								.equals(en.getKey().getMetadata().getParentId()))
				.forEach(en -> map.put(en.getKey(), en.getValue()));
		return map;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof BookmarkFolderNode)) {
			return false;
		}
		final BookmarkFolderNode other = (BookmarkFolderNode) o;
		return root.equals(other.root);
	}

	@Override
	public int hashCode() {
		return Objects.hash(root, getClass());
	}

}
