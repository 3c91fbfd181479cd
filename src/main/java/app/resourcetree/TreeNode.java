package app.resourcetree;

import com.google.common.base.Strings;

import java.util.Collection;
import java.util.Objects;

import t3.utils.gui.icons.IconName;

/**
 * An object representing a node in the tree. It can render itself in the tree and must be able to provide its children, if any.
 */
public interface TreeNode {

	/**
	 * Refreshes itself based on the current data from the parent node. <br/>
	 * <br/>
	 * Implementations must re-create their relevant state data from the parent node, so that any serious data change in the underlying connection is reflected in the node as well.
	 */
	public void refresh();

	/**
	 * Get the name of this node, as displayed in the tree.
	 */
	public String getName();

	/**
	 * Get the image type of this node, as displayed in the tree.
	 */
	public IconName getImageType();

	/**
	 * Gets the parent node. This is not used for rendering, but for operations that need to traverse the tree to navigate to higher levels in the tree.
	 */
	public TreeNode getParent();

	/**
	 * Gets the list of child nodes that can be displayed in the tree.
	 */
	public Collection<? extends TreeNode> getChildren();

	/**
	 * Determines whether this node is considered equal to the supplied node. 
	 * 
	 * @param other
	 * @return <code>true</code> if the supplied node is considered similar to this node. 
	 */
	default public boolean isSameAs(TreeNode other) {
		// Equal icons, and names equal after trimming and ignoring case. A null name counts as
		// empty. The other node must not be null.
		final boolean imageMatch = Objects.equals(getImageType(), other.getImageType());
		final boolean nameMatch = Strings.nullToEmpty(getName()).trim()
				.equalsIgnoreCase(Strings.nullToEmpty(other.getName()).trim());
		return imageMatch && nameMatch;
	}

	/**
	 * Gets whether this node belongs to the local resources.
	 * 
	 * @return <code>false</code> if it is a team-shared resource, otherwise <code>true</code>.
	 */
	default public boolean isLocal() {
		// A parentless node counts as local; otherwise the answer comes from the top of the chain.
		return getParent() == null || getParent().isLocal();
	}

	/**
	 * Gets the topmost parent node.
	 *
	 * @return The topmost parent node.
	 */
	default public TreeNode getTopmost() {
		final TreeNode next = getParent();
		if (next == null) {
			return this; // It is a topmost node itself.
		}
		return next.getTopmost();
	}

	/**
	 * Gets the {@link ConnectionRootNode} that is closest to this node in the parent hierarchy.
	 * 
	 * @see #getTopmost()
	 */
	default public ConnectionRootNode getNearestRoot() {
		// Gives this node if it is a root itself, and null when no ancestor is a
		// ConnectionRootNode.
		TreeNode current = this;
		if (current instanceof ConnectionRootNode) {
			return (ConnectionRootNode) current;
		}
		final TreeNode next = getParent();
		if (next instanceof ConnectionRootNode) {
			return (ConnectionRootNode) next;
		}
		return next == null ? null : next.getNearestRoot();
	}

	/**
	 * The first matching type wins, so a subtype has to be tested before its supertype. Unlisted
	 * types are ignored.
	 */
	public default void accept(NodeVisitor visitor) {
		if (this instanceof LocalResourcesNode) {
			visitor.visit((LocalResourcesNode) this);
		} else if (this instanceof TeamFolderNode) {
			visitor.visit((TeamFolderNode) this);
		} else if (this instanceof MongoFolderNode) {
			visitor.visit((MongoFolderNode) this);
		} else if (this instanceof SqlFolderNode) {
			visitor.visit((SqlFolderNode) this);
		} else if (this instanceof TaskFolderNode) {
			visitor.visit((TaskFolderNode) this);
		} else if (this instanceof BookmarkFolderNode) {
			visitor.visit((BookmarkFolderNode) this);
		} else if (this instanceof MongoConnectionNode) {
			visitor.visit((MongoConnectionNode) this);
		} else if (this instanceof SqlConnectionNode) {
			visitor.visit((SqlConnectionNode) this);
		} else if (this instanceof SavedItemNode) {
			visitor.visit((SavedItemNode) this);
		} else if (this instanceof ResourceNode) {
			visitor.visit((ResourceNode) this);
		}
	}
}
