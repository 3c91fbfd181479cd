package t3.utils.connman.storage;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import app.resourcetree.ConnectionRootNode;
import app.resourcetree.TeamFolderNode;
import app.sharing.Resource;
import app.sharing.ResourceSync;
import app.sharing.SharedFolder;
import app.utils.connman.ConnectionItem;
import t3.utils.FeatureFlags;

/**
 * The rows the connection manager shows: the locally saved ones and, with team sharing on, one
 * root row per shared folder holding the connections shared in it.
 */
public class SharedConnectionTree {
	private final ConnectionList local;
	private final ResourceSync sync;
	private final Supplier<? extends ConnectionItem> rowFactory;

	public SharedConnectionTree(ConnectionList local, ResourceSync sync, Supplier<? extends ConnectionItem> rowFactory) {
		this.local = local;
		this.sync = sync;
		this.rowFactory = rowFactory;
	}

	/** The parent id of locally saved top-level rows. */
	public UUID getLocalRootId() {
		return null;
	}

	public List<ConnectionItem> getConnections() {
		List<ConnectionItem> rows = new ArrayList<>(local.loadConnections());
		if (FeatureFlags.TEAM_SHARING.isEnabled()) {
			for (Map.Entry<SharedFolder, List<Resource>> entry : ((Map<SharedFolder, List<Resource>>) sync.getResourcesByFolder()).entrySet()) {
				ConnectionItem root = rowFactory.get();
				root.setId(rootId(entry.getKey()));
				root.setName(entry.getKey().getName());
				root.setFolder(true);
				root.setTeamRoot(true);
				rows.add(root);
				for (Resource resource : entry.getValue()) {
					ConnectionItem row = (ConnectionItem) resource;
					if (row.getGroupId() == null) {
						row.setParentId(root.getId());
					}
					rows.add(row);
				}
			}
		}
		return rows;
	}

	/** The row standing for a root of the resource tree: a team folder's root row, or the local root. */
	public ConnectionItem findGroupFor(ConnectionRootNode root) {
		ConnectionItem group = rowFactory.get();
		group.setId(root instanceof TeamFolderNode ? rootId(((TeamFolderNode) root).getProject()) : getLocalRootId());
		return group;
	}

	/** Saves the local rows, and passes the rows below each team root on to its shared folder. */
	public void setConnections(Collection<? extends ConnectionItem> rows) {
		List<ConnectionItem> localRows = new ArrayList<>();
		Map<SharedFolder, List<Resource>> shared = FeatureFlags.TEAM_SHARING.isEnabled() ? sync.getResourcesByFolder() : Map.of();
		for (ConnectionItem row : rows) {
			if (!row.isTeamRoot() && findFolder(row, rows, shared) == null) {
				localRows.add(row);
			}
		}
		local.storeEach(localRows);
		for (SharedFolder folder : shared.keySet()) {
			List<Resource> folderRows = new ArrayList<>();
			rows.stream().filter(row -> !row.isTeamRoot() && folder.equals(findFolder(row, rows, shared))).forEach(folderRows::add);
			sync.syncResources(folder, folderRows);
		}
	}

	/** The shared folder whose root row is above the row, or null for a local row. */
	private SharedFolder findFolder(ConnectionItem row, Collection<? extends ConnectionItem> rows, Map<SharedFolder, List<Resource>> shared) {
		ConnectionItem current = row;
		for (int depth = 0; current != null && depth <= rows.size(); depth++) {
			if (current.isTeamRoot()) {
				for (SharedFolder folder : shared.keySet()) {
					if (rootId(folder).equals(current.getId())) {
						return folder;
					}
				}
				return null;
			}
			UUID parent = current.getGroupId();
			current = parent == null ? null : rows.stream().filter(r -> parent.equals(r.getId())).findFirst().orElse(null);
		}
		return null;
	}

	private static UUID rootId(SharedFolder folder) {
		return UUID.nameUUIDFromBytes(folder.getId().toHexString().getBytes(StandardCharsets.UTF_8));
	}
}
