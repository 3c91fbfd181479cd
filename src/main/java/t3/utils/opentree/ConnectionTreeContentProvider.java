/*
 * Supplies the JFace tree viewer with connections, databases, folders, collections, views,
 * buckets, indexes, users, roles and functions. Children are chosen by node type, by the viewFlags
 * bit mask and by three extras switches. getChildren is the hub: when a folder's names are not yet
 * loaded, it asks the connection to load them and passes a callback that resets the folder,
 * restores a remembered selection and refreshes the viewer. A non-null immediate return lets it
 * reset and refresh the folder at once. The selectedPath field is shared by these callbacks and is
 * cleared after its first match. The other public methods walk the viewer's top-level tree items
 * to find or select nodes for a given connection.
 */
package t3.utils.opentree;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.TreeItem;
import org.pmw.tinylog.Logger;

import app.utils.connman.Connection3;
import app.utils.connman.ServerVersion;
import t3.utils.AppInfo;
import t3.utils.Feature;
import t3.utils.FeatureFlags;
import t3.utils.analytics.ActivityLogger;
import t3.utils.docking.WidgetUtils;
import t3.utils.opentree.folders.BucketsFolder;
import t3.utils.opentree.folders.CollectionsFolder;
import t3.utils.opentree.folders.ConnectionHost;
import t3.utils.opentree.folders.ViewsFolder;
import t3.utils.opentree.folders.FunctionsFolder;
import t3.utils.opentree.folders.GroupNode;
import t3.utils.opentree.folders.SystemCollectionsFolder;
import t3.utils.opentree.folders.UsersNode;

public class ConnectionTreeContentProvider implements ITreeContentProvider {

	/** Indicates that index nodes will be listed underneath collection nodes. */
	public static final int SHOW_INDEXES = 1;
	/** Indicates that the GridFS buckets node will be listed under each database node. */
	public static final int SHOW_GRIDFS = 2;
	/** Indicates that the system collections node will be listed under each database node when the server supports version 3.4. */
	public static final int SHOW_REPLICAS = 4;
	/** Indicates that the buckets node will be listed under each database node. */
	public static final int SHOW_BUCKETS = 8;
	/** Indicates that there won't be children displayed on each database node of the tree. */
	public static final int HIDE_CHILDREN = 16;

	/**
	 * The viewer this provider refreshes, expands and selects in; every asynchronous callback here
	 * touches it only through WidgetUtils.runIfAlive.
	 */
	private final TreeViewer treeViewer;
	/**
	 * Database-qualified name of an item to reselect once its folder finishes loading, in the form
	 * database.item; empty means nothing is pending. A load callback clears it on its first match,
	 * so the restore happens at most once per setSelectedPath call.
	 */
	private String selectedPath = ""; //$NON-NLS-1$

	/** A bitwise OR of constants beginning with "SHOW_" and/or "HIDE_". See each constant for its description. */
	private final int viewFlags;

	/** These 3 variables drive the visibility of: 1) users, 2) roles, and 3) userRoles. */
	private boolean showPrimaryExtras, showSecondaryExtras, showTertiaryExtras;

	/**
	 * With no flags set, database nodes show only their collections folder plus any extras
	 * switched on later, and collection nodes have no index children.
	 */
	public ConnectionTreeContentProvider(TreeViewer treeViewer) {
	    this(treeViewer, 0);
	}

	/**
	 * viewFlags is tested bit by bit with &, so flags combine with |; for example SHOW_INDEXES |
	 * SHOW_GRIDFS is 3, which enables index nodes and, when the GridFS feature is present, the
	 * buckets folder.
	 */
	public ConnectionTreeContentProvider(TreeViewer treeViewer, int viewFlags) {
		this.treeViewer = treeViewer;
		this.viewFlags = viewFlags;
	}

	/**
	 * With connName "sales" and colName "orders" the path becomes "sales.orders", which the load
	 * callbacks compare with a folder's database name plus "." plus each item's name; a null or
	 * empty colName leaves just the first part.
	 */
	public void setSelectedPath(String connName, String colName) {
		selectedPath = connName;
		if (!Strings.isNullOrEmpty(colName)) {
			selectedPath += "." + colName;
		}
	}

	/**
	 * Dispatches on the runtime type of obj, so the order of the instanceof checks decides which
	 * branch wins when a node matches more than one type. Folder branches may start an
	 * asynchronous load and return what is already loaded, possibly nothing; the load callback
	 * refreshes the viewer later.
	 */
	@Override
	public Object[] getChildren(Object obj) {
		if (obj instanceof TreeData) {						// Starred Items node
			return ((TreeData) obj).getItems().toArray();
		}

		if (obj instanceof ConnectionProxyNode) {			// Proxy connection node with its child nodes
			return ((ConnectionProxyNode) obj).getChildren().toArray();
		}

		if (obj instanceof ConnectionNode) {				// Top-level data source node with its database children
			ConnectionNode connNode = (ConnectionNode) obj;
			// Copies the members into a new list so the replica set node can be inserted without
			// altering the connection node's own list.
			List<Object> children = new ArrayList<>(connNode.getMembers());

			// The count is logged before the replica set node is added, so it covers database
			// members only.
			ActivityLogger.INSTANCE.logDatabaseCount(connNode, children.size());

			ReplicaSetNode replicaSetNode = connNode.getReplicaSetNode();
			if (replicaSetNode != null) {
				// Once the connection reports ready, the replica set node and its subtree are
				// refreshed, so its server children can appear after the tree was first drawn.
				connNode.getConnection().whenReady(() -> WidgetUtils.runIfAlive(treeViewer, () -> treeViewer.refresh(replicaSetNode, true)));
				// Index 0 puts the replica set node ahead of every database node.
				children.add(0, replicaSetNode);
			}
			return children.toArray();
		}

		if (obj instanceof DatabaseNode) {					// Data source node database child (one per database)
		    List<Object> children = new ArrayList<>();

			// With HIDE_CHILDREN (16) set, the empty result matches hasChildren answering false
			// for database nodes.
			if ((viewFlags & HIDE_CHILDREN) > 0) {			// Special mode where children are never shown
			    return children.toArray();
			}
			DatabaseNode dbNode = (DatabaseNode) obj;

			// An inaccessible database gets no folders and starts no load, in step with
			// hasChildren returning false for it.
			if (dbNode.isInaccessible()) {
				return children.toArray();
			}

			// The collections folder is always the first child of an accessible database.
			children.add(dbNode.getCollectionsFolder());

			// The views folder needs both a connection that supports ServerVersion 3.4 and the
			// SHOW_REPLICAS bit (4).
			if (dbNode.getConnection().supports(ServerVersion.of(3, 4))
			        && (viewFlags & SHOW_REPLICAS) > 0) {
			    children.add(dbNode.getViewsFolder());
			}

			// The buckets folder needs both the SHOW_GRIDFS bit (2) and the
			// GRIDFS_BUCKET_MANAGEMENT feature.
			if ((viewFlags & SHOW_GRIDFS) > 0 && AppInfo.hasFeature(Feature.GRIDFS_BUCKET_MANAGEMENT)) {
				children.add(dbNode.getBucketsFolder());
			}

			// The SHOW_BUCKETS bit (8) adds the system collections folder.
			if ((viewFlags & SHOW_BUCKETS) > 0) {
			    children.add(dbNode.getSystemCollectionsFolder());
			}

			// The three extras switches add the users, roles and functions folders in that order;
			// they are read on each call, so a changed switch shows on the next refresh of the
			// database node.
			if (showPrimaryExtras) {
				 children.add(dbNode.getUsersFolder());
			}

			if (showSecondaryExtras) {
			    children.add(dbNode.getRolesFolder());
			}

			if (showTertiaryExtras) {
			    children.add(dbNode.getFunctionsFolder());
			}

			// The folder list is returned at once; an unloaded database is loaded in the
			// background, and its callback refreshes these folders and expands the collections
			// folder.
			if (!dbNode.isLoaded()) {
				loadAndExpandDatabase(dbNode);
			}
			return children.toArray();
		}

		// Each folder branch returns the folder's current items and, if the folder is not loaded,
		// starts loading them.
		if (obj instanceof BucketsFolder) {
		    return loadBucketChildren((BucketsFolder) obj);
		}

		// This branch must stay ahead of the CollectionsFolder branch for any node that matches both
		// types.
		if (obj instanceof SystemCollectionsFolder) {
			return loadSystemCollectionChildren((SystemCollectionsFolder) obj);
		} else if (obj instanceof CollectionsFolder) {
			return loadCollectionChildren((CollectionsFolder) obj);
		} else if (obj instanceof ViewsFolder) {
            return loadViewChildren((ViewsFolder) obj);
        } else if (obj instanceof IndexGroupNode) {
			return loadIndexChildren((IndexGroupNode) obj);
		} else if ((viewFlags & SHOW_INDEXES) > 0 && obj instanceof CollectionNode) {
			CollectionNode colNode = (CollectionNode) obj;
			IndexGroupNode indexGroupNode = colNode.getChildren();
			// Only the side effect of loadIndexChildren is used here, filling or starting to load
			// the group; its returned array is discarded.
			loadIndexChildren(colNode.getChildren());

			// The helper node, when present, follows the index group as a second child.
			if (colNode.getHelper().isPresent()) {
				return new Object[] {indexGroupNode, colNode.getHelper().get()};
			} else {
				return new Object[] {indexGroupNode};
			}
		} else if (obj instanceof ReplicaSetNode) {
			return (((ReplicaSetNode) obj).getServers().toArray());
		} else if (obj instanceof FunctionsFolder) {
			return loadFunctionChildren((FunctionsFolder) obj);
		} else if (obj instanceof GroupNode) {
			return loadRoleChildren((GroupNode) obj);
		} else if (obj instanceof UsersNode) {
			return loadUserChildren((UsersNode) obj);
		} else {
			// Any unrecognised type, including CollectionNode without SHOW_INDEXES, has no
			// children.
			return new Object[] {};
		}
	}

	/**
	 * Returns the collections the folder already holds and, for an unloaded folder, asks the
	 * connection to load the names for its database.
	 */
	private Object[] loadCollectionChildren(CollectionsFolder colsFolder) {
	    Connection3 connection = colsFolder.getConnection();

		if (!colsFolder.isLoaded()) {
			Logger.debug("CTCP: Loading collection names for " + colsFolder.getDatabaseName());
			// loadCollectionNames takes a callback that runs after loading; a non-null return is
			// handled below as names already available.
			if (connection.loadCollectionNames(colsFolder.getDatabaseName(), false, t -> {
			    WidgetUtils.runIfAlive(treeViewer, () -> {
			        // resetItems runs before the count and the search, which both read getItems().
			        colsFolder.resetItems();

			        ActivityLogger.INSTANCE.logCollectionCount(colsFolder.getHostName(), colsFolder.getItems().size());

			        CollectionNode selectedColNode = null;
			        // For database "sales" and selectedPath "sales.orders", the collection named
			        // "orders" matches; clearing the path on that match keeps later loads from
			        // reselecting it.
			        if (!selectedPath.isEmpty()) {
			            for (CollectionNode colNode : colsFolder.getItems()) {
			                if (selectedPath.equals(colsFolder.getDatabaseName() + "." + colNode.getName())) {
			                    Logger.debug("re-selecting previously selected item");
			                    selectedPath = "";
			                    selectedColNode = colNode;
			                    break;
			                }
			            }
			        }

			        // The folder is refreshed before selecting, so the selected node already has a
			        // tree item.
			        treeViewer.refresh(colsFolder, true);

			        if (selectedColNode != null) {
			            treeViewer.setSelection(new StructuredSelection(selectedColNode));
			        }
			    });
			}, true) != null) {
				// With a non-null return the names are taken as available now, so the folder is
				// reset and refreshed without waiting for the callback.
				colsFolder.resetItems();
				refreshItem(colsFolder);
			}
		}
		// May be empty while the load is still running; the callback refreshes the folder when it
		// finishes.
		return colsFolder.getItems().toArray();
	}

	/**
	 * Refreshes obj with its labels and updates its presentation, with redraw off around both
	 * calls; the finally block turns redraw back on even if a refresh throws. It is also the
	 * listener registered on database, function, user and role nodes.
	 */
	private void refreshItem(Object obj) {
		WidgetUtils.runIfAlive(treeViewer, () -> {
			treeViewer.getTree().setRedraw(false);
			try {
				treeViewer.refresh(obj, true);
				treeViewer.update(obj, null);
			} finally {
				treeViewer.getTree().setRedraw(true);
			}
		});
	}

	/**
	 * Same load, restore-selection and refresh steps as loadCollectionChildren, using
	 * loadViewNames, which takes only the database name and the callback, and ViewSource items.
	 */
	private Object[] loadViewChildren(ViewsFolder views) {
        Connection3 conn = views.getConnection();

        if (!views.isLoaded()) {
            Logger.debug("CTCP: Loading view names for " + views.getDatabaseName());
            if (conn.loadViewNames(views.getDatabaseName(),
                    t -> WidgetUtils.runIfAlive(treeViewer, () -> {
                        views.resetItems();

                        // View counts go to the same logCollectionCount call used for collections.
                        ActivityLogger.INSTANCE.logCollectionCount(
                                views.getHostName(), views.getItems().size());

                        ViewSource selView = null;
                        if (!selectedPath.isEmpty()) {
                            for (ViewSource view : views.getItems()) {
                                if (selectedPath.equals(views.getDatabaseName() + "." + view.getName())) {
                                    Logger.debug("re-selecting previously selected item");
                                    selectedPath = "";
                                    selView = view;
                                    break;
                                }
                            }
                        }

                        treeViewer.refresh(views, true);

                        if (selView != null) {
                            treeViewer.setSelection(new StructuredSelection(selView));
                        }
                    }))
                != null) {
                views.resetItems();
                refreshItem(views);
            }
        }

        return views.getItems().toArray();
    }

    /**
     * Same steps for system collections, using loadSystemCollectionNames with a trailing true as
     * in the collections loader.
     */
    private Object[] loadSystemCollectionChildren(SystemCollectionsFolder sysColsFolder) {
        Connection3 conn = sysColsFolder.getConnection();

        if (!sysColsFolder.isLoaded()) {
            Logger.debug("CTCP: Loading system collection names for " + sysColsFolder.getDatabaseName());

            if (conn.loadSystemCollectionNames(sysColsFolder.getDatabaseName(),
                    t -> WidgetUtils.runIfAlive(treeViewer, () -> {
                        sysColsFolder.resetItems();

                        ActivityLogger.INSTANCE.logCollectionCount(
                                sysColsFolder.getHostName(), sysColsFolder.getItems().size());

                        CollectionNode selColNode = null;
                        if (!selectedPath.isEmpty()) {
                            for (CollectionNode colNode : sysColsFolder.getItems()) {
                                if (selectedPath.equals(sysColsFolder.getDatabaseName() + "." + colNode.getName())) {
                                    Logger.debug("re-selecting previously selected item");
                                    selectedPath = "";
                                    selColNode = colNode;
                                    break;
                                }
                            }
                        }

                        treeViewer.refresh(sysColsFolder, true);

                        if (selColNode != null) {
                            treeViewer.setSelection(new StructuredSelection(selColNode));
                        }
                    }), true)
                    != null) {
                sysColsFolder.resetItems();
                refreshItem(sysColsFolder);
            }
        }

        return sysColsFolder.getItems().toArray();
    }

    /**
     * Same steps for buckets, matching GridFsBucketNode items by database name, a dot and the
     * bucket name.
     */
    private Object[] loadBucketChildren(BucketsFolder fsBucketsFolder) {
	    Connection3 conn = fsBucketsFolder.getConnection();

	    if (!fsBucketsFolder.isLoaded()) {
	        Logger.debug("CTCP: Loading bucket names for " + fsBucketsFolder.getDatabaseName());
	        if (conn.loadBucketNames(fsBucketsFolder.getDatabaseName(),
	                t -> WidgetUtils.runIfAlive(treeViewer, () -> {
	                    fsBucketsFolder.resetItems();

	                    ActivityLogger.INSTANCE.logCollectionCount(
	                            fsBucketsFolder.getHostName(), fsBucketsFolder.getItems().size());

	                    GridFsBucketNode selBucItem = null;
	                    if (!selectedPath.isEmpty()) {
	                        for (GridFsBucketNode bucketNode : fsBucketsFolder.getItems()) {
	                            if (selectedPath.equals(fsBucketsFolder.getDatabaseName() + "." + bucketNode.getName())) {
	                                Logger.debug("re-selecting previously selected item");
	                                selectedPath = "";
	                                selBucItem = bucketNode;
	                                break;
	                            }
	                        }
	                    }

	                    treeViewer.refresh(fsBucketsFolder, true);

	                    if (selBucItem != null) {
	                        treeViewer.setSelection(new StructuredSelection(selBucItem));
	                    }
	                }))
                    != null) {
	            fsBucketsFolder.resetItems();
	            refreshItem(fsBucketsFolder);
	        }
	    }

	    return fsBucketsFolder.getItems().toArray();
	}

	/**
	 * Starts loading the database. Whether the result is immediate or arrives through the
	 * callback, refreshItem is registered as a listener on dbNode and the collections folder is
	 * expanded.
	 */
	private void loadAndExpandDatabase(DatabaseNode dbNode) {
	    Object gotItems = dbNode.getConnection().loadDatabase(dbNode.getName(), false, t -> {
	        WidgetUtils.runIfAlive(treeViewer, () -> {
	            // Each run of this callback calls addListener again.
	            dbNode.addListener(this::refreshItem);

	            // Redraw is off while the four folders are refreshed and the collections folder is
	            // expanded, so the tree repaints once.
	            treeViewer.getTree().setRedraw(false);
	            try {
	                // All four folders are refreshed regardless of which ones the view flags add
	                // as children.
	                treeViewer.refresh(dbNode.getCollectionsFolder(), true);
	                treeViewer.refresh(dbNode.getViewsFolder(), true);
	                treeViewer.refresh(dbNode.getSystemCollectionsFolder(), true);
	                treeViewer.refresh(dbNode.getBucketsFolder(), true);
	                // Expanding the collections folder makes the viewer call getChildren for it,
	                // which reaches loadCollectionChildren.
	                treeViewer.setExpandedState(dbNode.getCollectionsFolder(), true);
	            } finally {
	                treeViewer.getTree().setRedraw(true);
	            }
	        });
	    });
	    // A non-null result is taken as the database already loaded, so the listener is added and
	    // the folder expanded right away.
	    if (gotItems != null) {
	        dbNode.addListener(this::refreshItem);
	        WidgetUtils.runIfAlive(treeViewer, () -> {
	            treeViewer.getTree().setRedraw(false);
	            try {
	                treeViewer.setExpandedState(dbNode.getCollectionsFolder(), true);
	            } finally {
	                treeViewer.getTree().setRedraw(true);
	            }
	        });
	    }

	}

	/**
	 * Loads only when the collection's canDropChildren() is false; otherwise the group's current
	 * items are returned unchanged.
	 */
	protected Object[] loadIndexChildren(IndexGroupNode indexGroupNode) {
		Connection3 conn = indexGroupNode.getConnection();
		if (!indexGroupNode.getCollection().canDropChildren()) {
			Logger.debug("Loading index names");
			// loadIndexNames may return the list at once; its callback instead fetches the list
			// again with fetchIndexNames and rebuilds the group.
			List<IndexSpec> colNames = conn.loadIndexNames(indexGroupNode.getDatabase().getName(),
			        indexGroupNode.getCollection().getName(), indexGroupNode.getOptions(), t -> {
						WidgetUtils.runIfAlive(treeViewer, () -> {
                            // The group is cleared before new IndexNodes are built for the fetched
                            // list.
                            indexGroupNode.clear();

                            List<IndexSpec> indexes = conn.fetchIndexNames(indexGroupNode.getDatabase().getName(),
                                    indexGroupNode.getCollection().getName(), indexGroupNode.getOptions());

                            // A null list leaves the group empty after the clear.
                            if (indexes != null) {
                                for (IndexSpec index : indexes) {
                                    // Each IndexNode is built with the group as its second
                                    // argument and is not stored here; the group's items are read
                                    // back through getItems.
                                    new IndexNode(index, indexGroupNode);
                                }
                            }

                            treeViewer.refresh(indexGroupNode, true);
                        });
                    }
			        );
			// An immediate list rebuilds the group the same way, clearing first.
			if (colNames != null) {
				indexGroupNode.clear();
				for (IndexSpec index : colNames) {
					new IndexNode(index, indexGroupNode);
				}
			}
		}
		return indexGroupNode.getItems().toArray();
	}

	/**
	 * Functions, users and roles start no load here: an unloaded node only gets refreshItem as a
	 * listener, and whatever items it holds are returned.
	 */
	private Object[] loadFunctionChildren(FunctionsFolder functionsNode) {
		if (!functionsNode.isLoaded()) {
			Logger.debug("Loading function names for database: " + functionsNode.getDatabaseName());
			// The listener is added again each time getChildren reaches this node while it is
			// unloaded.
			functionsNode.addListener(this::refreshItem);
		}
		return functionsNode.getItems().toArray();
	}

	private Object[] loadUserChildren(UsersNode typeNode) {
		if (!typeNode.isLoaded()) {
			Logger.debug("Loading user names for database: " + typeNode.getDatabaseName());
			typeNode.addListener(this::refreshItem);
		}
		return typeNode.getItems().toArray();
	}

	private Object[] loadRoleChildren(GroupNode typeNode) {
		if (!typeNode.isLoaded()) {
			Logger.debug("Loading role names for database: " + typeNode.getDatabaseName());
			typeNode.addListener(this::refreshItem);
		}
		return typeNode.getItems().toArray();
	}

	/**
	 * Only DataSourceNode elements report a parent; every other element returns null.
	 */
	@Override
	public Object getParent(Object element) {
		if (element instanceof DataSourceNode) {
			return ((DataSourceNode) element).getParent();
		}
		return null;
	}

	/**
	 * Answers without starting any load, so folder nodes report only what they already hold, while
	 * some node types claim children that may still arrive.
	 */
	@Override
	public boolean hasChildren(Object obj) {
		if (obj instanceof TreeData) {					// Starred items node
			return !((TreeData) obj).getItems().isEmpty();
		}

		if (obj instanceof ConnectionProxyNode) {		// Proxy connection node
			return !((ConnectionProxyNode) obj).getChildren().isEmpty();
		}

		if (obj instanceof ConnectionNode) {			// Top-level data source node
			return !((ConnectionNode) obj).getMembers().isEmpty();
		}

		if (obj instanceof DatabaseNode) {				// Direct data source node child
			if ((viewFlags & HIDE_CHILDREN) > 0) {		// Special view mode where children are hidden
				return false;
			}

			// Accessible databases always claim children, since getChildren always adds the
			// collections folder for them.
			return !((DatabaseNode) obj).isInaccessible();
		}

		// Folder nodes answer from items already present, so an unloaded folder with no items
		// reports false.
		if (obj instanceof ConnectionHost) {			// Folder nodes below a database node
			ConnectionHost hostNode = (ConnectionHost) obj;
			return !hostNode.getItems().isEmpty();
		}

		// Under SHOW_INDEXES, collection nodes always claim children, matching getChildren, which
		// always returns at least the index group.
		if ((viewFlags & SHOW_INDEXES) > 0 && obj instanceof CollectionNode) {
			return true;
		}

		if ((viewFlags & SHOW_INDEXES) > 0 && obj instanceof IndexGroupNode) {
			return ((IndexGroupNode) obj).getIndexCount() > 0;
		}

		// Replica set nodes always claim children, even before their servers are known.
		if (obj instanceof ReplicaSetNode) {
			return true;
		}

		return false;
	}

	/**
	 * Uses the input List as the top-level elements; any other input yields none. With
	 * STARRED_ITEMS enabled and a non-empty list, a TreeData node is put at index 0, and the check
	 * on the first element stops a later call from adding another.
	 */
	@Override
	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof List<?>) {
			try {
				List<Object> data = (List<Object>) inputElement;

				if (FeatureFlags.STARRED_ITEMS.isEnabled() && !data.isEmpty() && !(data.get(0) instanceof TreeData)) {
					// This changes the input list itself, so the starred node stays in it after
					// this call.
					data.add(0, new TreeData());
				}

				return data.toArray();
			} catch (ClassCastException ex) {
				// not a list of tree nodes; show nothing
			}
		}
		return new Object[] {};
	}

	/**
	 * Nothing is held per input or needs releasing, so both lifecycle methods are empty.
	 */
	@Override public void dispose() { }
	@Override public void inputChanged(Viewer viewer, Object oldInput, Object newInput) { }

	/** Selects the database node with the given name underneath the given connection. */
	public void selectCollectionByName(Connection3 connection, String collectionName) {
	    // collectionName is compared with database node names. The outer scan continues after a
	    // match, so a later matching connection node would override the earlier result; the break
	    // only leaves the member loop.
	    DatabaseNode discovered = null;

		for (TreeItem topLevel : treeViewer.getTree().getItems()) {
			if (topLevel.getData() instanceof ConnectionNode
			        && ((ConnectionNode)topLevel.getData()).getConnection() == connection) {

				for (DatabaseNode dbNode : ((ConnectionNode)topLevel.getData()).getMembers()) {
					if (dbNode.getName().equals(collectionName)) {
						discovered = dbNode;
						break;
					}
				}
			}
		}

		if (discovered != null) {
			// The true argument asks the viewer to reveal the selected node.
			treeViewer.setSelection(new StructuredSelection(discovered), true);
		}
	}

	/**
	 * Expands the named database underneath the given connection and selects the item with the given name.
	 * @param connection the connection underneath which the {@code dbName} sub-tree is to be expanded.
	 * @param dbName the name of the database
	 * @param itemName the name of the database item to select.
	 */
	public void selectItemByPath(Connection3 connection, String dbName, String itemName) {
	    // First expands the named database and resets and refreshes any unloaded collections,
	    // system collections or views folder. It then matches itemName against collection items,
	    // then getSystemCollectionItems, then view items; the first hit wins.
	    NamedItem discovered = null;
	    // The label lets a match in any inner loop end the whole search at once.
	    outerLoop:
         for (TreeItem topLevel : treeViewer.getTree().getItems()) {
             if (topLevel.getData() instanceof ConnectionNode
                     && ((ConnectionNode)topLevel.getData()).getConnection() == connection) {
                 for (DatabaseNode dbNode : ((ConnectionNode)topLevel.getData()).getMembers()) {
                     if (dbNode.getName().equals(dbName)) {
                         // expand the db node
                         treeViewer.setExpandedState(dbNode, true);

                         // Resetting and refreshing an unloaded folder makes the viewer call
                         // getChildren again, which starts its load; the searches below read
                         // whatever items the database reports at this point.
                         if (!dbNode.getCollectionsFolder().isLoaded()) {
                             dbNode.getCollectionsFolder().resetItems();
                             treeViewer.refresh(dbNode.getCollectionsFolder(), true);
                         }

                         if (!dbNode.getSystemCollectionsFolder().isLoaded()) {
                             dbNode.getSystemCollectionsFolder().resetItems();
                             treeViewer.refresh(dbNode.getSystemCollectionsFolder(), true);
                         }

                         if (!dbNode.getViewsFolder().isLoaded()) {
                             dbNode.getViewsFolder().resetItems();
                             treeViewer.refresh(dbNode.getViewsFolder(), true);
                         }

                         // for each loaded collection
                         for (CollectionNode colNode : dbNode.getCollectionItems()) {
                             // see if it has a matching name
                             if (colNode.getName().equals(itemName)) {
                                 // expand the collections folder
                                 treeViewer.setExpandedState(dbNode.getCollectionsFolder(), true);
                                 // set the discovery target
                                 discovered = colNode;

                                 // and break the outer loop
                                 break outerLoop;
                             }
                         }

                         // for each loaded item of the buckets folder
                         for (ViewNode viewNode : dbNode.getSystemCollectionItems()) {
                             // see if it has a matching name
                             if (viewNode.getName().equals(itemName)) {
                                 // expand the buckets folder
                                 treeViewer.setExpandedState(dbNode.getSystemCollectionsFolder(), true);
                                 // set the discovery target
                                 discovered = viewNode;

                                 // and break the outer loop
                                 break outerLoop;
                             }
                         }

                         // for each loaded item of the system collections folder
                         for (ViewSource viewSrc : dbNode.getViewItems()) {
                             // see if it has a matching name
                             if (viewSrc.getName().equals(itemName)) {
                                 // expand the system collections folder
                                 treeViewer.setExpandedState(dbNode.getViewsFolder(), true);
                                 // set the discovery target
                                 discovered = viewSrc;

                                 // and break the outer loop
                                 break outerLoop;
                             }
                         }
                     }
                 }
             }
         }

         // If nothing matched, the database stays expanded and the selection is unchanged.
         if (discovered != null) {
             treeViewer.setSelection(new StructuredSelection(discovered), true);
         }
	}

    /**
     * Returns the first top-level ConnectionNode whose connection is the same object as
     * connection, compared by identity, or null.
     */
    public ConnectionNode findConnectionNode(Connection3 connection) {
        ConnectionNode discovered = null;

        for (TreeItem topLevel : treeViewer.getTree().getItems()) {
            if (topLevel.getData() instanceof ConnectionNode) {
                ConnectionNode connNode = (ConnectionNode)topLevel.getData();
                if (connNode.getConnection() == connection) {
                    discovered = connNode;
                    break;
                }
            }
        }
        return discovered;
    }


	/** Returns the database node with the given name underneath the given connection, or {@code null}. */
	public DatabaseNode findCollectionNode(Connection3 connection, String collectionName) {
		// Matches collectionName against database node names under top-level connection nodes
		// only, and returns the first match.
		for (TreeItem topLevel : treeViewer.getTree().getItems()) {
			if (topLevel.getData() instanceof ConnectionNode
			        && ((ConnectionNode)topLevel.getData()).getConnection() == connection) {

				for (DatabaseNode dbNode : ((ConnectionNode)topLevel.getData()).getMembers()) {
					if (dbNode.getName().equals(collectionName)) {
						return dbNode;
					}
				}
			}
		}

		return null;
	}

	/** Sets this provider to show or hide the folder nodes belonging to the first-grouping of folders beneath each database tree node. */
    public void setShowPrimaryExtras(boolean showUserFolder) {
        // Stores the switch only; nothing is refreshed here.
        this.showPrimaryExtras = showUserFolder;
    }

    /** Sets this provider to show or hide the folder nodes belonging to the second-grouping of folders beneath each database tree node. */
    public void setShowSecondaryExtras(boolean showRoleFolder) {
        this.showSecondaryExtras = showRoleFolder;
    }

    /** Sets this provider to show or hide the folder nodes belonging to the third-grouping of folders beneath each database tree node. */
    public void setShowTertiaryExtras(boolean showRoleFolder) {
        this.showTertiaryExtras = showRoleFolder;
    }


    /**
     * Reads back the switches that getChildren consults for the users, roles and functions
     * folders.
     */
    public boolean getShowPrimaryExtras() {
        return this.showPrimaryExtras;
    }

    public boolean getShowSecondaryExtras() {
        return this.showSecondaryExtras;
    }

    public boolean getShowTertiaryExtras() {
        return this.showTertiaryExtras;
    }
}
