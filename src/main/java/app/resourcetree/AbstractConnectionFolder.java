package app.resourcetree;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import app.sharing.ShareableResourceContainer;

public abstract class AbstractConnectionFolder implements TreeNode {

	protected final ConnectionRootNode root;
	protected final Map<ShareableResourceContainer, ConnectionNode> nodeMap = new LinkedHashMap<>();
	protected final Map<ShareableResourceContainer, ConnectionNode> children = new LinkedHashMap<>();

	public AbstractConnectionFolder(ConnectionRootNode root) {
		this.root = root;
	}

	/**
	 * Unlike bookmarks, each node is created with its parent already resolved, parents first
	 * through resolveNode.
	 */
	@Override
	public void refresh() {
		final Map<String, ShareableResourceContainer> containers = new LinkedHashMap<>();
		getConnectionResources().forEach(resource -> {
			containers.put(resource.getMetadata().getResourceId(), resource);
		});
		nodeMap.clear();
		containers.values().forEach(resource -> resolveNode(resource, containers));
		children.clear();
		nodeMap.entrySet().stream().filter(e -> e.getValue().getParent() == this)
				.forEach(e -> children.put(e.getKey(), e.getValue()));
		children.values().forEach(ConnectionNode::refresh);
	}

	protected abstract List<ShareableResourceContainer> getConnectionResources();

	protected abstract ConnectionNode createNode(final ShareableResourceContainer resource, final TreeNode parent);

	/**
	 * Looks if the given resource already has an entry in the node map. If not, the node is created, and also associated with its parent.
	 * 
	 * @param containers The currently available resource containers by resource ID. This is needed to resolve parent folders.
	 * @return The new or existing node for the resource, or this folder if the resource is <code>null</code>.
	 */
	public TreeNode resolveNode(final ShareableResourceContainer resource,
			final Map<String, ShareableResourceContainer> containers) {
		// A null resource means the parent id is not among the loaded containers, so the node
		// hangs on this folder.
		if (resource == null) {
			return this;
		}
		// Stops a parent shared by several children, or reached before its own turn, from being
		// created twice.
		if (nodeMap.containsKey(resource)) {
			return nodeMap.get(resource);
		}
		final ConnectionNode node = createNode(resource,
				resolveNode(containers.get(resource.getMetadata().getParentId()), containers));
		nodeMap.put(resource, node);
		return node;
	}

	@Override
	public TreeNode getParent() {
		return root;
	}

	@Override
	public Collection<ConnectionNode> getChildren() {
		return children.values();
	}

	/**
	 * Scans the whole node map on each call and keeps its order.
	 */
	protected Map<ShareableResourceContainer, ConnectionNode> getChildrenFor(ConnectionNode parentNode) {
		final LinkedHashMap<ShareableResourceContainer, ConnectionNode> map = new LinkedHashMap<>();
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
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		final AbstractConnectionFolder that = (AbstractConnectionFolder) o;
		return root.equals(that.root);
	}

	@Override
	public int hashCode() {
		return Objects.hash(root, getClass());
	}

}
