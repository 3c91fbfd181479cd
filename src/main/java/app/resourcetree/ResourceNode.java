package app.resourcetree;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import t3.eldanex.gui.aggregation.AggregationBookmarkType;
import t3.eldanex.gui.bookmark.BookmarkManager;
import t3.eldanex.gui.bookmark.FolderBookmark;
import t3.eldanex.gui.bookmark.HistoryItem;
import t3.eldanex.gui.editor.BookmarkDataTableDefaults;
import t3.eldanex.gui.sqltab.ChartBookmark;
import app.sharing.ShareableResourceContainer;
import t3.h.cache.ResourceCache;
import t3.utils.gui.icons.IconName;

/**
 * A tree node representing a query bookmark or a bookmark folder.
 */
public class ResourceNode implements TreeNode {

	/**
	 * Keyed by container and filled from the bookmark folder's node map; LinkedHashMap keeps that
	 * map's sorted order.
	 */
	private final Map<ShareableResourceContainer, ResourceNode> children = new LinkedHashMap<>();

	/**
	 * The resource of this node. May be <code>null</code> if the resource key is used for lookup.
	 */
	private final ShareableResourceContainer resource;

	/**
	 * The key to identify the resource. 
	 */
	private final String resourceKey;
	private final String key;
	private TreeNode parent;

	public ResourceNode(ShareableResourceContainer resource, String resourceKey, TreeNode parent) {
		this.resource = resource;
		this.resourceKey = resourceKey;
		// The resource must resolve here, either passed in or found in the cache under
		// resourceKey, because the key is read from it once and then kept.
		this.key = getResource().getMetadata().getResourceId();
		this.parent = parent;
	}

	public String getKey() {
		return key;
	}

	public ShareableResourceContainer getResource() {
		if (resource == null) {
			// Without a stored resource the cache is asked on every call, so the node follows
			// whatever container the cache holds now.
			return ResourceCache.INSTANCE.getResource(resourceKey);
		}
		return resource;
	}

	/**
	 * Gets the bookmark of this node. A bookmark without a parent folder gets one assigned.
	 * 
	 * @return The bookmark, or <code>null</code> if it is not available.
	 */
	public HistoryItem getSettings() {
		// The cached content has to be loaded before getResource() is read, or the content may
		// still be absent.
		ResourceCache.INSTANCE.ensureResourceContentIsCached(getResource());
		final Object appObjectContent = Optional.ofNullable(getResource()).map(ShareableResourceContainer::getResource)
				.orElse(null);
		if (appObjectContent == null) {
			return null;
		}
		final HistoryItem historyItem = (HistoryItem) appObjectContent;
		// Only a missing parent id is filled in, and the bookmark object itself is changed. Shared
		// bookmarks need the topmost node to be a TeamFolderNode.
		if (historyItem.getParentId() == null) {
			if (isLocal()) {
				// For local bookmarks the parent folder is the root folder
				historyItem.setParentId(BookmarkManager.getRootFolderId());
			} else {
				// Shared bookmarks belong to the folder of the topmost team folder node
				historyItem.setParentId(
						BookmarkManager.getFolderFor(((TeamFolderNode) getTopmost()).getProject()).getId());
			}
		}
		return historyItem;
	}

	/**
	 * Looks for the closest BookmarkFolderNode ancestor.
	 * 
	 * @return The first bookmark folder found in the ancestor chain.
	 */
	private BookmarkFolderNode findBookmarkFolder() {
		// Walks up through nested ResourceNode parents. Gives null when the chain ends at anything
		// other than a BookmarkFolderNode.
		if (parent instanceof BookmarkFolderNode) {
			return (BookmarkFolderNode) parent;
		} else if (parent instanceof ResourceNode) {
			return ((ResourceNode) parent).findBookmarkFolder();
		}
		return null;
	}

	/**
	 * Rebuilds children from the folder's flat node map, so BookmarkFolderNode.refresh must fill
	 * that map first. Without a folder ancestor the old children are kept.
	 */
	@Override
	public void refresh() {
		final BookmarkFolderNode bookmarkFolder = findBookmarkFolder();
		if (bookmarkFolder == null) {
			return;
		}
		children.clear();
		children.putAll(bookmarkFolder.getChildrenFor(this));
		children.values().forEach(ResourceNode::refresh);
	}

	@Override
	public String getName() {
		final ShareableResourceContainer res = getResource();
		if (res == null) {
			return null;
		}
		return res.getName();
	}

	@Override
	public IconName getImageType() {
		final ShareableResourceContainer res = getResource();
		if (res == null) {
			return null;
		}
		final String type = res.getMetadata().getSpecificType();
		if (FolderBookmark.folderType().equals(type)) {
			return IconName.OpenConnectionsTreeFolder;
		} else if (AggregationBookmarkType.bookmarkType().equals(type)) {
			return IconName.Aggregation;
		} else if (ChartBookmark.bookmarkType().equals(type)) {
			return IconName.SQL;
		} else if (BookmarkDataTableDefaults.bookmarkType().equals(type)) {
			return IconName.IntelliShell;
		} else {
			return IconName.QueryBookmark;
		}
	}

	@Override
	public TreeNode getParent() {
		return parent;
	}

	/**
	 * A null primary means the parent id matched no loaded bookmark, and the node is hung on the
	 * fallback instead.
	 */
	public void setParent(TreeNode primary, TreeNode fallback) {
		parent = primary != null ? primary : fallback;
	}

	@Override
	public Collection<ResourceNode> getChildren() {
		return children.values();
	}

	/**
	 * Equal by resource id. A node whose resource does not resolve equals only itself.
	 */
	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof ResourceNode)) {
			return false;
		}
		final ResourceNode other = (ResourceNode) o;
		final ShareableResourceContainer thisResource = getResource();
		final ShareableResourceContainer otherResource = other.getResource();
		if (thisResource == null || otherResource == null) {
			return false;
		}
		return Objects.equals(thisResource.getMetadata().getResourceId(),
				otherResource.getMetadata().getResourceId());
	}

	/**
	 * Unresolved nodes all share the constant Objects.hash(); equals never matches them with other
	 * nodes, so this stays consistent.
	 */
	@Override
	public int hashCode() {
		final ShareableResourceContainer res = getResource();
		if (res == null) {
			return Objects.hash();
		}
		return Objects.hash(res.getMetadata().getResourceId(), getClass());
	}

}
