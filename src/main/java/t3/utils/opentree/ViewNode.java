package t3.utils.opentree;

import t3.utils.opentree.folders.SystemCollectionsFolder;

/**
 * A system collection ("system.*") in the system collections folder of a database.
 */
public class ViewNode extends CollectionNode {

    public ViewNode(String name, SystemCollectionsFolder parent) {
        super(name, name.startsWith("system.buckets."), parent);
    }

    public boolean isStoredFunctions() {
        return "system.js".equals(name);
    }

    public boolean isSystemUsers() {
        return "system.users".equals(name);
    }

    public boolean isSystemRoles() {
        return "system.roles".equals(name);
    }

    public boolean isIndexesNode() {
        return "system.indexes".equals(name);
    }

    public boolean isSessionsNode() {
        return "system.sessions".equals(name);
    }

    /** False for the collections the server keeps for itself, which can't be copied. */
    public boolean isCopyable() {
        return !isPlaceholder() && !isIndexesNode() && !isSessionsNode() && !name.startsWith("system.buckets.")
                && !"system.profile".equals(name) && !"system.namespaces".equals(name) && !"system.views".equals(name);
    }

    /** True for the stored functions, which a database copy takes along. */
    public boolean isCopiedWithCollections() {
        return isStoredFunctions();
    }
}
