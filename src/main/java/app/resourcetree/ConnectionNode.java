package app.resourcetree;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import app.sharing.ShareableResourceContainer;
import t3.h.cache.ResourceCache;
import app.utils.connman.ConnectionItem;
import t3.utils.gui.icons.IconName;

/**
 * A tree node representing a connection or a connection folder.
 */
public abstract class ConnectionNode implements TreeNode {

	/**
	 * The resource of this node. May be <code>null</code> if the resource key is used for lookup.
	 */
	private final ShareableResourceContainer resource;

	/**
	 * The key to identify the resource. 
	 */
	private final String resourceKey;
	/**
	 * Fixed at construction; equals and hashCode use it, so they stay stable when the cache
	 * content changes.
	 */
	private final String key;
	private final TreeNode parent;

	private final Map<ShareableResourceContainer, ConnectionNode> children = new LinkedHashMap<>();

	public ConnectionNode(ShareableResourceContainer resource, TreeNode parent) {
		this.resource = resource;
		this.resourceKey = null;
		this.parent = parent;
		// The key comes from the resource, so the resource must not be null.
		this.key = getResource().getMetadata().getResourceId();
	}

	/**
	 * Builds a connection or connection folder node that looks up its resource by the supplied key.
	 * 
	 * @param resourceKey
	 * @param parent
	 */
	public ConnectionNode(String resourceKey, TreeNode parent) {
		this.resource = null;
		this.resourceKey = resourceKey;
		this.parent = parent;
		// The cache must hold resourceKey here, or reading the metadata fails.
		this.key = getResource().getMetadata().getResourceId();
	}

	/**
	 * Looks for the closest {@link AbstractConnectionFolder} ancestor.
	 * 
	 * @return The first {@link AbstractConnectionFolder} found in the ancestor chain.
	 */
	private AbstractConnectionFolder findConnectionFolder() {
		// Walks up through nested ConnectionNode parents. Gives null when the chain ends at
		// anything other than an AbstractConnectionFolder.
		if (parent instanceof AbstractConnectionFolder) {
			return (AbstractConnectionFolder) parent;
		} else if (parent instanceof ConnectionNode) {
			return ((ConnectionNode) parent).findConnectionFolder();
		}
		return null;
	}

	/**
	 * Gets the {@link ShareableResourceContainer} for this connection or folder. This is the one from the cache if a
	 * resource key is set, otherwise the one stored in this node.
	 * 
	 * @return The resource for this connection or folder.
	 */
	public ShareableResourceContainer getResource() {
		// A set key always wins, so the node tracks the cache's current container.
		if (resourceKey != null) {
			return ResourceCache.INSTANCE.getResource(resourceKey);
		}
		return resource;
	}

	public ConnectionItem getConnection() {
		// Makes sure the cached content is loaded before it is read. The content is expected to be
		// a ConnectionItem.
		ResourceCache.INSTANCE.ensureResourceContentIsCached(getResource());
		final Object resourceContent = Optional.ofNullable(getResource()).map(ShareableResourceContainer::getResource)
				.orElse(null);
		if (resourceContent == null) {
			return null;
		}
		return (ConnectionItem) resourceContent;
	}

	/**
	 * Children come from the folder's node map, which AbstractConnectionFolder.refresh fills
	 * first. Without a folder ancestor the old children are kept.
	 */
	@Override
	public void refresh() {
		final AbstractConnectionFolder connectionFolder = findConnectionFolder();
		if (connectionFolder == null) {
			return;
		}
		children.clear();
		children.putAll(connectionFolder.getChildrenFor(this));
		children.values().forEach(ConnectionNode::refresh);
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
		if (res.getMetadata().isFolder()) {
			return IconName.OpenConnectionsTreeFolder;
		} else {
			return IconName.Server;
		}
	}

	@Override
	public TreeNode getParent() {
		return parent;
	}

	@Override
	public Collection<ConnectionNode> getChildren() {
		return children.values();
	}

	/**
	 * Needs the exact same class, so two subclasses with the same key are never equal.
	 */
	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		final ConnectionNode that = (ConnectionNode) o;
		return Objects.equals(key, that.key);
	}

	@Override
	public int hashCode() {
		return Objects.hash(key, getClass());
	}

}
