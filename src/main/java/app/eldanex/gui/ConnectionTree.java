/*
 * Drives the SWT tree of open connections. It binds keyboard shortcuts, shows a hover popup with
 * statistics, builds the right-click menu, and keeps an in-memory TreeSelectionModel clipboard for
 * copying and pasting databases, collections, views, buckets, system collections and indexes
 * between nodes. Almost every action starts from the current selection, read through
 * getSelectedData, and is either handled here or passed to AppWindow and its controller. The
 * get…MenuState and build…State methods turn the selection and the clipboard into DisplayOptions
 * flags. Those flags decide which menu items appear, and most copy, paste and refresh shortcuts
 * recheck them. Registered panels and listeners live in insertion-ordered sets and are told about
 * connection changes and item edits, and the top-level connection nodes with their expanded flag
 * are saved and restored as component state.
 */
package app.eldanex.gui;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.TreeItem;
import org.pmw.tinylog.Logger;
import t3.eldanex.gui.listeners.ConnectionTreeListener;
import t3.eldanex.gui.functions.ItemPanel;
import t3.utils.AppInfo;
import t3.utils.DragPayloadType;
import t3.utils.Feature;
import t3.utils.Platform;
import t3.utils.TreeDragSourceListener;
import t3.utils.analytics.ActivityLogger;
import app.utils.connman.Connection3;
import t3.utils.docking.TreeExpansion;
import t3.utils.docking.WidgetUtils;
import t3.utils.gui.HoverPopup;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.icons.IconLoader;
import t3.utils.gui.icons.IconName;
import t3.utils.gui.theming.Theme2;
import t3.utils.opentree.BaseTreeView;
import t3.utils.opentree.CollectionHistoryNode;
import t3.utils.opentree.CollectionNode;
import t3.utils.opentree.ConnectionNode;
import t3.utils.opentree.DataSourceNode;
import t3.utils.opentree.DatabaseNode;
import t3.utils.opentree.FunctionItem;
import t3.utils.opentree.folders.FunctionsFolder;
import t3.utils.opentree.GridFsBucketNode;
import t3.utils.opentree.IndexNode;
import t3.utils.opentree.IndexTargetNode;
import t3.utils.opentree.IndexGroupNode;
import t3.utils.opentree.TreeData;
import t3.utils.opentree.ReplicaSetNode;
import t3.utils.opentree.RoleItem;
import t3.utils.opentree.ReplicaMemberNode;
import t3.utils.opentree.UserItem;
import t3.utils.opentree.ViewNode;
import t3.utils.opentree.ViewSource;
import t3.utils.opentree.folders.BucketsFolder;
import t3.utils.opentree.folders.CollectionsFolder;
import t3.utils.opentree.folders.ConnectionHost;
import t3.utils.opentree.folders.SystemCollectionsFolder;
import t3.utils.opentree.folders.ViewsFolder;
import t3.utils.settings.AppSettings;
import t3.utils.settings.ChangeListener;
import t3.utils.settings.SettingKey;
import t3.utils.shortcuts.Action2;
import t3.utils.shortcuts.ShortcutBinder;
import t3.utils.shortcuts.ShortcutRegistry;
import t3.utils.state.JsonReader;
import t3.utils.state.ParamMap;
import t3.utils.state.PersistentComponent;
import t3.utils.state.PropertyBag;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;
import org.apache.commons.math3.util.Pair;
import t3.eldanex.gui.aggregation.AggregationComposite;
import t3.eldanex.gui.editor.ShellMode;
import t3.schedule.ExportTask;
import t3.schedule.model.ItemType;
import t3.utils.ArrayUtils;
import t3.utils.state.CopyOperation;
import app.utils.connman.ConnectionManager;
import t3.utils.connman.hosts.ReplicaMember;
import app.utils.connman.ServerVersion;
import t3.utils.ao.tabs.DockTabFolder;
import t3.utils.ao.tabs.DTabItem;
import t3.utils.export.source.ExportSourceFinder;
import t3.utils.export.source.ScriptSourceFactory;
import t3.utils.export.ui.wizard.ExportOptions;
import t3.utils.export.ui.wizard.ExportSelection;
import t3.utils.export.wizard.ExportTaskWizard;
import t3.utils.gui.wizard.WizardDialog;
import t3.utils.opentree.NamedItem;
import t3.utils.opentree.folders.GroupNode;
import t3.utils.opentree.folders.UsersNode;
import t3.utils.command.aggregate.AggregateCommand;
import org.eclipse.swt.widgets.MenuItem;
import t3.utils.TextUtils2;
import app.utils.connman.ConnectionConfig;
import t3.utils.gui.AcceleratorMenuItem;
import t3.utils.settings.DefaultView;
import t3.utils.shortcuts.ShortcutHints;
import org.eclipse.swt.events.SelectionListener;
import t3.utils.security.principal.PrincipalType;
import java.util.Arrays;
import org.eclipse.swt.graphics.Color;
import t3.eldanex.gui.editors.EditorComposite;
import t3.utils.FeatureFlags;
import t3.utils.docking.Images;
import com.mongodb.connection.ClusterConnectionMode;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import t3.eldanex.gui.index.IndexChangeNotifier;
import t3.eldanex.gui.index.IndexEventType;
import t3.utils.Clipboard;
import t3.utils.DefaultValueMap;
import t3.utils.connman.hosts.HostPort;
import t3.utils.connman.hosts.MemberHostPort;
import t3.utils.gui.dialogs.DialogIcon;
import t3.utils.opentree.ConnectionTreeContentProvider;
import t3.utils.opentree.SourceCollectionNode;
import com.google.common.util.concurrent.ListenableFuture;
import java.util.concurrent.TimeUnit;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.Widget;
import t3.eldanex.gui.functions.DialogHelper;
import t3.eldanex.gui.users.UserDialog;
import t3.eldanex.gui.users.roles.EditMode;
import t3.eldanex.gui.users.roles.UserEditDialog;
import t3.utils.PropertyMap;
import t3.utils.document.Document2;
import t3.utils.gui.dialogs.NoteDialog;
import t3.utils.opentree.ConnectionProxyNode;

// Tree of the open connections: keyboard shortcuts, the hover stats popup, copy and paste
// of tree nodes, and opening collections, views and editors for the selection.
public final class ConnectionTree extends BaseTreeView implements PersistentComponent {

	/**
	 * Registered only on macOS, for both scroll bars and the mouse wheel. The popup is positioned
	 * from the point where it was opened, so it is closed here. The tree is then redrawn, which
	 * also repaints the note icons drawn by the PaintItem listener.
	 */
	private void onTreeEvent(Event event) {
		closeStatsPopup();
		tree.redraw();
	}

	/**
	 * Builds the registry that the constructor binds to the tree. MAIN_MENU_COLLECTION_COPY is
	 * bound five times and MAIN_MENU_GRIDFS_COPY twice. Each of those bindings has a when-guard
	 * that tests the type of the first selected node and the matching menu-state flag, so the copy
	 * method that runs depends on what sits first in the selection. The appWindow method
	 * references are evaluated when this method runs, so appWindow must already be assigned.
	 */
	private ShortcutRegistry buildShortcuts() {
		ShortcutRegistry shortcuts = new ShortcutRegistry();
		// Drop
		shortcuts.bind(Action2.MAIN_MENU_COLLECTION_DROP)
			.when(() -> getFirstSelected() instanceof CollectionNode)
			.then(appWindow::deleteCollections);
		shortcuts.bind(Action2.MAIN_MENU_COLLECTION_DROP)
			.when(() -> getFirstSelected() instanceof ViewSource)
			.then(appWindow::deleteDatabases);
		shortcuts.bind(Action2.MAIN_MENU_DATABASE_DROP)
			.when(() -> getFirstSelected() instanceof DatabaseNode)
			.then(appWindow::handleDatabaseSelection);
		shortcuts.bind(Action2.MAIN_MENU_INDEX_DROP)
			.when(() -> getFirstSelected() instanceof IndexNode)
			.then(appWindow::deleteSelectedNodes);
		shortcuts.bind(Action2.MAIN_MENU_GRIDFS_DROP)
			.when(() -> getFirstSelected() instanceof GridFsBucketNode)
			.then(appWindow::dropBuckets);

		// Clear Collection
		shortcuts.bind(Action2.MAIN_MENU_COLLECTION_CLEAR).then(this::clearCollection);

		// Refresh
		shortcuts.bind(Action2.CONNECTION_TREE_REFRESH_ALL).then(this::refreshAll);
		// The shortcut rechecks the context-menu state for the first selected node.
		// showRefreshSelected is set by the collection, function and folder builders, and
		// showRefresh by the database and connection builders. Either flag means the menu would
		// offer a refresh entry for this node, so the shortcut and the menu agree.
		shortcuts.bind(Action2.CONNECTION_TREE_REFRESH_SELECTED_ITEM).then(() -> {
			// Runs only where the context menu offers Refresh Selected Item.
			DisplayOptions state = getContextMenuState();
			if (state.showRefreshSelected || state.showRefresh) {
				refreshSelectedItem();
			}
		});
		// Copy Databases
		shortcuts.bind(Action2.MAIN_MENU_DATABASE_COPY_DATABASES)
			.when(() -> getFirstSelected() instanceof DatabaseNode && getDatabaseMenuState().showCopyDatabase)
			.then(this::copyDatabases);

		// Copy Collection
		shortcuts.bind(Action2.MAIN_MENU_COLLECTION_COPY)
			.when(() -> getFirstSelected() instanceof CollectionsFolder
						&& buildDatabaseState().showCopy)
			.then(this::copyCollectionGroup);
		// Copies a whole buckets folder only when buildBucketState allows it, which needs exactly
		// one folder whose children are loaded and non-empty.
		shortcuts.bind(Action2.MAIN_MENU_GRIDFS_COPY)
			.when(() -> getFirstSelected() instanceof BucketsFolder
						&& buildBucketState().showCopy)
			.then(this::copyBucketGroup);
		shortcuts.bind(Action2.MAIN_MENU_COLLECTION_COPY)
			.when(() -> getFirstSelected() instanceof ViewsFolder
						&& buildCollectionState().showCopy)
			.then(this::copyViews2);
		// ViewNode entries are copied through copySystemCollections. The guard uses
		// getFunctionMenuState, whose showCopy needs every selected ViewNode to be copyable and no
		// IndexNode in the selection.
		shortcuts.bind(Action2.MAIN_MENU_COLLECTION_COPY)
			.when(() -> getFirstSelected() instanceof ViewNode && getFunctionMenuState().showCopy)
			.then(this::copySystemCollections);

		// Guarded by getCollectionMenuState().showCopy, which comes down to one connection and
		// collections only, because an IndexNode in the selection already returns default options
		// there.
		shortcuts.bind(Action2.MAIN_MENU_COLLECTION_COPY)
			.when(() -> getFirstSelected() instanceof CollectionNode
						&& getCollectionMenuState().showCopy)
			.then(this::copyCollections);
		// Views use their own state: showCopy needs only ViewSource nodes in the selection and one
		// connection.
		shortcuts.bind(Action2.MAIN_MENU_COLLECTION_COPY)
			.when(() -> getFirstSelected() instanceof ViewSource
						&& getViewMenuState().showCopy)
			.then(this::copyViews);
		// Copy Index, Bucket, Name
		shortcuts.bind(Action2.MAIN_MENU_INDEX_COPY)
			.when(() -> getFirstSelected() instanceof IndexNode && buildDocumentState().showCopy)
			.then(this::copyIndexes);
		// Single buckets use getBucketMenuState, where Copy needs buckets only; any other node
		// type in the selection clears onlyBuckets.
		shortcuts.bind(Action2.MAIN_MENU_GRIDFS_COPY)
			.when(() -> getFirstSelected() instanceof GridFsBucketNode
						&& getBucketMenuState().showCopy)
			.then(this::copyBuckets);
		// Unguarded here, because copyNames itself rechecks getContextMenuState().showCopyName
		// before it writes to the system clipboard.
		shortcuts.bind(Action2.CONNECTION_TREE_COPY_NAME).then(this::copyNames);
		// Paste
		shortcuts.bind(Action2.MAIN_MENU_DATABASE_PASTE_DATABASES).then(this::pasteItems);
		// Disconnect
		shortcuts.bind(Action2.CONNECTION_TREE_DISCONNECT).then(this::refreshMenuItems);

		// Expand / Collapse hierarchy
		shortcuts.bind(Action2.GENERAL_EXPAND).then(() -> TreeExpansion.expand(treeViewer, false));
		// The boolean chooses recursion: false expands or collapses one level of the selection,
		// true does the whole subtree.
		shortcuts.bind(Action2.GENERAL_EXPAND_RECURSIVELY).then(() -> TreeExpansion.expand(treeViewer, true));
		shortcuts.bind(Action2.GENERAL_COLLAPSE).then(() -> TreeExpansion.collapse(treeViewer, false));
		shortcuts.bind(Action2.GENERAL_COLLAPSE_RECURSIVELY).then(() -> TreeExpansion.collapse(treeViewer, true));

		// Edit Index
		shortcuts.bind(Action2.MAIN_MENU_INDEX_EDIT)
			.when(() -> getFirstSelected() instanceof IndexNode)
			.then(appWindow::closeSelectedIndex);
		// The returned registry is passed straight to ShortcutBinder.bind in the constructor;
		// nothing else keeps a reference to it here.
		return shortcuts;
	}

	/**
	 * The raw list is cast without checks, so every element must be an IndexNode or the loop
	 * throws ClassCastException. It returns true at the first active index, and false for an empty
	 * list or one with no active index.
	 */
	static boolean containsActiveIndex(List list) {
		for (IndexNode node : (List<IndexNode>) list) {
			if (node.isActive()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Guards both cases where getItem(0) cannot work: a disposed menu, and an empty menu, where
	 * SWT would throw for the out-of-range index.
	 */
	private static void setDefaultMenuItem(Menu menu) {
		if (WidgetUtils.isDisposed(menu)) {
			return;
		}
		if (menu.getItemCount() == 0) {
			return;
		}
		menu.setDefaultItem(menu.getItem(0));
	}

	/**
	 * The flag only decides whether the tree takes keyboard focus after the viewer refresh. The
	 * toolbar is then updated through refreshAppWindow, and markModified flags the persistent
	 * component as changed so the saved tree state is written again.
	 */
	public void refreshTree(boolean expand) {
		treeViewer.refresh();
		if (expand) {
			treeViewer.getTree().setFocus();
		}
		refreshAppWindow();
		markModified();
	}

	/**
	 * Handles the hover popup per click. A click on empty space closes any open popup. A click on
	 * the item whose popup is shown keeps it. A click on any other item closes the old popup and,
	 * for a selectable DataSourceNode, opens a new one at the click point.
	 */
	void onMouseDown(MouseEvent event) {
		TreeItem item = tree.getItem(new Point(event.x, event.y));
		if (item == null) {
			if (statsTarget != null) {
				closeStatsPopup();
			}
			return;
		}
		Object data = item.getData();
		// Compares identities: the same node object under the cursor means its popup is already
		// the one on screen.
		if (statsTarget == data) {
			return;
		}
		closeStatsPopup();
		if (data instanceof DataSourceNode) {
			DataSourceNode dataSource = (DataSourceNode) data;
			if (dataSource.isSelectable()) {
				// The focused control is read before the popup is built, so that on Linux focus
				// can be handed back to it once the popup is visible.
				Control focusControl = tree.getDisplay().getFocusControl();

				// statsTarget is set before the HoverPopup is built because the popup's refresh
				// callback, loadStats(true), reads it. The close callback clears both fields, and
				// the rest of the class relies on that to reset the popup state.
				statsTarget = dataSource;
				statsPopup = new HoverPopup(
						tree.toDisplay(event.x, event.y),
						tree.getShell(),
						tree,
						() -> loadStats(true),
						() -> {
							statsTarget = null;
							statsPopup = null;
						},
						true,
						true,
						null);
				// Placeholder text shown until fetchToolTip delivers the styled statistics; the
				// first fetch below asks for cached data (refresh false).
				statsPopup.setText("Retrieving stats ...");
				statsPopup.setVisible(true);
				loadStats(false);

				if (Platform.isLinux() && focusControl != null) {
					WidgetUtils.runIfAlive(focusControl, (Runnable) focusControl::setFocus);
				}
			}
		}
	}

	/**
	 * Copies the current popup and target into locals so the asynchronous result can be matched to
	 * the popup it was started for. Precondition: statsTarget is non-null, as it is when called
	 * from onMouseDown or from the popup's refresh callback. The text is applied on the UI thread
	 * through asyncExec.
	 */
	private void loadStats(boolean refresh) {
		HoverPopup popup = statsPopup;
		DataSourceNode source = statsTarget;

		source.fetchToolTip((Consumer<StyledString>) string -> {
			// Checked before getDisplay, which SWT rejects on a disposed widget; a result that
			// arrives after the tree is gone is dropped.
			if (tree.isDisposed()) {
				return;
			}
			tree.getDisplay().asyncExec(() -> {
				// If the user has moved to another item meanwhile, statsPopup is another object,
				// so the old node's statistics are not written into the new popup.
				if (statsPopup != popup) {
					return;
				}
				// The popup may have been closed, and its fields cleared by the close callback,
				// between the fetch and this UI-thread task.
				if (statsPopup == null || statsPopup.isDisposed()) {
					return;
				}
				statsPopup.setStyledText(string);
			});
		}, refresh);
	}

	/**
	 * Only asks the popup to close. statsTarget and statsPopup are reset by the close callback
	 * given to the HoverPopup in onMouseDown, not here.
	 */
	public void closeStatsPopup() {
		if (statsPopup != null) {
			statsPopup.close();
		}
	}

	// Copy-paste within the tree
	public void pasteItems() {
		// Checks the licence feature first, then dispatches on the type of the first selected
		// node. For each target type the matching menu-state flag is checked again, so the
		// shortcut cannot paste where the context menu would hide Paste. The clipboard content
		// then decides which AppWindow copy runs, tested in the order written, so only one kind of
		// content is pasted per call.
		if (!AppInfo.checkFeature(tree.getShell(), Feature.COPY_CONNECTION_TREE_ITEMS)) {
			return;
		}

		Object selectedData = getFirstSelected();
		if (selectedData == null) {
			return;
		}
		// A connection accepts databases (clipboard.nodes) first; copied collections are only used
		// when no databases are in the clipboard.
		if (selectedData instanceof ConnectionNode) {
			if (!getConnectionsMenuState().showPaste) {
				return;
			}
			ConnectionNode connectionData = (ConnectionNode) selectedData;
			if (clipboard.hasNodes()) {
				// Check if users should be warned
				boolean warnUsers = false;
				// Stops at the first copied database that has users on either the source or the
				// target connection under the same database name. Each check calls the user
				// service's listUsers, so a clipboard with many databases can mean several lookups
				// before the dialog appears.
				for (DatabaseNode dbNode : (LinkedList<DatabaseNode>) clipboard.nodes) {
					boolean hasSourceUsers = hasUsers(dbNode.getConnection(), dbNode.getName());
					boolean hasTargetUsers = hasUsers(connectionData.getConnection(), dbNode.getName());
					if (hasSourceUsers || hasTargetUsers) {
						warnUsers = true;
						break;
					}
				}
				if (warnUsers) {
					String message =
							"Please note that users and roles will not be copied.";
					String key = "CopyDataBasesBetweenServersWithoutUsersAndRoles";
					boolean yes =
							MessageDialogs.confirmWithKey(
									appWindow.getShell(), "Copy Databases", message, key);
					// A negative answer cancels the whole database paste, not only the users part.
					if (!yes) {
						return;
					}
				}
				appWindow.copyDatabases(connectionData, clipboard.nodes);
			} else {
				if (clipboard.hasCollections()) {
					appWindow.copyCollectionsIntoDatabase(clipboard.collections, connectionData);
				}
			}
		} else if (selectedData instanceof DatabaseNode) {
			// The database menu state is checked after the target is cast; showPaste there needs a
			// single database and a clipboard that holds no indexes and was not filled by
			// copyDatabases.
			DatabaseNode databaseData = (DatabaseNode) selectedData;

			if (!getDatabaseMenuState().showPaste) {
				return;
			}
			if (clipboard.hasNodes()) {
				// With several databases in the clipboard, only getFirst() is copied into the
				// selected database.
				appWindow.copyDatabase((DatabaseNode) clipboard.nodes.getFirst(), databaseData, LazyValue.empty());
			} else {
				if (clipboard.hasCollections()) {
					appWindow.copyCollections(clipboard.collections, null, databaseData);
				} else if (clipboard.hasBuckets()) {
					// Buckets go through copyGridFsFiles, which turns each bucket into its files
					// and chunks collections before copying.
					copyGridFsFiles(databaseData);
				} else {
					if (clipboard.hasViews()) {
						// Views are passed in the second argument slot with null collections;
						// system collections reuse the first slot as ordinary collections.
						appWindow.copyCollections(null, clipboard.views, databaseData);
					} else if (clipboard.hasSystemCollections()) {
						appWindow.copyCollections(clipboard.systemCollections, null, databaseData);
					}
				}
			}
		} else if (selectedData instanceof CollectionsFolder) {
			// Each folder type pastes into the database that owns the folder, and only accepts its
			// own kind of content (collections here, buckets, views or system collections below).
			DatabaseNode databaseData = ((CollectionsFolder) selectedData).getDatabase();

			if (!buildDatabaseState().showPaste) {
				return;
			}
			if (clipboard.hasCollections()) {
				appWindow.copyCollections(clipboard.collections, null, databaseData);
			}
		} else if (selectedData instanceof BucketsFolder) {
			DatabaseNode databaseData = ((BucketsFolder) selectedData).getDatabase();

			if (!buildBucketState().showPaste) {
				return;
			}
			if (clipboard.hasBuckets()) {
				copyGridFsFiles(databaseData);
			}
		} else if (selectedData instanceof ViewsFolder) {
			DatabaseNode databaseData = ((ViewsFolder) selectedData).getDatabase();

			if (!buildCollectionState().showPaste) {
				return;
			}
			if (clipboard.hasViews()) {
				appWindow.copyCollections(null, clipboard.views, databaseData);
			}
		} else if (selectedData instanceof SystemCollectionsFolder) {
			DatabaseNode databaseData = ((SystemCollectionsFolder) selectedData).getDatabase();

			if (!buildSimpleState().showPaste) {
				return;
			}

			if (clipboard.hasSystemCollections()) {
				appWindow.copyCollections(clipboard.systemCollections, null, databaseData);
			}
		} else if (selectedData instanceof CollectionNode) {
			// A collection accepts indexes first; otherwise the copied collections are passed to
			// copyCollectionsToCollection.
			CollectionNode collectionData = (CollectionNode) selectedData;
			if (!getCollectionMenuState().showPaste) {
				return;
			}
			if (clipboard.hasIndexes()) {
				List indexes = clipboard.indexes;
				// The target carries the collection's existing index names from listIndexNames,
				// alongside connection, database and collection.
				IndexTargetNode target =
						new IndexTargetNode(
								collectionData.getConnection(),
								collectionData.getDatabaseName(),
								collectionData.getName(),
								appWindow.listIndexNames(collectionData));
				appWindow.copyIndexes(indexes, target);
				ActivityLogger.INSTANCE.logIndexPaste();
				// Expands the selected node one level so the pasted indexes are visible under it.
				TreeExpansion.expand(treeViewer, false);
			} else {
				appWindow.copyCollectionsToCollection(clipboard.collections, collectionData);
			}
		} else if (selectedData instanceof IndexGroupNode) {
			// An index group pastes into its owning collection, using the same index target as the
			// CollectionNode branch but gated by buildIndexState, which needs a clipboard holding
			// only indexes.
			CollectionNode collectionData = ((IndexGroupNode) selectedData).getCollection();
			if (!buildIndexState().showPaste) {
				return;
			}
			if (clipboard.hasIndexes()) {
				List indexes = clipboard.indexes;
				IndexTargetNode target =
						new IndexTargetNode(
								collectionData.getConnection(),
								collectionData.getDatabaseName(),
								collectionData.getName(),
								appWindow.listIndexNames(collectionData));
				appWindow.copyIndexes(indexes, target);
				ActivityLogger.INSTANCE.logIndexPaste();
			} else {
				appWindow.copyCollectionsToCollection(clipboard.collections, collectionData);
				TreeExpansion.expand(treeViewer, false);
			}
		}
	}

	/**
	 * A null connection or database name gives false without calling the service. Any failure is
	 * logged and treated as no users, so a failing lookup neither blocks the paste nor shows the
	 * users warning.
	 */
	private boolean hasUsers(Connection3 connection, String databaseName) {
		if (connection == null || databaseName == null) {
			return false;
		}

		try {
			List usersData = appWindow.getController().getUserService().listUsers(connection, databaseName);
			return usersData != null && !usersData.isEmpty();
		} catch (Exception e) {
			// The connection and database name are formatted into the log text together with the
			// exception.
			String message =
					String.format(
							"Get users from [%s] connection, [%s] database.\n", connection, databaseName);
			Logger.error(message + e);
		}

		return false;
	}

	/**
	 * A bucket named X is stored as the two collections X.files and X.chunks, looked up in the
	 * bucket's own database. Only complete pairs are collected. Example: buckets fs and img where
	 * img.chunks is absent gives [fs.files, fs.chunks]. If no pair is found, nothing is copied.
	 * Every clipboard bucket entry must be a GridFsBucketNode or the cast throws.
	 */
	private void copyGridFsFiles(DatabaseNode databaseData) {
		List bucketItems = clipboard.buckets;
		List collections = new ArrayList();
		for (Object item : bucketItems) {
			GridFsBucketNode bucket = (GridFsBucketNode) item;

			CollectionNode files =
					bucket.getDatabase().findCollection(bucket.getName() + ".files");
			CollectionNode chunks =
					bucket.getDatabase().findCollection(bucket.getName() + ".chunks");
			if (files != null && chunks != null) {
				collections.add(files);
				collections.add(chunks);
			}
		}

		if (!collections.isEmpty()) {
			appWindow.copyCollections(collections, null, databaseData);
		}
	}

	/**
	 * Bound to the Clear Collection shortcut; acts only when the first selected node is a
	 * collection and leaves the clearing to the window.
	 */
	private void clearCollection() {
		Object selectedData = getFirstSelected();
		if (selectedData instanceof CollectionNode) {
			appWindow.handleCollectionSelection();
		}
	}

	/**
	 * Opens the stored-functions panel for a ViewNode flagged as stored functions, a
	 * FunctionsFolder or a FunctionItem, and returns it. Any other selection gives null;
	 * refreshSelectedDetails and passSelectedNames skip their work on null.
	 */
	public ItemPanel resolveTarget() {
		Object selectedNode = getFirstSelected();
		if (selectedNode instanceof ViewNode) {
			ViewNode viewNode = (ViewNode) selectedNode;
			if (viewNode.isStoredFunctions()) {
				return appWindow.openStoredFunctions((Object) viewNode);
			}
		} else if (selectedNode instanceof FunctionsFolder
				|| selectedNode instanceof FunctionItem) {
			return appWindow.openStoredFunctions(selectedNode);
		}
		return null;
	}

	@Override
	public void openSelected() {
		Object selectedData = getFirstSelected();
		if (selectedData == null) {
			return;
		}
		openObject(selectedData);
	}

	@Override
	protected void openObject(Object item) {
		if (item == null) {
			return;
		}
		if (item instanceof ViewNode) {
			ViewNode viewData = (ViewNode) item;

			if (viewData.isStoredFunctions()) {
				appWindow.openStoredFunctions(item);
				return;
			}

			// openNotice returns the index of the pressed button in the array. 0 opens the Users
			// tab. 1 continues to the normal open below. Any other value, including Cancel at
			// index 2, returns without opening anything.
			if (viewData.isSystemUsers() && AppInfo.hasFeature(Feature.USERS_TAB)) {
				int result =
						MessageDialogs.openNotice(
								tree.getShell(),
								"User Management",
								"MongoDB discourages / disallows directly manipulating 'system.users'. Instead, it is highly recommended to use "
										+ AppInfo.getName()
										+ "'s dedicated Users Tab to manage your users.",
								2,
								"system.users.direct_hotfix",
								new String[] {"Open Users Tab", "Open directly", IDialogConstants.CANCEL_LABEL},
								0,
								2);
				if (result == 0) {
					appWindow.openUsersTab(viewData.getConnection(), viewData.getDatabaseName(), null);
					return;
				} else if (result != 1) {
					return;
				}
			} else if (viewData.isSystemRoles() && AppInfo.hasFeature(Feature.ROLES_TAB)) {
				int result =
						MessageDialogs.openNotice(
								tree.getShell(),
								"Role Management",
								"MongoDB discourages / disallows directly manipulating 'system.roles'. Instead, it is highly recommended to use "
										+ AppInfo.getName()
										+ "'s dedicated Roles Tab to manage your roles.",
								2,
								"system.roles.direct_hotfix",
								new String[] {"Open Roles Tab", "Open directly", IDialogConstants.CANCEL_LABEL},
								0,
								2);
				if (result == 0) {
					appWindow.openRolesTab(viewData.getConnection(), viewData.getDatabaseName(), null);
					return;
				} else if (result != 1) {
					return;
				}
			}

			// Falls through to the shell at the end when the configured mode's feature is missing.
			if (openByMode(viewData)) {
				return;
			}
		} else if (item instanceof CollectionNode) {
			if (openByMode((CollectionNode) item)) {
				return;
			}
		} else if (item instanceof ViewSource) {
			if (openByMode((ViewSource) item)) {
				return;
			}
		} else if (item instanceof DatabaseNode
				|| item instanceof ConnectionNode
				|| item instanceof ReplicaSetNode
				|| item instanceof ConnectionHost) {
			// Container nodes are expanded in place rather than opened in a tab.
			treeViewer.setExpandedState(item, true);
			return;
		} else if (item instanceof CollectionHistoryNode collectionHistory) {
			appWindow.openCollectionHistory(collectionHistory.getCollection());
			return;
		} else if (item instanceof IndexNode) {
			// Indexes open their own editor; index groups open the index manager for the
			// collection.
			appWindow.openIndexFor(item);
			return;
		} else if (item instanceof IndexGroupNode) {
			appWindow.openIndexManager(item);
			return;
		} else if (item instanceof FunctionsFolder) {
			FunctionsFolder functionLink = (FunctionsFolder) item;
			appWindow.openStoredFunctions(functionLink.getDatabase());
			return;
		} else if (item instanceof ReplicaMemberNode) {
			openIntelliShellFor(item);
			return;
		} else if (item instanceof GridFsBucketNode && AppInfo.hasFeature(Feature.GRIDFS_TAB)) {
			openItem(item);
			return;
		} else if (item instanceof FunctionItem) {
			// A function opens the stored-functions panel and selects the chosen function names in
			// it.
			passSelectedNames();
			return;
		} else if (item instanceof UserItem && AppInfo.hasFeature(Feature.USERS_TAB)) {
			appWindow.openUsersForSelection();
			return;
		} else if (item instanceof RoleItem && AppInfo.hasFeature(Feature.ROLES_TAB)) {
			appWindow.openRolesTabFromSelection();
			return;
		} else if (item instanceof TreeData) {
			return;
		}

		// Every type not handled above, and the fall-through cases, end in a shell tab on the
		// focused folder.
		openIntelliShellFor(item);
	}

	/**
	 * Reads the default open mode and opens the matching tool when its feature is licensed,
	 * returning true. False means nothing was opened. That happens when the feature is missing, or
	 * when the default branch gets a node that is neither a CollectionNode nor a ViewSource, such
	 * as a ViewNode. The aggregation and SQL branches work from the current selection, not from
	 * the argument.
	 */
	private boolean openByMode(DataSourceNode dataSource) {
		switch (AppSettings.getInstance().getDefaultOpenMode()) {
			case INTELLISHELL:
				if (AppInfo.hasFeature(Feature.INTELLISHELL)) {
					openIntelliShellFor(dataSource);
					return true;
				}
				break;
			case AGGREGATION_BUILDER:
				if (AppInfo.hasFeature(Feature.AGGREGATION_EDITOR)) {
					openAggregationEditor();
					return true;
				}
				break;
			case SQL:
				if (AppInfo.hasFeature(Feature.SQL_QUERY)) {
					openSqlTabDefault();
					return true;
				}
				break;
			default:
				if (AppInfo.hasFeature(Feature.COLLECTION_TAB)) {
					if (dataSource instanceof CollectionNode) {
						openCollection((CollectionNode) dataSource);
						return true;
					} else if (dataSource instanceof ViewSource) {
						openView((ViewSource) dataSource);
						return true;
					}
				}
				break;
		}
		return false;
	}

	/**
	 * Opens a collection or view tab for the first selected node. Otherwise it explains what to
	 * select and gives focus back to the tree, so the user can pick a node straight away.
	 */
	public void openCollectionView() {
		Object item = getFirstSelected();
		if (item instanceof CollectionNode) {
			openCollection((CollectionNode) item);
		} else if (item instanceof ViewSource) {
			openView((ViewSource) item);
		} else {
			MessageDialogs.showInfo(
					tree.getShell(),
					"Open Collection",
					"Please select a collection or view in the connection tree in the left-hand pane.");
			tree.setFocus();
		}
	}

	/**
	 * Placeholder nodes stand for items that cannot be opened, so they are skipped silently.
	 */
	private void openCollection(CollectionNode item) {
		if (item == null || item.isPlaceholder()) {
			return;
		}

		Connection3 connection = item.getConnection();
		appWindow.openCollectionTab(connection, item.getDatabaseName(), item.getName());
	}

	/**
	 * Uses openCollectionView on the window rather than openCollectionTab, for the first selected
	 * non-placeholder collection.
	 */
	final void editCollection() {
		Object selectedObject = getFirstSelected();
		if (selectedObject instanceof CollectionNode) {
			CollectionNode collectionInfo = (CollectionNode) selectedObject;
			if (collectionInfo.isPlaceholder()) {
				return;
			}
			Connection3 connection = collectionInfo.getConnection();
			appWindow.openCollectionView(
					connection, collectionInfo.getDatabaseName(), collectionInfo.getName());
		}
	}

	public void openSelectedView() {
		Object item = getFirstSelected();
		if (item instanceof ViewSource) {
			openView((ViewSource) item);
		}
	}

	/**
	 * The tab is opened with item.owner rather than the node's name.
	 */
	private void openView(ViewSource item) {
		if (item == null || item.isPlaceholder()) {
			return;
		}

		Connection3 connection = item.getConnection();
		appWindow.openViewTab(connection, item.getDatabaseName(), item.owner);
	}

	/**
	 * Value of the GlobalToolbar setting, read once at construction. The menu builders compare it
	 * with "B" to show a tool without its feature disabled, with an edition hint, rather than
	 * leaving it enabled. Later changes to the setting are not seen by this tree.
	 */
	private final String edition;

	/**
	 * Each copy method replaces this object instead of clearing it, so a new copy drops whatever
	 * was copied before, of any kind. Paste reads whichever lists the current object holds, and
	 * the menu builders inspect them to decide what Paste offers.
	 */
	private TreeSelectionModel clipboard = new TreeSelectionModel();

	// Node whose stats popup is currently shown
	private DataSourceNode statsTarget = null;

	/**
	 * Open hover popup or null. It is set together with statsTarget in onMouseDown and cleared
	 * with it in the popup's close callback.
	 */
	HoverPopup statsPopup = null;

	/**
	 * Final window reference. It is assigned in the constructor before buildShortcuts, whose bound
	 * method references would throw on a null receiver.
	 */
	final AppWindow appWindow;

	/**
	 * Key under which the saved state is loaded in open; getStateId returns the same string.
	 */
	private static final String TREE_KEY = "OpenConnectionsTree";

	// Annotation icon drawn next to annotated nodes
	Image annotationImage;

	/**
	 * Bounds of annotationImage, cached so the PaintItem listener can centre the icon without
	 * querying the image on every paint.
	 */
	Rectangle annotationBounds;

	/**
	 * Panels that receive updateConnections and checkItemRemoved calls. The LinkedHashSet keeps
	 * registration order and ignores a second registration of the same panel.
	 */
	private Set dataPanels;

	/**
	 * Filled and emptied through addRefreshItem and removeRefreshItem.
	 */
	private Set refreshItems;

	/**
	 * Listeners that dispatchChange notifies in registration order. Elements are cast to
	 * ConnectionTreeListener there.
	 */
	private Set changeListeners;

	/**
	 * Listeners that fireItemChanged notifies. Tracked items are added to this set and to
	 * changeListeners together.
	 */
	private final Set<ConnectionTreeListener> listeners;

	/**
	 * Adds the listener to both notification sets; removeTrackedItem undoes both.
	 */
	public void addTrackedItem(ConnectionTreeListener item) {
		changeListeners.add(item);
		listeners.add(item);
	}

	/**
	 * Registered panels receive the current connection list on each updatePanels call and can ask
	 * to be closed in disposePanelsFor.
	 */
	public void addExpandedItem(ConnectionTreeListener item) {
		dataPanels.add(item);
	}

	public void addRefreshItem(ConnectionTreeListener item) {
		refreshItems.add(item);
	}

	public void removeExpandedItem(ConnectionTreeListener item) {
		dataPanels.remove(item);
	}

	public void removeRefreshItem(ConnectionTreeListener item) {
		refreshItems.remove(item);
	}

	public void removeTrackedItem(ConnectionTreeListener item) {
		changeListeners.remove(item);
		listeners.remove(item);
	}

	/** Restores the connection tree from its saved state, or creates a new one. */
	public static ConnectionTree open(Composite parent, AppWindow appWindow) {
		// Tries to rebuild the tree from the PropertyBag stored under TREE_KEY.
		// PersistentComponent.restore is given the parent and window in a ParamMap whose keys
		// match what the restoring constructor reads. When restore gives null, a new tree is built
		// and registerState is called on it; a restored instance is returned without that call.
		JsonReader catalog = JsonReader.getInstance();

		PropertyBag props = catalog.load(TREE_KEY);
		ParamMap auxParams = new ParamMap("parent", parent, "appWindow", appWindow);

		ConnectionTree panel = PersistentComponent.restore(ConnectionTree.class, props, auxParams);
		if (panel == null) {
			panel = new ConnectionTree(parent, appWindow);
			panel.registerState();
		}

		return panel;
	}

	/** Builds the connection tree widget hierarchy. */
	private ConnectionTree(Composite parent, AppWindow appWindow) {
		// The base constructor must create tree and treeViewer, because both are used throughout
		// the rest of this constructor.
		super(parent);

		edition = AppSettings.getInstance().get(SettingKey.GlobalToolbar);

		// A dark theme uses one icon on all platforms; otherwise macOS and other platforms get
		// separate icons.
		annotationImage =
				IconLoader.load(Theme2.INSTANCE.isDark() ?
						IconName.ElementAnnotation
						: Platform.isMac() ? IconName.ElementAnnotationMac : IconName.ElementAnnotationWin);
		annotationBounds = annotationImage.getBounds();

		// Insertion-ordered sets, so listeners and panels are called back in the order they
		// registered.
		dataPanels = new LinkedHashSet();
		refreshItems = new LinkedHashSet();
		changeListeners = new LinkedHashSet();
		listeners = new LinkedHashSet();

		// Stores an identifying value on the SWT tree under a fixed data key, where other code can
		// read it with getData.
		tree.setData("@@_3T_COMPONENT_ID_@@", "OPEN_CONNECTIONS_TREE");

		// The Users, Roles and Stored Functions folders follow the Appearance preferences, also
		// when they are saved while the tree is open.
		showExtraFolders();
		// Refreshes only when a changed key is one of the three folder settings; other setting
		// changes leave the tree alone. The listener is removed on dispose, so the global
		// AppSettings does not keep calling into a disposed tree.
		ChangeListener extrasListener = keys -> {
			if (keys.contains("showUsers") || keys.contains("showRoles") || keys.contains("showStoredFunctions")) {
				showExtraFolders();
				treeViewer.refresh();
			}
		};
		AppSettings.getInstance().addChangeListener(extrasListener);
		addDisposeListener(e -> AppSettings.getInstance().removeChangeListener(extrasListener));

		this.appWindow = appWindow;

		// Built only after appWindow is set, because the registry's bound method references such
		// as appWindow::deleteCollections capture the window at this point.
		ShortcutRegistry shortcuts = buildShortcuts();
		ShortcutBinder.bind(tree, shortcuts);

		tree.addTreeListener(new TreeRefreshListener(this));

		tree.addMouseListener(new TreeMouseListener(this));

		tree.addFocusListener(new FocusRefreshListener(this));

		tree.addSelectionListener(new TreeSelectionListener(this));

		tree.addMouseTrackListener(new TreeMouseTrackListener(this));

		// Closes the popup as soon as the pointer is over another item or empty space. Over empty
		// space o is null, which differs from a non-null statsTarget. With no popup open,
		// statsTarget is null, and closeStatsPopup does nothing for a null popup.
		tree.addMouseMoveListener(
				e -> {
					TreeItem item = tree.getItem(new Point(e.x, e.y));
					Object o = item == null ? null : item.getData();
					if (statsTarget != o) {
						closeStatsPopup();
					}
				});

		// Nodes can be dragged as move or copy with a text transfer. TreeDragSourceListener reads
		// the payload from getSelectedItems when a drag starts.
		int dragOperations = DND.DROP_MOVE | DND.DROP_COPY;
		Transfer[] transfers = new Transfer[] {TextTransfer.getInstance()};

		treeViewer.addDragSupport(dragOperations, transfers, new TreeDragSourceListener(DragPayloadType.TREE_ITEMS, this::getSelectedItems));

		// Draws the note icon after the item's text for DataSourceNodes that have a note. Linux
		// adds a 15-pixel gap. The vertical offset centres the icon: a row of height 22 and an
		// icon of 16 give y = e.y + 3. When the icon is taller than the row, max clamps the offset
		// to 0 so the icon starts at the row's top.
		tree.addListener(
				SWT.PaintItem,
				e -> {
					Object data = e.item.getData();
					if (data instanceof DataSourceNode) {
						if (((DataSourceNode) data).getNote() != null) {
							int x = e.x + e.width + (Platform.isLinux() ? 15 : 0);
							int y = e.y + Math.max(0, (e.height - annotationBounds.height) / 2);
							e.gc.drawImage(annotationImage, x, y);
						}
					}
				});

		// Scrolling does not move the mouse relative to the items, so the mouse-move listener
		// would not close the popup; these listeners close it explicitly on macOS.
		if (Platform.isMac()) {
			ScrollBar bar = tree.getVerticalBar();
			if (bar != null) {
				bar.addListener(SWT.Selection, this::onTreeEvent);
			}
			bar = tree.getHorizontalBar();
			if (bar != null) {
				bar.addListener(SWT.Selection, this::onTreeEvent);
			}
			tree.addListener(SWT.MouseWheel, this::onTreeEvent);
		}

		// Brings the window's toolbar in line with the new, still empty selection of this tree.
		appWindow.enableToolbarItems();
	}

	/** Hands the Appearance preferences for the Users, Roles and Stored Functions folders to the content provider. */
	private void showExtraFolders() {
		// The base class must have installed a ConnectionTreeContentProvider, or the cast throws.
		// Primary, secondary and tertiary extras carry the users, roles and stored-functions
		// settings in that order. The settings listener refreshes the viewer after calling this.
		ConnectionTreeContentProvider provider = (ConnectionTreeContentProvider) treeViewer.getContentProvider();
		provider.setShowPrimaryExtras(AppSettings.getInstance().isShowUsers());
		provider.setShowSecondaryExtras(AppSettings.getInstance().isShowRoles());
		provider.setShowTertiaryExtras(AppSettings.getInstance().isShowStoredFunctions());
	}

	/** Restoring constructor, calls {@link #ConnectionTree(Composite, AppWindow)}. */
	ConnectionTree(ViewState state, ParamMap auxParams) {
		// Builds the widgets through the main constructor, with parent and window taken from
		// auxParams, then applies the saved state. auxParams must hold both keys with these types.
		this(
				(Composite) auxParams.get("parent"),
				(AppWindow) auxParams.get("appWindow"));

		readState(state);
	}

  /**
   * Same effect as openSelectedView: opens a view tab for a non-placeholder ViewSource and ignores
   * any other selection.
   */
  final void openSelectedItem() {
    Object item = getFirstSelected();
    if (item instanceof ViewSource) {
      ViewSource source = (ViewSource) item;
      if (source.isPlaceholder()) {
        return;
      }
      Connection3 connection = source.getConnection();
      appWindow.openViewTab(connection, source.getDatabaseName(), source.owner);
    }
  }

  /**
   * Falls back in three steps for a single selected node. First comes a collection target (any
   * collection, or an index's collection). Then a database target with no collection, taken from a
   * DatabaseNode or from the node's getDatabase. Last comes a connection-only target for any
   * DataSourceNode. An empty or multiple selection gives null.
   */
  public t3.utils.NodeTarget getSelectionTarget() {
    t3.utils.NodeTarget target = getSelectedTarget();
    if (target != null) {
      return target;
    }
    Pair pair = getDatabasePair();
    if (pair != null) {
      return new t3.utils.NodeTarget((Connection3) pair.getFirst(), (String) pair.getSecond(), null);
    }
    Object selected = getSingleSelected();
    if (selected instanceof DataSourceNode) {
      return new t3.utils.NodeTarget(((DataSourceNode) selected).getConnection(), null, null);
    } else {
      return null;
    }
  }

  /**
   * Returns the first connection of the selection together with the database/collection
   * pairs selected under it.
   */
  public Pair groupSelectionByConnection() {
    // Turns the selection into targets through toTarget(o, true, false) and groups them by
    // connection, keeping selection order inside each group. Only the connection met first is
    // returned, paired with a raw list of Pair(databaseName, collectionName). Example: [A.db1.c1,
    // B.db2.c2, A.db1.c3] gives Pair(A, [(db1,c1), (db1,c3)]). No target gives null.
    List<t3.utils.NodeTarget> targets = collectTargets();
    Map<Connection3, List<t3.utils.NodeTarget>> byConnection = targets.stream()
        .collect(Collectors.groupingBy(t -> t.connection));
    return targets.stream()
        .map(t -> t.connection)
        .distinct()
        .findFirst()
        .map(connection -> {
          List names = (List) byConnection.get(connection).stream()
              .map(t -> new Pair(t.databaseName, t.collectionName))
              .collect(Collectors.toList());
          return new Pair(connection, names);
        })
        .orElse(null);
  }

  /**
   * Accepts any single collection (includeFixed true) or an index's collection, but not a view.
   */
  private t3.utils.NodeTarget getSelectedTarget() {
    return toTarget(getSingleSelected(), false, true);
  }

  /**
   * Keeps selection order and drops nodes that toTarget rejects; never returns null, only an empty
   * list.
   */
  private List collectTargets() {
    Object[] selected = getSelectedData();
    List targets = new ArrayList();
    Object[] arr = selected;
    int length = arr.length;
    for (int i = 0; i < length; i++) {
      Object o = arr[i];
      t3.utils.NodeTarget target = toTarget(o, true, false);
      if (target != null)
        targets.add(target);
    }
    return targets;
  }

  /**
   * includeFixed true accepts every collection; false accepts only collections whose
   * isRenameable() is false. allowViewSource lets views through as database and name. An IndexNode
   * maps to its owning collection, so two indexes of one collection give two targets with the same
   * names. Other node types give null.
   */
  private t3.utils.NodeTarget toTarget(Object obj, boolean allowViewSource, boolean includeFixed) {
    if (obj instanceof CollectionNode) {
      CollectionNode member = (CollectionNode) obj;
      if (!member.isRenameable() || includeFixed) {
        return new t3.utils.NodeTarget(member.getConnection(), member.getDatabaseName(), member.getName());
      }
    } else {
      if (allowViewSource && (obj instanceof ViewSource)) {
        return new t3.utils.NodeTarget(((NamedItem) obj).getConnection(),
            ((NamedItem) obj).getDatabaseName(), ((NamedItem) obj).getName());
      }
      if (obj instanceof IndexNode) {
        return new t3.utils.NodeTarget(((IndexNode) obj).getConnection(), ((IndexNode) obj).getDatabaseName(),
            ((IndexNode) obj).getCollectionName());
      }
    }
    return null;
  }

  /**
   * Single selected view as a target, or null for anything else, including a multi-selection.
   */
  private t3.utils.NodeTarget getViewTarget() {
    Object selected = getSingleSelected();
    if (selected instanceof ViewSource) {
      return new t3.utils.NodeTarget(((ViewSource) selected).getConnection(),
          ((ViewSource) selected).getDatabaseName(),
          ((ViewSource) selected).getName());
    } else
      return null;
  }

  /**
   * A single DatabaseNode gives itself; another DataSourceNode gives its getDatabase(), which may
   * be null. The result pairs the database's connection with its name.
   */
  private Pair getDatabasePair() {
    Object selected = getSingleSelected();
    DatabaseNode database = null;
    if (selected instanceof DatabaseNode) {
      database = (DatabaseNode) selected;
    } else if (selected instanceof DataSourceNode) {
      database = ((DataSourceNode) selected).getDatabase();
    }
    if (database != null) {
      return new Pair(database.getConnection(), database.getName());
    } else {
      return null;
    }
  }

  /**
   * Unlike refreshTree(boolean), this overload does not touch the viewer; it only calls
   * appWindow.showImportActive.
   */
  public void refreshTree() {
    appWindow.showImportActive();
  }

  /**
   * Checks every selected item before exporting. A replica set or replica member aborts with a
   * warning, as does an item whose connection id is unknown to the ConnectionManager. Items that
   * pass add a ScriptSourceFactory when ExportSourceFinder can make one. Every item must be a
   * DataSourceNode for resolveConnectionFor.
   */
  public void exportSelectedConnections() {
    List exported = new ArrayList();
    for (TreeItem item : getSelection()) {
      if (!(item.getData() instanceof ReplicaMemberNode)) {
        if (!(item.getData() instanceof ReplicaSetNode)) {
          if (ConnectionManager.getInstance().resolveConnection(resolveConnectionFor(item.getData()).getId()) == null) {
            MessageDialogs.showWarning(getParent().getShell(), "Failed to retrieve connection",
                "This connection is not saved in the connection manager.");
            return;
          } else {
            ScriptSourceFactory source = ExportSourceFinder.createSource(item.getData());
            if (source != null) {
              exported.add(source);
            }
          }
        } else {
          MessageDialogs.showWarning(getParent().getShell(), "Invalid export source",
              "Exporting replica set members is not possible.\n\nPlease export the entire replica set instead. ");
          return;
        }
      } else {
        MessageDialogs.showWarning(getParent().getShell(), "Invalid export source",
            "Exporting replica set members is not possible.\n\nPlease export the entire replica set instead. ");
        return;
      }
    }
    // With no usable source, the full export wizard lets the user pick sources. 0 exports the
    // chosen ones, 1 does nothing, and any other result opens the wizard's task in the export tab.
    if (exported.isEmpty()) {
      ExportOptions options = new ExportOptions();
      ExportTaskWizard wizard = new ExportTaskWizard(
          getControl().getShell(), options, Set.of(ItemType.EXPORT));
      int result = wizard.open();
      if (result == 0) {
        appWindow.exportRows(options.getSelectedSources(), options.getExportOptions(), "T3WizardDialog");
      } else if (result != 1) {
        TabManager.getInstance().openExport((ExportTask) wizard.getTaskLoader());
      }
    } else {
      // With sources from the selection, a shorter wizard only asks for options, and 0 (OK) starts
      // the export.
      ExportSelection selection = new ExportSelection(exported);
      if (new WizardDialog(appWindow.getShell(), selection).open() == 0) {
        appWindow.exportRows(exported, selection.getExportOptions(), "OpenConnectionsTree");
      }
    }
  }

  /**
   * Returns null when any item's connection is unknown to the ConnectionManager, after a warning.
   * Otherwise it returns the sources in selection order, which can be empty. Unlike
   * exportSelectedConnections it does not reject replica-set nodes.
   */
  public List collectExportItems() {
    List exported = new ArrayList();
    for (TreeItem item : getSelection()) {
      if (ConnectionManager.getInstance().resolveConnection(resolveConnectionFor(item.getData()).getId()) == null) {
        MessageDialogs.showWarning(getParent().getShell(), "Failed to retrieve connection",
            "This connection is not saved in the connection manager.");
        return null;
      } else {
        ScriptSourceFactory source = ExportSourceFinder.createSource(item.getData());
        if (source != null) {
          exported.add(source);
        }
      }
    }
    return exported;
  }

  /**
   * A key mapped to null is treated like a missing key: a new ArrayList is stored under it and
   * returned.
   */
  private List getOrCreateList(String key, HashMap cache) {
    List list = (List) cache.get(key);
    if (list == null) {
      list = new ArrayList();
      cache.put(key, list);
    }
    return list;
  }

  /**
   * Stores the names of the database's collections, views, functions and buckets under the
   * database name; the database's children must already be loaded.
   */
  private void loadCollectionNames(DatabaseNode database, HashMap names) throws IllegalStateException {
    // Throws while the database's children are not loaded, because the folder lists would be
    // incomplete. The names are added in the order collections, views, system collections,
    // buckets. The map is keyed by database name only, so a same-named database from another
    // connection replaces the earlier list.
    if (!database.isLoaded()) {
      throw new IllegalStateException("Please refresh or expand database '" + database.getName() + "' @ "
          + database.getConnection().getId() + " first\n" + "in order to read in the database's collections.");
    }
    names.remove(database.getName());
    List list = new ArrayList();
    names.put(database.getName(), list);
    for (CollectionNode member : database.getCollectionsFolder()
        .getItems()) {
      list.add(member.getName());
    }
    for (ViewSource source : database.getViewsFolder()
        .getItems()) {
      list.add(source.getName());
    }
    for (ViewNode object : database.getSystemCollectionsFolder()
        .getItems()) {
      list.add(object.getName());
    }
    for (GridFsBucketNode view : database.getBucketsFolder()
        .getItems()) {
      list.add(view.getName());
    }
  }

  /**
   * Opens the first selected node through openItem, which only handles collections, ViewNodes and
   * buckets.
   */
  public void openSelectedTarget() {
    Object target = getFirstSelected();
    if (target == null) {
      return;
    }
    openItem(target);
  }

  /**
   * A CollectionNode opens only when hasCounterpart() is true, and by getDisplayName rather than
   * getName. A non-placeholder ViewNode opens a collection tab by name, and a non-placeholder
   * bucket opens the GridFS view. Anything else is ignored.
   */
  private void openItem(Object target) {
    if (target instanceof CollectionNode) {
      CollectionNode member = (CollectionNode) target;
      if (member.isPlaceholder()) {
        return;
      }
      Connection3 connection = member.getConnection();
      if (member.hasCounterpart()) {
        appWindow.openCollectionTab(connection, member.getDatabaseName(), member.getDisplayName());
      }
    } else if (target instanceof ViewNode) {
      ViewNode object = (ViewNode) target;
      if (!object.isPlaceholder()) {
        appWindow.openCollectionTab(object.getConnection(), object.getDatabaseName(), object.getName());
      }
    } else if (target instanceof GridFsBucketNode bucket && !bucket.isPlaceholder()) {
      appWindow.openGridFs(bucket.getConnection(), bucket.getDatabaseName(), bucket.getName());
    }
  }

  /**
   * Needs exactly one collection or view. Otherwise it shows a hint and refocuses the tree. A
   * placeholder returns silently. The editor opens in the folder that has focus, and true is
   * passed as the last argument.
   */
  public void openAggregationEditor() {
    Object selected = getSingleSelected();
    if (!(selected instanceof CollectionNode) && !(selected instanceof ViewSource)) {
      MessageDialogs.showInfo(tree.getShell(), "Aggregation Editor",
          "Please select a collection or view in the connection tree in the left-hand pane.");
      tree.setFocus();
    } else {
      NamedItem named = (NamedItem) selected;
      if (named.isPlaceholder())
        return;
      Connection3 connection = named.getConnection();
      appWindow.openAggregationEditorEx(appWindow.getTabs().getFocusedFolder(), connection,
          named.getDatabaseName(), named.getName(), true);
    }
  }

  /**
   * Reads only top-level tree items, in display order, and returns one connection per
   * ConnectionNode among them.
   */
  public List<Connection3> getAllConnections() {
    TreeItem[] items = getTree().getItems();
    List list = new ArrayList();
    for (TreeItem item : items) {
      Object data = item.getData();
      if (data instanceof ConnectionNode) {
        list.add(((ConnectionNode) data).getConnection());
      }
    }
    return list;
  }

  /**
   * Matches on the connection config's id, whereas findConnection matches getConnection().getId().
   */
  public Connection3 findConnectionById(UUID uuid) {
    TreeItem[] items = getTree().getItems();
    new ArrayList();
    for (TreeItem item : items) {
      Object data = item.getData();
      if (data instanceof ConnectionNode) {
        ConnectionNode connectionNode = (ConnectionNode) data;
        if (Objects.equals(connectionNode.getConnection().getConfig().getId(), uuid)) {
          return connectionNode.getConnection();
        }
      }
    }
    return null;
  }

  /**
   * Opens an editor for the query's connection, database and collection in the focused folder,
   * then loads the query into it. A null editor ends the call. A failure while applying is logged,
   * and the editor stays open without the query.
   */
  public void copyQueryToAggregation(AggregateCommand query) {
    AggregationComposite composite = appWindow.openAggregationEditor(
        appWindow.getTabs().getFocusedFolder(), query.getConnection(),
        query.getDatabase(), query.getCollection());
    if (composite == null) {
      return;
    }
    try {
      composite.applyAggregation(null, query);
    } catch (Exception error) {
      Logger.error(error, "Cannot copy query to Aggregation Editor: ");
    }
  }

  /**
   * A DatabaseNode, a ConnectionHost's database or a CollectionNode's database chooses where the
   * tab opens. Only a collection also passes its name. Any other selection shows a hint.
   */
  public void openMapReduce() {
    Object selected = getFirstSelected();
    Object placeholder = null;
    String collectionName = null;
    DatabaseNode database;
    if (selected instanceof DatabaseNode) {
      database = (DatabaseNode) selected;
    } else if (selected instanceof ConnectionHost) {
      database = ((ConnectionHost) selected).getDatabase();
    } else if (selected instanceof CollectionNode) {
      collectionName = ((CollectionNode) selected).getName();
      database = ((CollectionNode) selected).getDatabase();
    } else {
      MessageDialogs.showInfo(tree.getShell(), "Map-Reduce Tab",
          "Please select a database or collection in the connection tree in the left-hand pane.");
      tree.setFocus();
      return;
    }
    appWindow.openMapReduceTab(appWindow.getTabs().getFocusedFolder(), database.getConnection(),
        database.getName(), collectionName, null, null, null);
  }

  /**
   * Only an empty selection gets a hint. A selected node that is not a DataSourceNode is ignored
   * silently by runIntelliShell.
   */
  public void openIntelliShell(DockTabFolder folder) {
    Object selected = getFirstSelected();
    if (selected == null) {
      MessageDialogs.showInfo(tree.getShell(), "IntelliShell",
          "Please select a server, database, collection, or view in the connection tree in the left-hand pane.");
      tree.setFocus();
      return;
    }
    runIntelliShell(selected, folder);
  }

  /**
   * Derives the database, the shell mode and a name from the node type. Collections and views use
   * COLLECTION_FIND with their name. Users and roles use GET_USER or GET_ROLE with the principal's
   * name in the collectionName slot. Other node types pass a null mode and an empty name.
   */
  private void runIntelliShell(Object selected, DockTabFolder folder) {
    if (!(selected instanceof DataSourceNode)) {
      return;
    }
    ReplicaMember member = null;
    String databaseName = null;
    ShellMode mode = null;
    String collectionName = "";
    DataSourceNode node = (DataSourceNode) selected;
    Connection3 connection = node.getConnection();
    if (node instanceof CollectionNode) {
      databaseName = ((CollectionNode) node).getDatabaseName();
      mode = ShellMode.COLLECTION_FIND;
      collectionName = node.getName();
    } else if (node instanceof ViewSource) {
      databaseName = ((ViewSource) node).getDatabaseName();
      mode = ShellMode.COLLECTION_FIND;
      collectionName = node.getName();
    } else if (node instanceof DatabaseNode) {
      databaseName = node.getName();
    } else if (node instanceof ConnectionNode) {
      ConnectionNode connectionNode = (ConnectionNode) node;
      // For a connection, the database is "test" when the connection has one, otherwise the first
      // listed database, otherwise null.
      if (connectionNode.findMember("test") != null) {
        databaseName = "test";
      } else {
        List list = connectionNode.getMembers();
        if (!list.isEmpty()) {
          databaseName = ((DatabaseNode) list.get(0)).getName();
        }
      }
    } else if (node instanceof ReplicaMemberNode) {
      member = ((ReplicaMemberNode) node).getMember();
      Logger.debug("Opening IntelliShell to replica member {0}", new Object[] { member });
      // A replica member's connection node is two parents up; that node must be a ConnectionNode
      // or the cast throws.
      ConnectionNode connectionNode = (ConnectionNode) node.getParent().getParent();
      if (connectionNode.findMember("test") != null) {
        databaseName = "test";
      } else {
        List list = connectionNode.getMembers();
        if (!list.isEmpty()) {
          databaseName = ((DatabaseNode) list.get(0)).getName();
        }
      }
    } else if (node instanceof ConnectionHost) {
      databaseName = ((ConnectionHost) node).getDatabaseName();
    } else if (node instanceof IndexNode) {
      IndexNode indexNode = (IndexNode) node;
      if (indexNode.getDatabase() != null) {
        databaseName = indexNode.getDatabase().getName();
      }
    } else if (node instanceof ViewNode) {
      databaseName = ((ViewNode) node).getDatabaseName();
    } else if (node instanceof FunctionItem) {
      databaseName = ((FunctionItem) node).getDatabaseName();
    } else if (node instanceof UserItem) {
      databaseName = ((UserItem) node).getDatabaseName();
      mode = ShellMode.GET_USER;
      collectionName = node.getName();
    } else if (node instanceof RoleItem) {
      databaseName = ((RoleItem) node).getDatabaseName();
      mode = ShellMode.GET_ROLE;
      collectionName = node.getName();
    }
    // member is reassigned above, so it is copied into a final local that the Supplier lambda can
    // capture.
    ReplicaMember replica = member;
    // Only a replica member supplies a Supplier; other nodes pass null. The node's colour getter
    // is passed along, and the tab and error callbacks are empty.
    appWindow.openIntelliShell(folder, connection, databaseName, mode, collectionName,
        replica != null ? (Supplier) () -> replica : null, node::getColor,
        (Consumer<DTabItem>) tabItem -> {
        },
        (Consumer<Exception>) error -> {
        },
        null, null);
  }

  private void openIntelliShellFor(Object selected) {
    runIntelliShell(selected, appWindow.getTabs().getFocusedFolder());
  }

  /**
   * A collection or view opens with its name, a ConnectionHost or DatabaseNode with only a
   * database, and anything else shows a hint. A placeholder collection or view returns silently.
   */
  public void openSqlTab(DockTabFolder folder) {
    Object selected = getSingleSelected();
    if (!(selected instanceof CollectionNode) && !(selected instanceof ViewSource)) {
      if (selected instanceof ConnectionHost) {
        ConnectionHost host = (ConnectionHost) selected;
        appWindow.openSqlTab(folder, host.getConnection(), host.getDatabaseName(), null);
      } else if (selected instanceof DatabaseNode) {
        DatabaseNode database = (DatabaseNode) selected;
        appWindow.openSqlTab(folder, database.getConnection(), database.getName(), null);
      } else {
        MessageDialogs.showInfo(tree.getShell(), "SQL Tab",
            "Please select a database, collection, or view in the connection tree in the left-hand pane.");
        tree.setFocus();
      }
    } else {
      NamedItem named = (NamedItem) selected;
      if (named.isPlaceholder())
        return;
      appWindow.openSqlTab(folder, named.getConnection(), named.getDatabaseName(), named.getName());
    }
  }

  public void openSqlTabDefault() {
    openSqlTab(appWindow.getTabs().getFocusedFolder());
  }

  public void openSearchDefault() {
    openSearchIn(appWindow.getTabs().getFocusedFolder());
  }

  /**
   * A connection opens a search with no database; a host or database adds the database, and a
   * collection adds both names. Views are not handled and get the hint.
   */
  public void openSearchIn(DockTabFolder folder) {
    Object selected = getSingleSelected();
    if (selected instanceof ConnectionNode) {
      appWindow.openSearchTab(folder, ((ConnectionNode) selected).getConnection(), null, null);
    } else if (selected instanceof ConnectionHost) {
      appWindow.openSearchTab(folder, ((ConnectionHost) selected).getConnection(),
          ((ConnectionHost) selected).getDatabaseName(), null);
    } else if (selected instanceof DatabaseNode) {
      appWindow.openSearchTab(folder, ((DatabaseNode) selected).getConnection(), ((DatabaseNode) selected).getName(), null);
    } else if (selected instanceof CollectionNode) {
      appWindow.openSearchTab(folder, ((CollectionNode) selected).getConnection(),
          ((CollectionNode) selected).getDatabaseName(), ((CollectionNode) selected).getName());
    } else {
      MessageDialogs.showInfo(tree.getShell(), "Search in...",
          "Please select a connection/database/collection in the connection tree in the left-hand pane.");
      tree.setFocus();
    }
  }

  /**
   * Applies toolbar permissions from a new ComponentOptions and then calls enableToolbarItems.
   */
  public void refreshAppWindow() {
    appWindow.getToolbar().applyPermissions(new ComponentOptions());
    if (ArrayUtils.isNullOrEmpty(getSelectedData())) {
      appWindow.enableToolbarItems();
    } else {
      appWindow.enableToolbarItems();
    }
  }

  /**
   * Walks the selection in order. Any node that is not a DataSourceNode, any IndexNode, or a node
   * from another connection gives false. The first NamedItem reached ends the walk: true unless it
   * is a placeholder, so later items are not checked. Example: [collection x of A, collection y of
   * B] gives true at x. An empty or null selection gives false.
   */
  private boolean allSelectedSameConnection() {
    Object[] selected = getSelectedData();
    if (selected == null || selected.length == 0) {
      return false;
    }
    Connection3 connection = null;
    for (Object o : selected) {
      if (!(o instanceof DataSourceNode)) {
        return false;
      }
      DataSourceNode node = (DataSourceNode) o;
      if (connection == null) {
        connection = node.getConnection();
      }
      // Connections are compared by identity, not equals.
      if (connection != node.getConnection()) {
        return false;
      }
      if (node instanceof IndexNode) {
        return false;
      }
      // The first collection or view decides the result.
      if (node instanceof NamedItem) {
        return !((NamedItem) node).isPlaceholder();
      }
    }
    return true;
  }

  /**
   * Returns the state builder's result for the type of the first selected node; the rest of the
   * selection is judged inside that builder. This mirrors the type dispatch in populateMenu, so
   * shortcuts see the same flags as the menu. An empty selection or an unmatched type gives new,
   * unmodified options.
   */
  public DisplayOptions getContextMenuState() {
    DisplayOptions options = new DisplayOptions();
    Object selected = getFirstSelected();
    if (selected instanceof ConnectionNode) {
      return getConnectionsMenuState();
    } else if (selected instanceof DatabaseNode) {
      return getDatabaseMenuState();
    } else if (selected instanceof SystemCollectionsFolder) {
      return buildSimpleState();
    } else if (selected instanceof GridFsBucketNode) {
      return getBucketMenuState();
    } else if (selected instanceof CollectionsFolder) {
      return buildDatabaseState();
    } else if (selected instanceof CollectionNode) {
      return getCollectionMenuState();
    } else if (selected instanceof IndexNode) {
      return buildDocumentState();
    } else if (selected instanceof BucketsFolder) {
      return buildBucketState();
    } else if (selected instanceof ViewNode) {
      return getFunctionMenuState();
    } else if (selected instanceof ViewsFolder) {
      return buildCollectionState();
    } else if (selected instanceof ViewSource) {
      return getViewMenuState();
    } else if (selected instanceof ReplicaMemberNode) {
      return buildFunctionState();
    } else if (selected instanceof FunctionsFolder) {
      return buildStoredFunctionState();
    } else if (selected instanceof FunctionItem) {
      return buildUserState();
    } else if (selected instanceof UsersNode) {
      return buildObjectState();
    } else if (selected instanceof UserItem) {
      return buildSetState();
    } else if (selected instanceof GroupNode) {
      return buildRoleState();
    } else if (selected instanceof RoleItem) {
      return buildPrivilegeState();
    } else {
      return options;
    }
  }

  /**
   * State for database selections. connection ends up as the last DataSourceNode's connection. An
   * IndexNode anywhere returns defaults. Copy Database and Copy Name need databases only, and Drop
   * also needs one connection. Paste needs one database and a non-empty clipboard without indexes
   * whose loaded flag is false. copyDatabases sets that flag, so its databases paste onto
   * connections rather than databases, while copyDatabaseCollections leaves it false.
   */
  public DisplayOptions getDatabaseMenuState() {
    DisplayOptions options = new DisplayOptions();
    List databases = new ArrayList();
    Object[] selected = getSelectedData();
    if (selected == null || selected.length == 0) {
      return options;
    }
    Connection3 connection = null;
    for (Object o : selected) {
      if (o instanceof DataSourceNode) {
        DataSourceNode node = (DataSourceNode) o;
        connection = node.getConnection();
      }
    }
    boolean sameConnection = allSameConnection(selected);
    boolean allDatabases = true;
    // Becomes true as soon as one selected database is accessible. readOnly, dropDisabled and
    // copyDisabled are only true when every selected database is inaccessible.
    boolean accessible = false;
    for (Object o : selected) {
      if (o instanceof DatabaseNode) {
        DatabaseNode database = (DatabaseNode) o;
        databases.add(database);
        if (!database.isInaccessible()) {
          accessible = true;
        }
      } else if (!(o instanceof IndexNode)) {
        allDatabases = false;
      } else {
        return options;
      }
    }
    if (databases.isEmpty()) {
      return options;
    }
    // One connection, databases only and exactly one of them; most single-database actions below
    // take this value.
    boolean single = sameConnection && allDatabases && databases.size() == 1;
    options.showIntelliShell = options.showSql = options.showValueSearch = options.showCopy = single;
    options.showCopyDatabase = allDatabases;
    options.showCopyName = allDatabases;
    options.showPaste = single && !this.clipboard.isEmpty()
        && this.clipboard.indexes.isEmpty() && !this.clipboard.loaded;
    options.showExport = allSelectedSameConnection();
    options.showImport = single;
    options.showDrop = sameConnection && allDatabases;
    options.showAddCollection = single;
    // Add View is offered only when the connection's server supports version 3.3 or later.
    options.showAddView = single && connection.supports(ServerVersion.of(3, 3));
    options.showManageUsers = options.showManageRoles = single;
    options.showStoredFunctions = options.showDatabaseStatistics = options.showCollectionStatistics = single;
    options.showCurrentOperations = options.showServerInfo = options.showCompare = options.showRefresh = single;
    options.multipleSelected = databases.size() > 1;
    options.showItemActions = allDatabases && databases.size() == 1;
    options.readOnly = options.dropDisabled = options.copyDisabled = !accessible;
    options.sqlToMongoEnabled = options.mongoToSqlEnabled = single;
    return options.withMenuFlags();
  }

	/**
	 * Builds the database menu from getDatabaseMenuState. The call order sets the order of items,
	 * and separators follow each group only when that group added something.
	 */
	private void addCommonMenuItems(Menu parentMenu){
		// Set the state of the menu items
		DisplayOptions options = getDatabaseMenuState();
		if (options.showIntelliShell == true){
			addIntelliShellItem(parentMenu, "Open Inte&lliShell");
		}
		if (options.showSql == true){
			addOpenSqlItem(parentMenu);
		}
		if (options.showValueSearch == true){
			addValueSearchItem(parentMenu);
		}
		// The separator is added only if at least one of the three open actions was requested.
		if ((options.showIntelliShell == true)
				|| (options.showSql == true)
				|| (options.showValueSearch == true)){
			MenuUtils.appendSeparator(parentMenu);
		}
		// Copy group
		if (options.showCopyDatabase == true){
			addCopyDatabaseItem(parentMenu, options);
		}
		if (options.showCopy == true){
			addCopyAllCollectionsItem(parentMenu, options);
		}
		if (options.showCopyName == true){
			addCopyNameItem(parentMenu, options);
		}
		// Paste collections
		if (options.showPaste == true){
			addPasteCollectionsItem(parentMenu);
		}
		// Export collections
		if (options.showExport == true){
			addPlainItem(parentMenu, "&Export Collections...");
		}
		// Import collections
		if (options.showImport == true){
			addActionItem(parentMenu, "&Import Collections...", !options.readOnly);
		}
		// Adds a separator before the migration submenu and none after it; addSqlMigrationMenu
		// returns early when neither direction is enabled.
		addSqlMigrationMenu(parentMenu, options, true, false);
		if (options.showItemActions == true){
			addItemActionsMenu(parentMenu, options, true, false);
		}
		// Drop database
		if (options.showDrop == true){
			MenuUtils.appendSeparator(parentMenu);
			addDropDatabaseItem(parentMenu, options);
		}
		// Add group
		if (options.showAddCollection == true){
			MenuUtils.appendSeparator(parentMenu);
			addTextItem(parentMenu, "Add &Collection...", !options.readOnly);
			if (options.showAddView == true){
				// Create a view
				addAggregationItem(parentMenu, "Add &View...", !options.readOnly);
			}
			addGridFsBucketItem(parentMenu, !options.readOnly);
			MenuUtils.appendSeparator(parentMenu);
		}
		// Manage users
		if (options.showManageUsers == true){
			addManageUsersItem(parentMenu);
		}
		// Manage roles
		if (options.showManageRoles == true){
			addRolesItem(parentMenu, "Ma&nage Roles", !options.readOnly);
		}
		if (options.showStoredFunctions == true){
			addStoredFunctionsItem(parentMenu, !options.readOnly);
			MenuUtils.appendSeparator(parentMenu);
		}
		// Database statistics
		if (options.showDatabaseStatistics == true){
			addDatabaseStatisticsItem(parentMenu, !options.readOnly);
		}
		// Collection statistics
		if (options.showCollectionStatistics == true){
			addCollectionStatisticsItem(parentMenu, !options.readOnly);
		}
		// Current operations
		if (options.showCurrentOperations == true){
			addCurrentOperationsItem(parentMenu, !options.readOnly);
		}
		// Server Information
		if (options.showServerInfo == true){
			addServerInfoMenu(parentMenu);
			MenuUtils.appendSeparator(parentMenu);
		}
		// Compare
		if (options.showCompare == true){
			addCompareItem(parentMenu);
			MenuUtils.appendSeparator(parentMenu);
		}
		// Refresh
		if (options.showRefresh == true){
			addRefreshItem(parentMenu);
		}
	}

	/**
	 * Needs at least one DataSourceNode in the selection. showPaste reads
	 * options.multipleSelected, which this method never sets, so it holds whatever a new
	 * DisplayOptions starts with.
	 */
	public DisplayOptions getConnectionMenuState(){
		DisplayOptions options = new DisplayOptions();
		Object[] selectedItems = getSelectedData();
		if ((selectedItems == null) || (selectedItems.length == 0)){
			return options;
		}
		Connection3 connection = null;
		Object selectedItem;
		// Find a DataSourceNode in the selection
		for (Object selectedItem2 : selectedItems) {
			selectedItem = selectedItem2;
			if (selectedItem instanceof DataSourceNode) {
				connection = ((DataSourceNode) selectedItem).getConnection();
			}
		}
		if (connection == null){
			// There is no data source in the selection...
			return options;
		}
		options.showAddIndex = (selectedItems.length == 1);
		options.showPaste = ((options.multipleSelected == false) && clipboard.hasIndexes());
		options.showRefreshSelected = (selectedItems.length == 1);
		return options;
	}

	/**
	 * State for collection selections. allSameCollection only compares IndexNodes, and an
	 * IndexNode here returns defaults, so for the remaining selections sameCollections equals
	 * sameConnection. Copy therefore needs one connection and collections only. Most open, edit
	 * and statistics entries need exactly one collection.
	 */
	public DisplayOptions getCollectionMenuState(){
		DisplayOptions options = new DisplayOptions();
		List<CollectionNode> collections = new ArrayList<CollectionNode>();
		boolean sameConnection, sameCollections, onlyCollections;
		Object[] selectedItems = getSelectedData();
		if ((selectedItems == null) || (selectedItems.length == 0)){
			return options;
		}
		Connection3 connection = null;
		Object selectedItem;
		// Does the selection contain a DataSourceNode?
		for (Object selectedItem2 : selectedItems) {
			selectedItem = selectedItem2;
			if (selectedItem instanceof DataSourceNode) {
				connection = ((DataSourceNode) selectedItem).getConnection();
			}
		}
		// Are the selection(s) all in the same connection?
		sameConnection = allSameConnection(selectedItems);
		if (sameConnection == true) {
			sameCollections = allSameCollection(selectedItems);
		} else {
			sameCollections = false;
		}
		// Examine the selected items
		onlyCollections = true;
		for (Object selectedItem2 : selectedItems) {
			selectedItem = selectedItem2;
			// ViewNode is tested before CollectionNode, so a ViewNode is never counted as a
			// collection here.
			if (selectedItem instanceof ViewNode) {
				onlyCollections = false;
			} else if (selectedItem instanceof CollectionNode) {
				collections.add((CollectionNode) selectedItem);
			} else {
				if (selectedItem instanceof IndexNode) {
					return options;
				}
				onlyCollections = false;
			}
		}
		if (collections.isEmpty() == true){
			// There are no collections in the selection...
			return options;
		}
		if (connection == null){
			// There is no data source in the selection...
			return options;
		}
		options.showIntelliShell = ((sameConnection == true) && (onlyCollections == true) && (collections.size() == 1));
		options.showOpen = ((sameConnection == true) && (onlyCollections == true) && (collections.size() == 1));
		options.showSql = options.showOpen;
		options.showAggregationBuilder = options.showOpen;
		options.showMapReduce = options.showOpen;
		options.showValueSearch = options.showOpen;
		options.showRename = ((sameConnection == true) && (onlyCollections == true) && (collections.size() == 1));
		options.showDuplicate = ((sameConnection == true) && (onlyCollections == true) && (collections.size() == 1));
		// The GridFS view entry appears only for an openable single collection whose
		// hasCounterpart() is true.
		options.showGridFsView = ((options.showOpen == true) && (collections.get(0)).hasCounterpart());
		options.showCopy = ((sameCollections == true) && (onlyCollections == true));
		options.showCopyName = (onlyCollections == true);
		options.showExport = allSelectedSameConnection();
		options.showImport = ((sameConnection == true) && (onlyCollections == true) && (collections.size() == 1));
		options.showDrop = options.showClear = ((sameConnection == true) && (onlyCollections == true));
		options.showAddIndex = ((sameConnection == true) && (onlyCollections == true) && (collections.size() == 1));
		// The validator entry also needs canDropCollection() on the single selected collection.
		options.showValidator = ((sameConnection == true) && (onlyCollections == true) && (collections.size() == 1) && ((collections.get(0)).canDropCollection()));
		options.showAddView = ((sameConnection == true) && (onlyCollections == true) && (collections.size() == 1) && (connection.supports(ServerVersion.of(3, 3))));
		options.showCollectionStatistics = ((sameConnection == true) && (onlyCollections == true) && (collections.size() == 1));
		options.showCurrentOperations = ((sameConnection == true) && (onlyCollections == true) && (collections.size() == 1));
		options.showServerInfo = ((sameConnection == true) && (onlyCollections == true) && (collections.size() == 1));
		options.showCompare = ((sameConnection == true) && (onlyCollections == true));
		options.showAnalyzeSchema = (sameConnection == true) && (onlyCollections == true) && (collections.size() == 1);
		options.showReschema = (sameConnection == true) && (onlyCollections == true) && (collections.size() == 1);
		options.showRefreshSelected = ((sameConnection == true) && (onlyCollections == true) && (collections.size() == 1));
		options.showCollectionStatistics = ((sameConnection == true) && (onlyCollections == true) && (collections.size() == 1));
		options.showServerInfo = ((sameConnection == true) && (onlyCollections == true) && (collections.size() == 1));
		options.multipleSelected = (collections.size() > 1);
		options.showMask = ((onlyCollections == true) && (sameConnection == true));
		options.showItemActions = ((onlyCollections == true) && (collections.size() == 1));
		options.mongoToSqlEnabled = options.showMask;
		// The clipboard must hold collections or indexes and nothing of the other kinds. Example:
		// copied collections plus nothing else allows Paste; copied buckets hide it.
		boolean canPaste = ((clipboard.hasNodes() == false)
				&& (clipboard.hasBuckets() == false)
				&& (clipboard.hasSystemCollections() == false)
				&& (clipboard.hasViews() == false)
				&& ((clipboard.hasCollections() == true) || (clipboard.hasIndexes() == true)));
		options.showPaste = ((options.multipleSelected == false) && (onlyCollections == true) && (canPaste == true));
		return options.withMenuFlags();
	}

	/**
	 * Builds the collection menu. The Enter accelerator goes to whichever open entry matches the
	 * default open mode, mirroring openByMode. The collection-tab entry is made the menu's default
	 * item whatever the mode.
	 */
	private void addCollectionMenuItems(Menu parentMenu){
		// Set the state of the menu items
		DisplayOptions options = getCollectionMenuState();
		// The separator is added only when the GridFS item was created, which requires the GridFS
		// tab feature to be visible.
		if ((options.showGridFsView == true) && (addOpenGridFsViewItem(parentMenu) != null)){
			MenuUtils.appendSeparator(parentMenu);
		}
		// Open the collection
		if (options.showOpen == true){
			AcceleratorMenuItem openItem = addOpenCollectionTabItem(parentMenu);
			if (openItem != null){
				if (AppSettings.getInstance().getDefaultOpenMode() == DefaultView.COLLECTION_VIEW){
					openItem.setAccelerator((int) SWT.CR);
				}
				parentMenu.setDefaultItem(openItem);
			}
			addOpenCollectionWithPageSizeItem(parentMenu);
		}
		// Open IntelliShell
		if (options.showIntelliShell == true){
			MenuItem item = addIntelliShellItem(parentMenu, "Open Inte&lliShell");
			if (item != null){
				if (AppSettings.getInstance().getDefaultOpenMode() == DefaultView.INTELLISHELL){
					item.setAccelerator((int) SWT.CR);
				}
			}
		}
		// Open SQL
		if (options.showSql == true){
			MenuItem item = addOpenSqlItem(parentMenu);
			if (item != null){
				if (AppSettings.getInstance().getDefaultOpenMode() == DefaultView.SQL){
					item.setAccelerator((int) SWT.CR);
				}
			}
		}
		// Open the aggregation builder
		if (options.showAggregationBuilder == true){
			AcceleratorMenuItem openItem = addOpenAggregationEditorItem(parentMenu);
			if (openItem != null){
				if (AppSettings.getInstance().getDefaultOpenMode() == DefaultView.AGGREGATION_BUILDER){
					openItem.setAccelerator((int) SWT.CR);
				}
			}
		}

		if (options.showMapReduce == true){
			addOpenMapReduceItem(parentMenu);
		}

		if (options.showValueSearch == true){
			addValueSearchItem(parentMenu);
			MenuUtils.appendSeparator(parentMenu);
		}
		// Tracks whether the export, import, copy or paste group added anything, so at most one
		// separator closes the group.
		boolean groupSeparatorNeeded = false;
		// Export the selected collection(s)
		if (options.showExport == true){
			groupSeparatorNeeded = true;
			addPlainItem(parentMenu, "&Export " + TextUtils2.pluralize("Collection", (options.multipleSelected == false)) + "...");
		}
		// Import data
		if (options.showImport == true){
			groupSeparatorNeeded = true;
			addActionItem(parentMenu, "&Import Data...", true);
		}
		if (options.showCopy == true){
			groupSeparatorNeeded = true;
			addCopyCollectionItem(parentMenu, options.multipleSelected);
		}
		if (options.showCopyName == true){
			groupSeparatorNeeded = true;
			addCopyNameItem(parentMenu, options);
		}
		if (options.showPaste == true){
			groupSeparatorNeeded = true;
			addPasteCollectionsItem(parentMenu);
		}
		if (groupSeparatorNeeded == true){
			MenuUtils.appendSeparator(parentMenu);
		}

		addSqlMigrationMenu(parentMenu, options, false, true);

		if (options.showItemActions == true){
			addItemActionsMenu(parentMenu, options, false, true);
		}
		// Rename collection
		if (options.showRename == true){
			addRenameCollectionItem(parentMenu);
		}
		// Duplicate collection
		if (options.showDuplicate == true){
			// Duplicate is built inline rather than through a helper, and
			// DuplicateCollectionListener handles the selection.
			AcceleratorMenuItem duplicateItem = new AcceleratorMenuItem(parentMenu, SWT.PUSH);
			duplicateItem.setText("D&uplicate Collection");
			duplicateItem.initialize();
			duplicateItem.addSelectionListener(new DuplicateCollectionListener(this));
		}
		// Clear the collection
		if (options.showClear == true){
			addClearCollectionItem(parentMenu, options);
		}
		// Drop the collection
		if (options.showDrop == true){
			addDropCollectionItem(parentMenu, options);
			MenuUtils.appendSeparator(parentMenu);
		}
		// Add an index to the collection
		if (options.showAddIndex == true){
			addCustomItem(parentMenu, "Add Inde&x...");
		}
		if (options.showValidator == true){
			AcceleratorMenuItem addValidatorItem = new AcceleratorMenuItem(parentMenu, SWT.PUSH);
			addValidatorItem.setText("Add / Edit &Validator...");
			addValidatorItem.initialize();
			addValidatorItem.addSelectionListener(new ValidatorListener(this));
		}
		// Create a new view
		if (options.showAddView == true){
			addAggregationItem(parentMenu, "Add Vie&w Here...", true);
		}
		// This separator is added whatever the flags are, before the masking and schema tools.
		MenuUtils.appendSeparator(parentMenu);
		if (options.showMask == true){
			addMaskItem(parentMenu, options, "Collection");
		}
		if (options.showAnalyzeSchema == true){
			addAnalyzeSchemaItem(parentMenu);
		}
		if (options.showReschema == true){
			addReschemaItem(parentMenu);
		}
		// Compare
		if (options.showCompare == true){
			addCompareItem(parentMenu);
			MenuUtils.appendSeparator(parentMenu);
		}
		// Current operations
		if (options.showCurrentOperations == true){
			addCurrentOperationsItem(parentMenu, true);
		}
		// Collection statistics
		if (options.showCollectionStatistics == true){
			addCollectionStatisticsItem(parentMenu);
		}
		// Server Information
		if (options.showServerInfo == true){
			addServerInfoMenu(parentMenu);
			MenuUtils.appendSeparator(parentMenu);
		}
		// Refresh
		if (options.showRefreshSelected == true){
			addRefreshSelectedItem(parentMenu);
		}
	}

	/**
	 * State for view selections. Any node that is not a ViewSource clears onlyViewNodes; there is
	 * no early return for indexes here. Copy needs views only and, through allSameCollection, at
	 * most one database among any selected indexes. Most single-view entries need one connection
	 * and exactly one view.
	 */
	public DisplayOptions getViewMenuState(){
		DisplayOptions options = new DisplayOptions();
		List<ViewSource> views = new ArrayList<ViewSource>();
		boolean sameConnection, sameCollections, onlyViewNodes;
		Object[] selectedItems = getSelectedData();
		if ((selectedItems == null) || (selectedItems.length == 0)){
			return options;
		}
		Object selectedItem;
		// Are the selection(s) all in the same connection?
		sameConnection = allSameConnection(selectedItems);
		if (sameConnection == true) {
			sameCollections = allSameCollection(selectedItems);
		} else {
			sameCollections = false;
		}
		// Examine the selected items
		onlyViewNodes = true;
		for (Object selectedItem2 : selectedItems) {
			selectedItem = selectedItem2;
			if (selectedItem instanceof ViewSource) {
				views.add((ViewSource) selectedItem);
			} else {
				onlyViewNodes = false;
			}
		}
		if (views.isEmpty()){
			// There are no views in the selection...
			return options;
		}
		boolean singleView = (sameConnection == true) && (onlyViewNodes == true) && (views.size() == 1);
		options.showIntelliShell = singleView;
		options.showOpen = singleView;
		// Edit View is offered only when the view's owner has a sourceName.
		options.showViewSource = (singleView == true) && ((views.get(0)).owner.sourceName != null);
		options.showAggregationBuilder = options.showOpen;
		options.showSql = options.showOpen;
		options.showRename = singleView;
		options.showCopyName = (onlyViewNodes == true);
		options.showCopy = ((sameCollections == true) && (onlyViewNodes == true));
		options.showExport = allSelectedSameConnection();
		options.showAddView = singleView;
		options.showDrop = options.showClear = ((sameConnection == true) && (onlyViewNodes == true));
		options.showCollectionStatistics = singleView;
		options.showCurrentOperations = singleView;
		options.showServerInfo = singleView;
		options.showAnalyzeSchema = singleView;
		options.showReschema = singleView;
		options.multipleSelected = (views.size() > 1);
		options.showMask = (onlyViewNodes == true) && (sameConnection == true);
		options.showItemActions = singleView;
		options.mongoToSqlEnabled = options.showMask;
		return options.withMenuFlags();
	}

	/**
	 * Builds the view menu. The default-mode accelerators follow the same rules as the collection
	 * menu, and a separator follows the aggregation entry only when that entry was created.
	 */
	private void addViewMenuItems(Menu parentMenu){
		// Set the state of the menu items
		DisplayOptions options = getViewMenuState();
		// Open View group
		if (options.showOpen == true){
			AcceleratorMenuItem openItem = addOpenViewTabItem(parentMenu);
			if (openItem != null){
				if (AppSettings.getInstance().getDefaultOpenMode() == DefaultView.COLLECTION_VIEW){
					openItem.setAccelerator((int) SWT.CR);
				}
				parentMenu.setDefaultItem(openItem);
			}
			addOpenViewWithPageSizeItem(parentMenu);
		}
		// Open IntelliShell
		if (options.showIntelliShell == true){
			MenuItem item = addIntelliShellItem(parentMenu, "Open Inte&lliShell");
			if (item != null){
				if (AppSettings.getInstance().getDefaultOpenMode() == DefaultView.INTELLISHELL){
					item.setAccelerator((int) SWT.CR);
				}
			}
		}
		// Open SQL
		if (options.showSql == true){
			MenuItem item = addOpenSqlItem(parentMenu);
			if (item != null){
				if (AppSettings.getInstance().getDefaultOpenMode() == DefaultView.SQL){
					item.setAccelerator((int) SWT.CR);
				}
			}
		}
		// Open the aggregation builder
		if (options.showAggregationBuilder == true){
			AcceleratorMenuItem openItem = addOpenAggregationEditorItem(parentMenu);
			if (openItem != null){
				if (AppSettings.getInstance().getDefaultOpenMode() == DefaultView.AGGREGATION_BUILDER){
					openItem.setAccelerator((int) SWT.CR);
				}
				MenuUtils.appendSeparator(parentMenu);
			}
		}
		// Export the selected view(s)
		if (options.showExport == true){
			addPlainItem(parentMenu, "&Export " + TextUtils2.pluralize("View", (options.multipleSelected == false)) + "...");
		}
		if (options.showCopy == true){
			addCopyViewItem(parentMenu, options);
		}
		if (options.showCopyName == true){
			addCopyNameItem(parentMenu, options);
			MenuUtils.appendSeparator(parentMenu);
		}
		addSqlMigrationMenu(parentMenu, options, false, true);

		if (options.showItemActions == true){
			addItemActionsMenu(parentMenu, options, false, true);
		}
		// Modify View group
		if (options.showViewSource == true){
			addEditViewItem(parentMenu);
		}
		// Rename View
		if (options.showRename == true){
			addRenameViewItem(parentMenu);
		}
		// Drop view
		if (options.showDrop == true){
			addDropViewItem(parentMenu, options);
			MenuUtils.appendSeparator(parentMenu);
		}
		// Add a view
		if (options.showAddView == true){
			addAggregationItem(parentMenu, "Add Vie&w Here...", true);
			MenuUtils.appendSeparator(parentMenu);
		}
		if (options.showMask == true){
			addMaskItem(parentMenu, options, "View");
		}
		if (options.showAnalyzeSchema == true){
			addAnalyzeSchemaItem(parentMenu);
		}
		if (options.showReschema == true){
			addReschemaItem(parentMenu);
			MenuUtils.appendSeparator(parentMenu);
		}
		// Current operations
		if (options.showCurrentOperations == true){
			addCurrentOperationsItem(parentMenu, true);
		}
		// Server Information
		if (options.showServerInfo == true){
			addServerInfoMenu(parentMenu);
			MenuUtils.appendSeparator(parentMenu);
		}
	}

	/**
	 * Menu state for GridFS buckets. A selection with no GridFsBucketNode yields the default options.
	 */
	public DisplayOptions getBucketMenuState(){
		// State for GridFS bucket selections. Any node that is not a bucket clears onlyBuckets.
		// Copy and Drop need buckets only, and the single-bucket entries also need one connection
		// and exactly one bucket.
		DisplayOptions options = new DisplayOptions();
		List<GridFsBucketNode> buckets = new ArrayList<GridFsBucketNode>();
		boolean sameConnection, sameCollections, onlyBuckets;
		Object[] selectedItems = getSelectedData();
		if ((selectedItems == null) || (selectedItems.length == 0)){
			return options;
		}
		Object selectedItem;
		// Are the selection(s) all in the same connection?
		sameConnection = allSameConnection(selectedItems);
		if (sameConnection == true) {
			sameCollections = allSameCollection(selectedItems);
		} else {
			sameCollections = false;
		}
		// Examine the selected items
		onlyBuckets = true;
		for (Object selectedItem2 : selectedItems) {
			selectedItem = selectedItem2;
			if (selectedItem instanceof GridFsBucketNode) {
				buckets.add((GridFsBucketNode) selectedItem);
			} else {
				onlyBuckets = false;
			}
		}
		if (buckets.isEmpty()){
			// There are no buckets in the selection...
			return options;
		}
		boolean singleBucket = (sameConnection == true) && (onlyBuckets == true) && (buckets.size() == 1);
		options.showIntelliShell = singleBucket;
		options.showSql = singleBucket;
		options.showGridFsView = singleBucket;
		options.showCopy = ((sameCollections == true) && (onlyBuckets == true));
		options.showCopyName = (onlyBuckets == true);
		options.showPaste = ((singleBucket == true) && (clipboard.hasViews()));
		options.showExport = allSelectedSameConnection();
		options.showDrop = options.showClear = ((sameConnection == true) && (onlyBuckets == true));
		options.showServerInfo = singleBucket;
		options.multipleSelected = (buckets.size() > 1);
		options.showItemActions = singleBucket;
		return options.withMenuFlags();
	}

	/**
	 * Builds the bucket menu. Opening the GridFS view is the default item and gets Enter, whatever
	 * the default open mode.
	 */
	private void addBucketMenuItems(Menu parentMenu){
		// Set the state of the menu items
		AcceleratorMenuItem tempItem;
		DisplayOptions options = getBucketMenuState();
		if (options.showGridFsView == true){
			tempItem = addOpenGridFsViewItem(parentMenu);
			if (tempItem != null){
				tempItem.setAccelerator((int) SWT.CR);
				parentMenu.setDefaultItem(tempItem);
			}
		}
		// Export the selected bucket(s)
		if (options.showExport == true){
			addPlainItem(parentMenu, "&Export " + TextUtils2.pluralize("Bucket", (options.multipleSelected == false)) + "...");
		}
		if (options.showCopy == true){
			addCopyBucketItem(parentMenu, options);
		}
		if (options.showCopyName == true){
			addCopyNameItem(parentMenu, options);
			MenuUtils.appendSeparator(parentMenu);
		}
		if (options.showItemActions == true){
			addItemActionsMenu(parentMenu, options, false, true);
		}
		// Drop bucket
		if (options.showDrop == true){
			addDropBucketItem(parentMenu, options);
			MenuUtils.appendSeparator(parentMenu);
		}
		// Open IntelliShell
		if (options.showIntelliShell == true){
			addIntelliShellItem(parentMenu, "Open Inte&lliShell");
			MenuUtils.appendSeparator(parentMenu);
		}
		// Server Information
		if (options.showServerInfo == true){
			addServerInfoMenu(parentMenu);
			MenuUtils.appendSeparator(parentMenu);
		}
	}

	/**
	 * State for ViewNode selections. An IndexNode returns defaults. Copy also needs every selected
	 * ViewNode to be copyable, checked in the loop below. Most single-node entries need one
	 * connection and exactly one ViewNode.
	 */
	public DisplayOptions getFunctionMenuState(){
		DisplayOptions options = new DisplayOptions();
		Object[] selectedItems = getSelectedData();
		if ((selectedItems == null) || (selectedItems.length == 0)){
			return options;
		}
		List<ViewNode> collections = new ArrayList<ViewNode>();
		boolean sameConnection, sameCollections, onlyViewNodes, onlyElementaryViewNodes;
		Connection3 connection = null;
		// Does the selection contain a DataSourceNode?
		for (Object selectedItem : selectedItems) {
			if (selectedItem instanceof DataSourceNode) {
				connection = ((DataSourceNode) selectedItem).getConnection();
			}
		}
		// Are the selection(s) all in the same connection?
		sameConnection = allSameConnection(selectedItems);
		if (sameConnection == true) {
			sameCollections = allSameCollection(selectedItems);
		} else {
			sameCollections = false;
		}
		// Examine the selected items
		onlyViewNodes = true;
		for (Object selectedItem2 : selectedItems) {
			Object selectedItem = selectedItem2;
			if (selectedItem instanceof ViewNode) {
				collections.add((ViewNode) selectedItem);
			} else {
				if (selectedItem instanceof IndexNode) {
					return options;
				}
				onlyViewNodes = false;
			}
		}
		if (collections.isEmpty()){
			// There are no matching nodes in the selection...
			return options;
		}
		if (connection == null){
			// There is no data source in the selection...
			return options;
		}
		// Stops at the first ViewNode that is not copyable; that is enough to hide Copy.
		onlyElementaryViewNodes = true;
		for (ViewNode collection : collections) {
			if (collection.isCopyable() == false) {
				onlyElementaryViewNodes = false;
				break;
			}
		}
		boolean singleNode = (sameConnection == true) && (onlyViewNodes == true) && (collections.size() == 1);
		options.showIntelliShell = singleNode;
		options.showAddIndex = singleNode;
		options.showOpen = singleNode;
		options.showSql = singleNode;
		options.showAggregationBuilder = options.showOpen;
		options.showMapReduce = options.showOpen;
		options.showValueSearch = options.showOpen;
		options.showCopy = ((sameCollections == true) && (onlyViewNodes == true) && (onlyElementaryViewNodes == true));
		options.showCopyName = (onlyViewNodes == true);
		options.showExport = allSelectedSameConnection();
		options.showImport = singleNode;
		options.showAddView = (singleNode == true) && (connection.supports(ServerVersion.of(3, 3)));
		options.showCollectionStatistics = singleNode;
		options.showCurrentOperations = singleNode;
		options.showCompare = ((sameConnection == true) && (onlyViewNodes == true));
		options.showAnalyzeSchema = singleNode;
		options.showRefreshSelected = singleNode;
		options.showCollectionStatistics = singleNode;
		options.showServerInfo = singleNode;
		options.multipleSelected = (collections.size() > 1);
		return options.withMenuFlags();
	}

	/**
	 * Shown when nothing is selected, so the menu still offers a way to open a connection.
	 */
	private void addConnectMenuItems(Menu parentMenu){
		addConnectItem(parentMenu, "Connect...");
		MenuUtils.appendSeparator(parentMenu);
	}

	/**
	 * The item shows the File > Connect shortcut hint, and ConnectListener handles the click.
	 */
	private AcceleratorMenuItem addConnectItem(Menu parentMenu, String text){
		AcceleratorMenuItem connectItem = new AcceleratorMenuItem(parentMenu, SWT.NONE);
		connectItem.setText(text);
		connectItem.initialize();
		ShortcutHints.applyShortcut(connectItem, Action2.MAIN_MENU_FILE_CONNECT);
		connectItem.addSelectionListener(new ConnectListener(this));
		return connectItem;
	}

	/**
	 * Builds the ViewNode menu with the same default-mode accelerator rules as the collection
	 * menu. The stored-functions item is added first when its flag is set and becomes the default.
	 */
	private void addFunctionMenuItems(Menu parentMenu){
		// Set the state of the menu items
		AcceleratorMenuItem tempItem;
		DisplayOptions options = getFunctionMenuState();
		// Add/edit stored functions
		if (options.showStoredFunctions == true){
			tempItem = addLabelledItem(parentMenu, "Add / Edit Stored &Functions");
			tempItem.setAccelerator((int) SWT.CR);
			parentMenu.setDefaultItem(tempItem);
			MenuUtils.appendSeparator(parentMenu);
		}
		// Open the collection
		if (options.showOpen == true){
			AcceleratorMenuItem openItem = addOpenCollectionTabItem(parentMenu);
			if (openItem != null){
				if (AppSettings.getInstance().getDefaultOpenMode() == DefaultView.COLLECTION_VIEW){
					openItem.setAccelerator((int) SWT.CR);
				}
				parentMenu.setDefaultItem(openItem);
			}
			addOpenCollectionWithPageSizeItem(parentMenu);
		}
		// Open IntelliShell
		if (options.showIntelliShell == true){
			MenuItem item = addIntelliShellItem(parentMenu, "Open Inte&lliShell");
			if (item != null){
				if (AppSettings.getInstance().getDefaultOpenMode() == DefaultView.INTELLISHELL){
					item.setAccelerator((int) SWT.CR);
				}
			}
		}
		// Open SQL
		if (options.showSql == true){
			MenuItem item = addOpenSqlItem(parentMenu);
			if (item != null){
				if (AppSettings.getInstance().getDefaultOpenMode() == DefaultView.SQL){
					item.setAccelerator((int) SWT.CR);
				}
			}
		}
		// Open the aggregation builder
		if (options.showAggregationBuilder == true){
			AcceleratorMenuItem openItem = addOpenAggregationEditorItem(parentMenu);
			if (openItem != null){
				if (AppSettings.getInstance().getDefaultOpenMode() == DefaultView.AGGREGATION_BUILDER){
					openItem.setAccelerator((int) SWT.CR);
				}
			}
		}
		if (options.showMapReduce == true){
			addOpenMapReduceItem(parentMenu);
		}
		if (options.showValueSearch == true){
			addValueSearchItem(parentMenu);
			MenuUtils.appendSeparator(parentMenu);
		}
		// Export the selected collection(s)
		if (options.showExport == true){
			addPlainItem(parentMenu, "&Export " + TextUtils2.pluralize("Collection", (options.multipleSelected == false)) + "...");
		}
		// Import data
		if (options.showImport == true){
			addActionItem(parentMenu, "&Import Data...", true);
		}
		if (options.showCopy == true){
			addCopyCollectionNodeItem(parentMenu, options);
		}
		if (options.showCopyName == true){
			addCopyNameItem(parentMenu, options);
			MenuUtils.appendSeparator(parentMenu);
		}
		// Add an index
		if (options.showAddIndex == true){
			addCustomItem(parentMenu, "Add Inde&x...");
		}
		// Create a new view
		if (options.showAddView == true){
			addAggregationItem(parentMenu, "Add Vie&w Here...", true);
		}
		MenuUtils.appendSeparator(parentMenu);
		if (options.showAnalyzeSchema == true) {
			addAnalyzeSchemaItem(parentMenu);
		}
		// Compare
		if (options.showCompare == true){
			addCompareItem(parentMenu);
			MenuUtils.appendSeparator(parentMenu);
		}
		// Current operations
		if (options.showCurrentOperations == true) {
			addCurrentOperationsItem(parentMenu, true);
		}
		// Collection statistics
		if (options.showCollectionStatistics == true){
			addCollectionStatisticsItem(parentMenu);
		}
		// Server Information
		if (options.showServerInfo == true){
			addServerInfoMenu(parentMenu);
			MenuUtils.appendSeparator(parentMenu);
		}
		// Refresh
		if (options.showRefreshSelected == true){
			addRefreshSelectedItem(parentMenu);
		}
	}

	/**
	 * State for connection selections; every selected node must be a ConnectionNode or defaults
	 * are returned. Database paste needs one connection, databases copied with copyDatabases
	 * (loaded), and none of them from the same server key. Collection paste needs copied
	 * collections from another connection config. Example: collections copied from connection A;
	 * with A selected they cannot be pasted, with B selected they can.
	 */
	public DisplayOptions getConnectionsMenuState(){
		DisplayOptions options = new DisplayOptions();
		Object[] connectionNodes = getSelectedData();
		if ((connectionNodes == null) || (connectionNodes.length == 0)){
			return options;
		}
		int connectionCount = 0;
		for (Object connectionNode : connectionNodes) {
			if (!(connectionNode instanceof ConnectionNode))
				return options;
			connectionCount++;
		}
		boolean singleSelection = (connectionCount == 1);
		// Configurations of the connections held in the clipboard
		Set<ConnectionConfig> connections = (Set<ConnectionConfig>) clipboard.collections.stream()
				.map(n -> ((DataSourceNode) n).getConnection().getConfig())
				.collect(Collectors.toSet());
		// The first element is a ConnectionNode at this point, because the loop above returned for
		// any other type.
		ConnectionConfig selectedConnection = ((ConnectionNode) connectionNodes[0]).getConnection().getConfig();
		boolean addingNewConnection = connectionCount == 1 && !connections.contains(selectedConnection);
		boolean canPaste = singleSelection
				&& noneAlreadyCopied(connectionNodes)
				&& !clipboard.nodes.isEmpty() && clipboard.loaded;
		boolean canPasteConnection = clipboard.hasCollections() && addingNewConnection;
		options.showPasteDatabases = canPaste;
		options.showServerInfo = singleSelection;
		options.showCurrentOperations = singleSelection;
		options.showAdd = singleSelection;
		options.showIntelliShell = singleSelection;
		options.showValueSearch = singleSelection;
		options.showItemActions = options.showRefresh = options.sqlToMongoEnabled = singleSelection;
		options.showImport = singleSelection;
		options.showExport = singleSelection;
		options.showCopyName = true;
		options.multipleSelected = !singleSelection;
		options.showExportUri = singleSelection;
		options.showPaste = canPaste || canPasteConnection;
		return options.withMenuFlags();
	}

    /**
     * Label shared by the refresh items built from this constant.
     */
    private static final String REFRESH = "Refres&h Selected Item";
    private static final String OPEN_INTELLI_SHELL = "Open Inte&lliShell";


    /**
     * Builds the menu for connection nodes from getConnectionsMenuState. Separators close each
     * group only when that group added something.
     */
    private void fillDatabaseMenu(Menu parentMenu) {

        DisplayOptions state = getConnectionsMenuState();

        if (state.showServerInfo) {
            //Server Info
            addServerInfoMenu(parentMenu);
        }
        if (state.showCurrentOperations) {
            //Current Operations
            addCurrentOperationsItem(parentMenu, true);
            MenuUtils.appendSeparator(parentMenu);
        }
        if (state.showIntelliShell) {
            //Open IntelliShell
            addIntelliShellItem(parentMenu, OPEN_INTELLI_SHELL);
        }

        if (state.showValueSearch) {
            addValueSearchItem(parentMenu);
            MenuUtils.appendSeparator(parentMenu);
        }

        if (state.showPasteDatabases) {
            //Paste Databases
            addPasteDatabasesItem(parentMenu);
            MenuUtils.appendSeparator(parentMenu);
        }

        //Add Database
        if (state.showAdd) {
            addAddDatabaseItem(parentMenu);
            MenuUtils.appendSeparator(parentMenu);
        }

        //Item Menu
        if (state.showItemActions) {
            addItemActionsMenu(parentMenu, state, false, false);

        }
        if (state.showExportUri) {
            addExportUriItem(parentMenu);
        }

        if (state.showItemActions || state.showExportUri) {
            MenuUtils.appendSeparator(parentMenu);
        }

        //Paste collections
        if (state.showPaste) {
            AcceleratorMenuItem pasteItem = new AcceleratorMenuItem(parentMenu, SWT.NONE);
            pasteItem.initialize();
            // pluralize gets true for fewer than two copied collections, so a single copied
            // collection reads "collection" and two or more read as the plural.
            pasteItem.setText("&Paste " + TextUtils2.pluralize("collection", clipboard.collections.size() < 2));
            ShortcutHints.applyShortcut(pasteItem, Action2.MAIN_MENU_DATABASE_PASTE_COLLECTIONS);
            pasteItem.addSelectionListener(new NmSelectionListener(this));
        }

        if (state.showImport) {
            //Import Collections
            addActionItem(parentMenu, "&Import...", true);
        }

        if (state.showExport) {
            //Export Collections
            addPlainItem(parentMenu, "&Export...");
        }

        if (state.showImport || state.showExport) {
            MenuUtils.appendSeparator(parentMenu);
        }

        addSqlMigrationMenu(parentMenu, state, false, true);

        //Refresh
        if (state.showRefresh) {
            addRefreshItem(parentMenu);
        }
    }

    /**
     * This builds the menu state for CollectionsFolder selections. Most flags need exactly one
     * such node and no other node type in the selection; mixing types sets selectionOK false.
     * Export depends only on isExportAllowed once any matching node is selected, so two folders
     * selected can still show Export. Copy also needs the folder's children loaded and at least
     * one child. An unexpanded folder therefore never offers Copy.
     */
    public DisplayOptions buildDatabaseState() {

        DisplayOptions state = new DisplayOptions();

        Object[] nodeList = getSelectedData();
        if (nodeList == null || nodeList.length == 0) {
            return state;
        }

        List<CollectionsFolder> itemList = new ArrayList<>();
        boolean selectionOK = true;
        for (Object node : nodeList) {
            if (node instanceof CollectionsFolder) {
                itemList.add((CollectionsFolder) node);
            } else {
                selectionOK = false;
            }
        }

        if (itemList.isEmpty()) {
            return state;
        }

        //Add Collection - single valid node selected
        state.showAdd = (itemList.size() == 1) && selectionOK;

        //Open IntelliShell - single valid node selected
        state.showIntelliShell = (itemList.size() == 1) && selectionOK;

        //Properties - single valid node selected
        state.showProperties = (itemList.size() == 1) && selectionOK;

        //Copy
        state.showCopy = (itemList.size() == 1) && selectionOK &&
                itemList.get(0).isLoaded() &&
                itemList.get(0).getChildCount() > 0;

        //Paste Collections - single valid node selected and within buffer
        state.showPaste = (itemList.size() == 1) && selectionOK && clipboard.hasCollections();

        //Refresh
        state.showRefreshSelected = (itemList.size() == 1) && selectionOK;

        //Export Collections
        state.showExport = allSelectedSameConnection();

        //Import Collections
        state.showImport = (itemList.size() == 1) && selectionOK;

        //Server Info
        state.showServerInfo = (itemList.size() == 1) && selectionOK;

        // The migration directions follow the import and export flags, so SQL → MongoDB needs a
        // single folder, while MongoDB → SQL follows allSelectedSameConnection.
        state.sqlToMongoEnabled = state.showImport;
        state.mongoToSqlEnabled = state.showExport;
        return state;
    }

    /**
     * Builds the collections-folder menu from buildDatabaseState. The shell, server-info and
     * refresh items each get a separator before them.
     */
    private void fillCollectionMenu(Menu parentMenu) {

        DisplayOptions state = buildDatabaseState();

        //Add Collection
        if (state.showAdd) {
            addTextItem(parentMenu, "&Add Collection...", true);
        }

        //Copy
        if (state.showCopy) {
            addCopyCollectionsItem(parentMenu);
        }

        //Paste Collections
        if (state.showPaste) {
            addPasteCollectionsItem(parentMenu);
        }

        //Export
        if (state.showExport) {
            addPlainItem(parentMenu, "&Export Collections...");
        }

        //Import Collections
        if (state.showImport) {
            addActionItem(parentMenu, "&Import Collections...", true);
        }

        addSqlMigrationMenu(parentMenu, state, true, false);

        //IntelliShell
        if (state.showIntelliShell) {
            //---separator---
            MenuUtils.appendSeparator(parentMenu);
            addIntelliShellItem(parentMenu, OPEN_INTELLI_SHELL);
        }

        //Server Info
        if (state.showServerInfo) {
            //---separator---
            MenuUtils.appendSeparator(parentMenu);
            addServerInfoMenu(parentMenu);
        }

        //Refresh Selected Item
        if (state.showRefreshSelected) {
            //---separator---
            MenuUtils.appendSeparator(parentMenu);
            addRefreshItem2(parentMenu);
        }
    }

    /**
     * This builds state for ViewsFolder selections, with the same single-node and same-type
     * rules as the collections folder. Paste depends on clipboard.hasViews, and Copy needs loaded,
     * non-empty children.
     */
    public DisplayOptions buildCollectionState() {

        DisplayOptions state = new DisplayOptions();

        Object[] nodeList = getSelectedData();
        if (nodeList == null || nodeList.length == 0) {
            return state;
        }

        List<ViewsFolder> itemList = new ArrayList<>();
        boolean selectionOK = true;
        for (Object node : nodeList) {
            if (node instanceof ViewsFolder) {
                itemList.add((ViewsFolder) node);
            } else {
                selectionOK = false;
            }
        }

        if (itemList.isEmpty()) {
            return state;
        }

        //Add View - single valid node selected
        state.showAddView = (itemList.size() == 1) && selectionOK;

        //IntelliShell - single valid node selected
        state.showIntelliShell = (itemList.size() == 1) && selectionOK;

        //Properties - single valid node selected
        state.showProperties = (itemList.size() == 1) && selectionOK;

        //Copy
        state.showCopy = (itemList.size() == 1) && selectionOK &&
                itemList.get(0).isLoaded() &&
                itemList.get(0).getChildCount() > 0;

        //Paste Views - single valid node selected and within buffer
        state.showPaste = (itemList.size() == 1) && selectionOK && clipboard.hasViews();

        //Refresh
        state.showRefreshSelected = (itemList.size() == 1) && selectionOK;

        //Export Views
        state.showExport = allSelectedSameConnection();

        //Import Views
        state.showImport = (itemList.size() == 1) && selectionOK;

        //Server Info
        state.showServerInfo = (itemList.size() == 1) && selectionOK;

        // No SQL migration flags are set here, so addSqlMigrationMenu is not used for views
        // folders.
        return state;
    }

    /**
     * The flags come from buildCollectionState, which checks ViewsFolder selections.
     */
    private void fillViewMenu(Menu parentMenu) {

        DisplayOptions state = buildCollectionState();

        //Add View
        if (state.showAddView) {
            addAggregationItem(parentMenu, "&Add View...", true);
        }

        //Copy
        if (state.showCopy) {
            addCopyViewsItem(parentMenu);
        }

        //Paste
        if (state.showPaste) {
            addPasteCollectionsItem(parentMenu);
        }

        //Export
        if (state.showExport) {
            addPlainItem(parentMenu, "&Export Views...");
        }

        //Import Views
        if (state.showImport) {
            addActionItem(parentMenu, "&Import Views...", true);
        }

        //IntelliShell
        if (state.showIntelliShell) {
            //---separator---
            MenuUtils.appendSeparator(parentMenu);
            addIntelliShellItem(parentMenu, OPEN_INTELLI_SHELL);
        }

        //Server Info
        if (state.showServerInfo) {
            //---separator---
            MenuUtils.appendSeparator(parentMenu);
            addServerInfoMenu(parentMenu);
        }

        //Refresh Selected Item
        if (state.showRefreshSelected) {
            //---separator---
            MenuUtils.appendSeparator(parentMenu);
            addRefreshItem2(parentMenu);
        }
    }


    /**
     * This builds state for BucketsFolder selections. It follows the same rules as the
     * collection folder, with Paste tied to clipboard.hasBuckets.
     */
    public DisplayOptions buildBucketState() {

        DisplayOptions state = new DisplayOptions();

        Object[] nodeList = getSelectedData();
        if (nodeList == null || nodeList.length == 0) {
            return state;
        }

        List<BucketsFolder> itemList = new ArrayList<>();
        boolean selectionOK = true;
        for (Object node : nodeList) {
            if (node instanceof BucketsFolder) {
                itemList.add((BucketsFolder) node);
            } else {
                selectionOK = false;
            }
        }

        if (itemList.isEmpty()) {
            return state;
        }

        //Add Bucket - single valid node selected
        state.showAdd = (itemList.size() == 1) && selectionOK;

        //Open IntelliShell - single valid node selected
        state.showIntelliShell = (itemList.size() == 1) && selectionOK;

        //Properties - single valid node selected
        state.showProperties = (itemList.size() == 1) && selectionOK;

        //Copy buckets
        state.showCopy = (itemList.size() == 1) && selectionOK &&
                itemList.get(0).isLoaded() &&
                itemList.get(0).getChildCount() > 0;

        //Paste Buckets - single valid node selected and within buffer
        state.showPaste = (itemList.size() == 1) && selectionOK && clipboard.hasBuckets();

        //Refresh
        state.showRefreshSelected = (itemList.size() == 1) && selectionOK;

        //Export Buckets
        state.showExport = allSelectedSameConnection();

        //Import
        state.showImport = (itemList.size() == 1) && selectionOK;

        //Server Info
        state.showServerInfo = (itemList.size() == 1) && selectionOK;

        return state;
    }

    /**
     * Builds the buckets-folder menu. Paste uses the shared paste item, whose label comes from the
     * clipboard's toString.
     */
    private void fillBucketMenu(Menu parentMenu) {

        DisplayOptions state = buildBucketState();

        //Add Bucket
        if (state.showAdd) {
            addAddBucketItem(parentMenu);
        }

        //Copy
        if (state.showCopy) {
            addCopyBucketItem(parentMenu);
        }

        //Paste
        if (state.showPaste) {
            addPasteCollectionsItem(parentMenu);
        }

        //Export
        if (state.showExport) {
            addPlainItem(parentMenu, "&Export Buckets...");
        }

        //IntelliShell
        if (state.showIntelliShell) {
            //---separator---
            MenuUtils.appendSeparator(parentMenu);
            addIntelliShellItem(parentMenu, OPEN_INTELLI_SHELL);
        }

        //Server Info
        if (state.showServerInfo) {
            //---separator---
            MenuUtils.appendSeparator(parentMenu);
            addServerInfoMenu(parentMenu);
        }

        //Refresh Selected Item
        if (state.showRefreshSelected) {
            //---separator---
            MenuUtils.appendSeparator(parentMenu);
            addRefreshItem2(parentMenu);
        }
    }

    /**
     * This builds state for SystemCollectionsFolder selections. No Add or Copy flag is set here. Paste
     * needs exactly one node and copied system collections in the clipboard.
     */
    public DisplayOptions buildSimpleState() {

        // Same single-node, same-type pattern as the other folder builders; Import and Server Info
        // share one assignment at the end.
        DisplayOptions state = new DisplayOptions();

        Object[] nodeList = getSelectedData();
        if (nodeList == null || nodeList.length == 0) {
            return state;
        }

        List<SystemCollectionsFolder> itemList = new ArrayList<>();
        boolean selectionOK = true;
        for (Object node : nodeList) {
            if (node instanceof SystemCollectionsFolder) {
                itemList.add((SystemCollectionsFolder) node);
            } else {
                selectionOK = false;
            }
        }

        if (itemList.isEmpty()) {
            return state;
        }

        //Paste Collections - single selection
        state.showPaste = (itemList.size() == 1) && selectionOK && clipboard.hasSystemCollections();

        //Refresh Item
        state.showRefreshSelected = (itemList.size() == 1) && selectionOK;

        //Open IntelliShell - single valid node selected
        state.showIntelliShell = (itemList.size() == 1) && selectionOK;

        //Properties - single valid node selected
        state.showProperties = (itemList.size() == 1) && selectionOK;

        //Export Collections
        state.showExport = allSelectedSameConnection();

        //Server Info
        state.showServerInfo = (itemList.size() == 1) && selectionOK;

        //Import Collections
        state.showImport = state.showServerInfo = (itemList.size() == 1) && selectionOK;

        return state;
    }

    /**
     * Builds the system-collections folder menu from buildSimpleState. Separators are added only
     * before the shell, server-info and refresh items.
     */
    private void fillSimpleMenu(Menu parentMenu) {

        DisplayOptions state = buildSimpleState();

        //Paste Collections - single selection
        if (state.showPaste) {
            addPasteCollectionsItem(parentMenu);
        }

        //Export Collections
        if (state.showExport) {
            addPlainItem(parentMenu, "&Export Collections...");
        }

        //Import Collections
        if (state.showImport) {
            addActionItem(parentMenu, "&Import Collections...", true);
        }

        //IntelliShell
        if (state.showIntelliShell) {
            MenuUtils.appendSeparator(parentMenu);
            addIntelliShellItem(parentMenu, OPEN_INTELLI_SHELL);
        }

        //Server Info
        if (state.showServerInfo) {
            MenuUtils.appendSeparator(parentMenu);
            addServerInfoMenu(parentMenu);
        }

        //Refresh Selected Item
        if (state.showRefreshSelected) {
            MenuUtils.appendSeparator(parentMenu);
            addRefreshItem2(parentMenu);
        }
    }

    /**
     * State for index selections. Single-index entries need one connection and exactly one index.
     * Edit also needs a non-read-only index. A read-only index anywhere hides Drop and Copy.
     * Example: two indexes, one read-only, shows item actions but neither Copy nor Drop.
     */
    public DisplayOptions buildDocumentState() {

        DisplayOptions state = new DisplayOptions();

        List<IndexNode> itemList = new ArrayList<>();
        Object[] nodeList = getSelectedData();
        if (nodeList == null || nodeList.length == 0) {
            return state;
        }

        boolean sameServer = allSameConnection(nodeList);

        //Get list of items, and check if they are all the same type
        boolean selectionOK = true;

        for (Object node : nodeList) {
            if (node instanceof IndexNode) {
                itemList.add(((IndexNode) node));
            } else {
                selectionOK = false;
            }
        }
        if (itemList.isEmpty()) {
            return state;
        }
        //Direct connection and IntelliShell - single item, same server
        state.showDirectConnection = state.showIntelliShell = sameServer && selectionOK && (itemList.size() == 1);

        state.showProperties = state.showDirectConnection;

        //Edit Index - single item, same server and can edit
        state.showEdit = sameServer && selectionOK && (itemList.size() == 1) && !itemList.get(0).isReadOnly();

        // indexVisible picks the Hide or Unhide label and is true only for one selected index that
        // is not hidden.
        state.indexVisible = (itemList.size() == 1) && !itemList.get(0).isHidden();

        state.showDrop = sameServer && selectionOK;

        state.showItemActions = selectionOK;

        //Copy Index
        state.showCopy = selectionOK;

        state.multipleSelected = (itemList.size() > 1);

        for (IndexNode node : itemList) {
            if (node.isReadOnly()) {
                state.showDrop = false;
                state.showCopy = false;
                break;
            }
        }

        return state.withMenuFlags();
    }

    /**
     * Builds the index menu. Hide and Unhide appear only together with Edit, so a read-only index
     * offers neither.
     */
    private void fillDocumentMenu(Menu parentMenu) {

        DisplayOptions state = buildDocumentState();

        //Item actions
        if (state.showItemActions) {
            addItemActionsMenu(parentMenu, state, false, false);
        }

        //Copy Indexes
        if (state.showCopy) {
            addCopyIndexItem(parentMenu, state);
            MenuUtils.appendSeparator(parentMenu);
        }

        //Drop Indexes
        if (state.showDrop) {
            addDropIndexItem(parentMenu, state);
        }

        if (state.showEdit) {
            addEditIndexItem(parentMenu);
            addHideIndexItem(parentMenu, state);
        }

        MenuUtils.appendSeparator(parentMenu);
    }

    /**
     * Index folder state reads the raw selection and does not build a matching-node list. If any
     * non-IndexGroupNode is selected, every flag stays false. Paste needs at most one node, and
     * since an empty selection has already returned, that means exactly one. Paste also needs a
     * clipboard that holds indexes and nothing else. For example, indexes plus one collection in
     * the clipboard hide Paste.
     */
    public DisplayOptions buildIndexState() {

        DisplayOptions state = new DisplayOptions();

        Object[] nodeList = getSelectedData();
        if (nodeList == null || nodeList.length == 0) {
            return state;
        }

        boolean sameServer = allSameConnection(nodeList);

        //Check if they are all the same type
        boolean selectionOK = true;

        for (Object node : nodeList) {
            if (!(node instanceof IndexGroupNode)) {
                selectionOK = false;
            }
        }

        //Index Commands
        state.showIndexCommands = sameServer && selectionOK;

        //Only indexes are in the clipboard
        boolean selectionElsewhereOK = !clipboard.hasNodes() && !clipboard.hasBuckets() &&
                !clipboard.hasSystemCollections() && !clipboard.hasViews() &&
                !clipboard.hasCollections() && clipboard.hasIndexes();


        //Paste - at most one node selected
        state.showPaste = (nodeList.length <= 1) && selectionOK && selectionElsewhereOK;

        //Add Index
        state.showAddIndex = sameServer && selectionOK && (nodeList.length == 1);

        return state;
    }

    /**
     * Builds the index-group menu. Paste uses the shared paste item, and the refresh item uses its
     * own listener class.
     */
    private void fillIndexMenu(Menu parentMenu) {

        DisplayOptions state = buildIndexState();


        //Add Index
        if (state.showAddIndex) {
            addCustomItem(parentMenu, "Add Inde&x...");
        }

        if (state.showPaste) {
            //---separator---
            MenuUtils.appendSeparator(parentMenu);
            addPasteCollectionsItem(parentMenu);
        }

        if (state.showIndexCommands) {
            //---separator---
            MenuUtils.appendSeparator(parentMenu);
            addRefreshSelectedNodeItem(parentMenu);
        }
    }

    /**
     * Only a single ReplicaMemberNode gets any flag; a multi-selection or any other type returns
     * defaults.
     */
    public DisplayOptions buildFunctionState() {

        DisplayOptions state = new DisplayOptions();

        Object[] nodeList = getSelectedData();
        if (nodeList == null || nodeList.length == 0) {
            return state;
        }

        if (nodeList.length > 1) {
            return state;
        }

        if (nodeList[0] instanceof ReplicaMemberNode) {
            //IntelliShell
            state.showIntelliShell = true;
            //Direct connection
            state.showDirectConnection = true;
            //Item actions
            state.showItemActions = true;
        }

        return state;
    }

    /**
     * For a replica member, the direct shell entry becomes the default item when the feature makes
     * it visible.
     */
    private void fillFunctionMenu(Menu parentMenu) {

        DisplayOptions state = buildFunctionState();

        if (state.showIntelliShell) {
            MenuItem intelliShellItem = addIntelliShellItem(parentMenu, "Open Direct Inte&lliShell");
            if (intelliShellItem != null) {
                parentMenu.setDefaultItem(intelliShellItem);
            }
        }

        if (state.showDirectConnection) {
            addOpenDirectConnectionItem(parentMenu);
            MenuUtils.appendSeparator(parentMenu);
        }

        if (state.showItemActions) {
            addItemActionsMenu(parentMenu, state, false, false);
            MenuUtils.appendSeparator(parentMenu);
        }
    }

    /**
     * State for stored-functions folders; every flag needs exactly one FunctionsFolder and nothing
     * else selected.
     */
    public DisplayOptions buildStoredFunctionState() {

        DisplayOptions state = new DisplayOptions();

        List<FunctionsFolder> itemList = new ArrayList<>();

        Object[] nodeList = getSelectedData();
        if (nodeList == null || nodeList.length == 0) {
            return state;
        }
        //Get list of items, and check if they are all the same type
        boolean selectionOK = true;

        for (Object node : nodeList) {

            if (node instanceof FunctionsFolder) {
                itemList.add(((FunctionsFolder) node));
            } else {
                selectionOK = false;
            }
        }
        if (itemList.isEmpty()) {
            return state;
        }

        //Add Function - single valid node selected
        state.showAdd = (itemList.size() == 1) && selectionOK;

        //Edit Stored Functions - single valid node selected
        state.showEditStoredFunctions = (itemList.size() == 1) && selectionOK;

        //Refresh
        state.showRefreshSelected = (itemList.size() == 1) && selectionOK;

        //Server Info
        state.showServerInfo = (itemList.size() == 1) && selectionOK;

        return state;
    }

    /**
     * Builds the stored-functions folder menu. Adding a function reloads the stored-functions
     * panel through refreshSelectedDetails.
     */
    private void fillStoredFunctionMenu(Menu parentMenu) {

        DisplayOptions state = buildStoredFunctionState();

        //Edit Stored Functions
        if (state.showEditStoredFunctions) {
            addLabelledItem(parentMenu, "Edit Stored &Functions");
        }

        //Add Function
        if (state.showAdd) {
            addAddStoredFunctionItem(parentMenu);
        }

        //Server Info
        if (state.showServerInfo) {
            //---separator---
            MenuUtils.appendSeparator(parentMenu);
            addServerInfoMenu(parentMenu);
        }

        //Refresh Selected Item
        if (state.showRefreshSelected) {
            //---separator---
            MenuUtils.appendSeparator(parentMenu);
            addRefreshItem2(parentMenu);
        }
    }

    /**
     * State for FunctionItem selections. allSameCollection only considers IndexNodes, so
     * sameServer comes down to one connection here. Edit is allowed for several functions at once;
     * Rename and Server Info need exactly one.
     */
    public DisplayOptions buildUserState() {

        DisplayOptions state = new DisplayOptions();

        Object[] nodeList = getSelectedData();
        if (nodeList == null || nodeList.length == 0) {
            return state;
        }

        List<FunctionItem> itemList = new ArrayList<>();
        //Get list of items, and check if they are all the same type
        boolean selectionOK = true;

        for (Object node : nodeList) {
            if (node instanceof FunctionItem) {
                itemList.add((FunctionItem) node);
            } else {
                selectionOK = false;
            }
        }

        if (itemList.isEmpty()) {
            return state;
        }

        boolean sameServer = allSameConnection(nodeList) && allSameCollection(nodeList);

        //Multiple Selection
        state.multipleSelected = itemList.size() > 1;

        //Edit Stored Function
        state.showEdit = selectionOK;

        //Rename Stored Function - single valid function selected
        state.showRename = (itemList.size() == 1) && selectionOK;

        //Remove Stored Function
        state.showDrop = sameServer && selectionOK;

        //Server Info
        state.showServerInfo = (itemList.size() == 1) && selectionOK;

        return state;
    }

    /**
     * The edit item becomes the default with Enter; addEditFunctionItem never returns null, so no
     * check is needed.
     */
    private void fillUserMenu(Menu parentMenu) {

        DisplayOptions state = buildUserState();

        if (state.showEdit) {
            AcceleratorMenuItem item = addEditFunctionItem(parentMenu, state);
            item.setAccelerator(SWT.CR);
            parentMenu.setDefaultItem(item);
        }

        if (state.showRename) {
            addRenameFunctionItem(parentMenu);
        }

        if (state.showDrop) {
            addRemoveFunctionItem(parentMenu, state);
        }

        if (state.showServerInfo) {
            MenuUtils.appendSeparator(parentMenu);
            addServerInfoMenu(parentMenu);
        }
    }


    /**
     * This builds state for UsersNode selections. Every flag needs exactly one such node and
     * nothing else selected.
     */
    public DisplayOptions buildObjectState() {

        DisplayOptions state = new DisplayOptions();

        Object[] nodeList = getSelectedData();
        if (nodeList == null || nodeList.length == 0) {
            return state;
        }

        List<UsersNode> itemList = new ArrayList<>();
        //Get list of items, and check if they are all the same type
        boolean selectionOK = true;

        for (Object node : nodeList) {
            if (node instanceof UsersNode) {
                itemList.add((UsersNode) node);
            } else {
                selectionOK = false;
            }
        }
        if (itemList.isEmpty()) {
            return state;
        }

        //Add User - single valid node selected
        state.showAdd = (itemList.size() == 1) && selectionOK;

        //Manage Users - single valid node selected
        state.showUserManagement = (itemList.size() == 1) && selectionOK;

        //Refresh Selected Item - single valid node selected
        state.showRefreshSelected = (itemList.size() == 1) && selectionOK;

        //Server Info - single valid node selected
        state.showServerInfo = (itemList.size() == 1) && selectionOK;

        return state;
    }

    /**
     * Builds the users-folder menu from buildObjectState. Server info and refresh each come after
     * a separator.
     */
    private void fillObjectMenu(Menu parentMenu) {

        DisplayOptions state = buildObjectState();

        //Manage Users
        if (state.showUserManagement) {
            addManageUsersItem(parentMenu);
        }

        //Add User
        if (state.showAdd) {
            addAddUserItem(parentMenu);
        }

        //Server Info
        if (state.showServerInfo) {
            MenuUtils.appendSeparator(parentMenu);
            addServerInfoMenu(parentMenu);
        }

        //Refresh Selected Item
        if (state.showRefreshSelected) {
            MenuUtils.appendSeparator(parentMenu);
            addRefreshItem2(parentMenu);
        }
    }

    /**
     * State for UserItem selections. Show and Drop work on several users of one connection, while
     * Edit and Server Info need a single user.
     */
    public DisplayOptions buildSetState() {

        DisplayOptions state = new DisplayOptions();

        Object[] nodeList = getSelectedData();
        if (nodeList == null || nodeList.length == 0) {
            return state;
        }

        List<UserItem> itemList = new ArrayList<>();
        //Get list of items, and check if they are all the same type
        boolean selectionOK = true;

        for (Object node : nodeList) {
            if (node instanceof UserItem) {
                itemList.add((UserItem) node);
            } else {
                selectionOK = false;
            }
        }

        if (itemList.isEmpty()) {
            return state;
        }

        boolean sameServer = allSameConnection(nodeList) && allSameCollection(nodeList);

        //Multiple User Selection
        state.multipleSelected = itemList.size() > 1;

        //Show Users - single or multi-selection
        state.showUserManagement = sameServer && selectionOK;

        //Edit User - single selection
        state.showEdit = !state.multipleSelected && selectionOK;

        //Drop User - single or multi-selection
        state.showDrop = sameServer && selectionOK;

        //Server Info
        state.showServerInfo = (itemList.size() == 1) && selectionOK;

        return state;
    }

    /**
     * Show Users is the default item with Enter. Its listener opens the selection through
     * openSelected, which for a UserItem opens the Users tab when the feature is licensed.
     */
    private void fillSetMenu(Menu parentMenu) {

        DisplayOptions state = buildSetState();

        if (state.showUserManagement) {
            AcceleratorMenuItem item = addShowUsersItem(parentMenu, state);
            if (item != null) {
                item.setAccelerator(SWT.CR);
                parentMenu.setDefaultItem(item);
            }
        }

        if (state.showEdit) {
            addEditUserItem(parentMenu);
        }

        if (state.showDrop) {
            addDropUserItem(parentMenu, state);
        }

        if (state.showServerInfo) {
            MenuUtils.appendSeparator(parentMenu);
            addServerInfoMenu(parentMenu);
        }
    }

    /**
     * This builds state for GroupNode selections. Every flag needs exactly one such node and
     * no other node type.
     */
    public DisplayOptions buildRoleState() {

        DisplayOptions state = new DisplayOptions();

        Object[] nodeList = getSelectedData();
        if (nodeList == null || nodeList.length == 0) {
            return state;
        }

        List<GroupNode> itemList = new ArrayList<>();
        //Get list of items, and check if they are all the same type
        boolean selectionOK = true;

        for (Object node : nodeList) {
            if (node instanceof GroupNode) {
                itemList.add((GroupNode) node);
            } else {
                selectionOK = false;
            }
        }
        if (itemList.isEmpty()) {
            return state;
        }

        //Add Role - single valid node selected
        state.showAdd = (itemList.size() == 1) && selectionOK;

        //Manage Roles - single valid node selected
        state.showRoleManagement = (itemList.size() == 1) && selectionOK;

        //Refresh Selected Item
        state.showRefreshSelected = (itemList.size() == 1) && selectionOK;

        //Server Info
        state.showServerInfo = (itemList.size() == 1) && selectionOK;

        return state;
    }

    /**
     * Builds the roles-folder menu from buildRoleState. Server info and refresh each come after a
     * separator.
     */
    private void fillRoleMenu(Menu parentMenu) {

        DisplayOptions state = buildRoleState();

        if (state.showRoleManagement) {
            addRolesItem(parentMenu, "&Manage Roles", true);
        }

        if (state.showAdd) {
            addAddRoleItem(parentMenu);
        }

        if (state.showServerInfo) {
            MenuUtils.appendSeparator(parentMenu);
            addServerInfoMenu(parentMenu);
        }

        if (state.showRefreshSelected) {
            MenuUtils.appendSeparator(parentMenu);
            addRefreshItem2(parentMenu);
        }
    }

    /**
     * State for RoleItem selections. A role of type BUILTIN anywhere in the selection hides
     * Remove. Example: one custom and one built-in role selected shows Show Roles but not Remove.
     */
    public DisplayOptions buildPrivilegeState() {

        DisplayOptions state = new DisplayOptions();

        Object[] nodeList = getSelectedData();
        if (nodeList == null || nodeList.length == 0) {
            return state;
        }

        List<RoleItem> itemList = new ArrayList<>();
        //Get list of items, and check if they are all the same type
        boolean selectionOK = true;
        boolean hasReadOnlyOrBuiltIn = false;

        for (Object node : nodeList) {
            if (node instanceof RoleItem) {
                itemList.add((RoleItem) node);
                if (((RoleItem) node).getRole().getType() == PrincipalType.BUILTIN) {
                    hasReadOnlyOrBuiltIn = true;
                }
            } else {
                selectionOK = false;
            }
        }

        if (itemList.isEmpty()) {
            return state;
        }

        boolean sameServer = allSameConnection(nodeList) && allSameCollection(nodeList);

        //Multiple Role Selection
        state.multipleSelected = itemList.size() > 1;

        //Show Roles
        state.showRoleManagement = sameServer && selectionOK;

        //Edit Role - single selection
        state.showEdit = !state.multipleSelected && selectionOK;

        //Remove Role - no built-in roles selected
        state.showDrop = sameServer && selectionOK && !hasReadOnlyOrBuiltIn;

        //Server Info
        state.showServerInfo = (itemList.size() == 1) && selectionOK;

        return state;
    }

    /**
     * Builds the role menu. Show Roles is the default item with Enter when it is created.
     */
    private void fillPrivilegeMenu(Menu parentMenu) {

        DisplayOptions state = buildPrivilegeState();

        if (state.showRoleManagement) {
            AcceleratorMenuItem item = addShowRolesItem(parentMenu, state);
            if (item != null) {
                item.setAccelerator(SWT.CR);
                parentMenu.setDefaultItem(item);
            }
        }

        if (state.showEdit) {
            addEditRoleItem(parentMenu);
        }

        if (state.showDrop) {
            addRemoveRoleItem(parentMenu, state);
        }

        if (state.showServerInfo) {
            MenuUtils.appendSeparator(parentMenu);
            addServerInfoMenu(parentMenu);
        }
    }

    //################################################################################################
    //  Reusable menu items (more than once) and listeners
    //################################################################################################

    private void addRefreshItem2(Menu parentMenu) {
        // The listener is a lambda calling refreshSelectedItem, whereas the other refresh items
        // use dedicated listener classes.
        AcceleratorMenuItem refreshItem = new AcceleratorMenuItem(parentMenu, SWT.NONE);
        refreshItem.setText(REFRESH);
        refreshItem.initialize();
        ShortcutHints.applyShortcut(refreshItem, Action2.CONNECTION_TREE_REFRESH_SELECTED_ITEM);
        refreshItem.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> refreshSelectedItem()));
    }

    /**
     * When the feature is not visible, no item is added. In edition "B" a visible but unlicensed
     * Compare item is added disabled, with a tooltip naming the edition that enables it.
     */
    private void addCompareItem(Menu parentMenu) {

        if (!AppInfo.isFeatureVisible(Feature.COMPARE_AND_SYNC)) {
            return;
        }

        AcceleratorMenuItem item3 = new AcceleratorMenuItem(parentMenu, SWT.PUSH);
        item3.setText("Co&mpare To...");
        item3.setImage(IconLoader.load(IconName.DCS));
        item3.addSelectionListener(new OpenWindowListener(this));

        if (edition.equals("B") && !AppInfo.hasFeature(Feature.COMPARE_AND_SYNC)) {
            item3.setEnabled(false);
            item3.setToolTipText("This tool is available from Example Suite " +
                    Feature.COMPARE_AND_SYNC.minimumEnablingEdition().displayString());
        }
    }

    /**
     * The boolean only sets the enabled state; visibility comes from the feature check.
     */
    private void addCurrentOperationsItem(Menu parentMenu, boolean isVisible) {
        if (!AppInfo.isFeatureVisible(Feature.CURRENT_OPERATIONS)) {
            return;
        }

        AcceleratorMenuItem currentOperationsItem = new AcceleratorMenuItem(parentMenu, SWT.PUSH);
        currentOperationsItem.setText("Current &Operations");
        currentOperationsItem.initialize();
        currentOperationsItem.setEnabled(isVisible);
        currentOperationsItem.addSelectionListener(new ListenerOwnerRunListener(this));
    }

    private void addCollectionStatisticsItem(Menu parentMenu, boolean isVisible) {
        if (!AppInfo.isFeatureVisible(Feature.COLLECTION_STATISTICS)) {
            return;
        }

        AcceleratorMenuItem collectionStatisticsItem = new AcceleratorMenuItem(parentMenu, SWT.PUSH);
        collectionStatisticsItem.setText("Collection S&tatistics");
        collectionStatisticsItem.initialize();
        collectionStatisticsItem.setEnabled(isVisible);
        collectionStatisticsItem.addSelectionListener(new ShowLogListener(this));
    }

    private void addDatabaseStatisticsItem(Menu sourceMenu, boolean optionE) {
        if (!AppInfo.isFeatureVisible(Feature.DATABASE_STATISTICS))
            return;
        AcceleratorMenuItem mntmDatabaseStatistics = new AcceleratorMenuItem(sourceMenu, SWT.PUSH);
        mntmDatabaseStatistics.setText("D&B Statistics");
        mntmDatabaseStatistics.initialize();
        mntmDatabaseStatistics.setEnabled(optionE);
        mntmDatabaseStatistics.addSelectionListener(new ShowHelpListener(this));
    }

    /**
     * Added without a feature check; the caller passes the enabled state.
     */
    private void addStoredFunctionsItem(Menu sourceMenu, boolean optionE) {
        AcceleratorMenuItem mntmAddEditStored = new AcceleratorMenuItem(sourceMenu, SWT.PUSH);
        mntmAddEditStored.initialize();
        mntmAddEditStored.setText("Add / Edit Stored Functions");
        mntmAddEditStored.addSelectionListener(new ShowToolsListener(this));
        mntmAddEditStored.setEnabled(optionE);
    }

    private void addRolesItem(Menu sourceMenu, String option, boolean optionE) {
        if (!AppInfo.isFeatureVisible(Feature.ROLES_TAB))
            return;
        AcceleratorMenuItem mntmRoles = new AcceleratorMenuItem(sourceMenu, SWT.PUSH);
        mntmRoles.initialize();
        mntmRoles.setText(option);
        mntmRoles.setEnabled(optionE);
        mntmRoles.addSelectionListener(new ShowSettingsListener(this) );
    }

    private void addManageUsersItem(Menu sourceMenu) {
        if (!AppInfo.isFeatureVisible(Feature.USERS_TAB))
            return;
        AcceleratorMenuItem mntmManageUsers = new AcceleratorMenuItem(sourceMenu, SWT.PUSH);
        mntmManageUsers.initialize();
        mntmManageUsers.setText("Manage &Users");
        mntmManageUsers.addSelectionListener(new ShowFilesListener(this));
    }

    private void addGridFsBucketItem(Menu sourceMenu, boolean optionE) {
        if (!AppInfo.isFeatureVisible(Feature.GRIDFS_BUCKET_MANAGEMENT))
            return;
        AcceleratorMenuItem mntmAddGridfsBucket = new AcceleratorMenuItem(sourceMenu, SWT.PUSH);
        mntmAddGridfsBucket.initialize();
        mntmAddGridfsBucket.setText("Add GridFS &Bucket...");
        mntmAddGridfsBucket.setEnabled(optionE);
        mntmAddGridfsBucket.addSelectionListener(new ShowStatusListener(this));
    }

    private void addAggregationItem(Menu sourceMenu, String option, boolean optionE) {
        if (!AppInfo.isFeatureVisible(Feature.AGGREGATION_EDITOR))
            return;
        AcceleratorMenuItem mntmAddAggregation = new AcceleratorMenuItem(sourceMenu, SWT.PUSH);
        mntmAddAggregation.setImage(IconLoader.load(IconName.ViewAdd));
        mntmAddAggregation.setText(option);
        mntmAddAggregation.setEnabled(optionE);
        mntmAddAggregation.addSelectionListener(new RunPrimaryListener(this));
    }

    private void addDropDatabaseItem(Menu sourceMenu, DisplayOptions displayOptions) {
        AcceleratorMenuItem mntmDropDatabase = new AcceleratorMenuItem(sourceMenu, SWT.PUSH);
        mntmDropDatabase.initialize();
        mntmDropDatabase.setText("&Drop " + TextUtils2.pluralize("Database", !displayOptions.multipleSelected));
        mntmDropDatabase.setEnabled(!displayOptions.dropDisabled);
        ShortcutHints.applyShortcut(mntmDropDatabase, Action2.MAIN_MENU_DATABASE_DROP);
        mntmDropDatabase.addSelectionListener(new ShowDetailsListener(this));
    }

    private void addActionItem(Menu sourceMenu, String optionS, boolean optionE) {
        AcceleratorMenuItem mntmSave = new AcceleratorMenuItem(sourceMenu, SWT.NONE);
        mntmSave.initialize();
        mntmSave.setText(optionS);
        mntmSave.setEnabled(optionE);
        mntmSave.addSelectionListener(new SaveListener(this));
    }

    private void addPlainItem(Menu sourceMenu, String option) {
        AcceleratorMenuItem mntmSave = new AcceleratorMenuItem(sourceMenu, SWT.NONE);
        mntmSave.initialize();
        mntmSave.setText(option);
        mntmSave.addSelectionListener(new ExportListener2(this));
    }

    /**
     * The label is built from the clipboard's toString, so it names what was copied. The item is
     * disabled when the clipboard is empty.
     */
    private void addPasteCollectionsItem(Menu sourceMenu) {
        if (!AppInfo.isFeatureVisible(Feature.COPY_CONNECTION_TREE_ITEMS))
            return;
        AcceleratorMenuItem mntmPaste = new AcceleratorMenuItem(sourceMenu, SWT.NONE);
        mntmPaste.initialize();
        mntmPaste.setText("&Paste " + clipboard.toString());
        ShortcutHints.applyShortcut(mntmPaste, Action2.MAIN_MENU_DATABASE_PASTE_COLLECTIONS);
        mntmPaste.setEnabled(!clipboard.isEmpty());
        mntmPaste.addSelectionListener(new ResetViewListener(this));
    }

    /**
     * Singular when exactly one database was copied; zero or several copied databases use the
     * plural.
     */
    private void addPasteDatabasesItem(Menu sourceMenu) {
        if (!AppInfo.isFeatureVisible(Feature.COPY_CONNECTION_TREE_ITEMS))
            return;
        AcceleratorMenuItem mntmPaste = new AcceleratorMenuItem(sourceMenu, SWT.NONE);
        mntmPaste.initialize();
        mntmPaste.setText("&Paste " + TextUtils2.pluralize("Database", (clipboard.nodes.size() == 1) ? true : false));
        ShortcutHints.applyShortcut(mntmPaste, Action2.MAIN_MENU_DATABASE_PASTE_DATABASES);
        mntmPaste.addSelectionListener(new ResetViewAltListener(this));
    }

    private void addCopyNameItem(Menu sourceMenu, DisplayOptions displayOptions) {
        AcceleratorMenuItem mntmCopyName = new AcceleratorMenuItem(sourceMenu, SWT.NONE);
        mntmCopyName.initialize();
        mntmCopyName.setText("Cop&y " + TextUtils2.pluralize("Name", !displayOptions.multipleSelected));
        ShortcutHints.applyShortcut(mntmCopyName, Action2.CONNECTION_TREE_COPY_NAME);
        mntmCopyName.addSelectionListener(new ShowChartListener(this));
    }

    private void addExportUriItem(Menu sourceMenu) {
        AcceleratorMenuItem mntmExportUri = new AcceleratorMenuItem(sourceMenu, SWT.NONE);
        mntmExportUri.initialize();
        mntmExportUri.setText("Export URI...");
        mntmExportUri.addSelectionListener(new ShowTableListener(this));
    }

    /**
     * Wraps an arbitrary Runnable, used for the Copy Alias and Copy Note entries.
     */
    private void addRunnableItem(Menu sourceMenu, String option, Runnable op) {
        AcceleratorMenuItem mntmRunnable = new AcceleratorMenuItem(sourceMenu, SWT.NONE);
        mntmRunnable.initialize();
        mntmRunnable.setText(option);
        mntmRunnable.addSelectionListener(new RunnableActionListener(this, op));
    }

    /**
     * Returns null when the feature is hidden, so callers check for null before setting an
     * accelerator.
     */
    private AcceleratorMenuItem addOpenSqlItem(Menu sourceMenu) {
        if (!AppInfo.isFeatureVisible(Feature.SQL_QUERY))
            return null;
        AcceleratorMenuItem mntmShowAction = new AcceleratorMenuItem(sourceMenu, SWT.NONE);
        mntmShowAction.setText("Open SQL");
        mntmShowAction.setImage(IconLoader.load(IconName.SQL));
        ShortcutHints.applyShortcut(mntmShowAction, Action2.MAIN_MENU_FILE_OPEN_SQL);
        mntmShowAction.addSelectionListener(new ShowCountsListener(this));
        // In edition "B" a tool without its feature stays visible but disabled, with a hint on the edition it needs
        if (edition.equals("B") && !AppInfo.hasFeature(Feature.SQL_QUERY)) {
            mntmShowAction.setEnabled(false);
            mntmShowAction.setToolTipText("This tool is available from Studio 3T " + Feature.SQL_QUERY.minimumEnablingEdition().displayString());
        }
        return mntmShowAction;
    }

    private void addRefreshSelectedItem(Menu sourceMenu) {
        AcceleratorMenuItem mntmRefreshSelectedItem = new AcceleratorMenuItem(sourceMenu, SWT.NONE);
        mntmRefreshSelectedItem.setText("Refres&h Selected Item");
        mntmRefreshSelectedItem.initialize();
        ShortcutHints.applyShortcut(mntmRefreshSelectedItem, Action2.CONNECTION_TREE_REFRESH_SELECTED_ITEM);
        mntmRefreshSelectedItem.addSelectionListener(new ShowHistoryListener(this));
    }

    private void addRefreshSelectedNodeItem(Menu sourceMenu) {
        AcceleratorMenuItem mntmRefreshSelectedItem_1 = new AcceleratorMenuItem(sourceMenu, SWT.NONE);
        mntmRefreshSelectedItem_1.setText("Refres&h Selected Item");
        mntmRefreshSelectedItem_1.initialize();
        ShortcutHints.applyShortcut(mntmRefreshSelectedItem_1, Action2.CONNECTION_TREE_REFRESH_SELECTED_ITEM);
        mntmRefreshSelectedItem_1.addSelectionListener(new ShowSummaryListener(this));
    }

    private void addCopyCollectionItem(Menu sourceMenu, boolean optionE) {
        if (!AppInfo.isFeatureVisible(Feature.COPY_CONNECTION_TREE_ITEMS))
            return;
        AcceleratorMenuItem mntmCopyCollection_1 = new AcceleratorMenuItem(sourceMenu, SWT.NONE);
        mntmCopyCollection_1.initialize();
        mntmCopyCollection_1.setText("&Copy " + TextUtils2.pluralize("Collection", !optionE));
        ShortcutHints.applyShortcut(mntmCopyCollection_1, Action2.MAIN_MENU_COLLECTION_COPY);
        mntmCopyCollection_1.addSelectionListener(new ShowFilterListener(this));
    }

    private void addCollectionStatisticsItem(Menu sourceMenu) {
        if (!AppInfo.isFeatureVisible(Feature.COLLECTION_STATISTICS))
            return;
        AcceleratorMenuItem mntmCollectionStatistics = new AcceleratorMenuItem(sourceMenu, SWT.PUSH);
        mntmCollectionStatistics.setText("Collection S&tatistics");
        mntmCollectionStatistics.initialize();
        mntmCollectionStatistics.addSelectionListener(new ShowBrowserListener(this));
    }

    private void addClearCollectionItem(Menu sourceMenu, DisplayOptions displayOptions) {
        AcceleratorMenuItem mntmClearCollection = new AcceleratorMenuItem(sourceMenu, SWT.PUSH);
        mntmClearCollection.setText("C&lear " + TextUtils2.pluralize("Collection", !displayOptions.multipleSelected));
        mntmClearCollection.initialize();
        ShortcutHints.applyShortcut(mntmClearCollection, Action2.MAIN_MENU_COLLECTION_CLEAR);
        mntmClearCollection.addSelectionListener(new ShowIndexesListener(this));
    }

    private void addDropCollectionItem(Menu sourceMenu, DisplayOptions displayOptions) {
        AcceleratorMenuItem mntmDropCollection = new AcceleratorMenuItem(sourceMenu, SWT.PUSH);
        mntmDropCollection.setText("D&rop " + TextUtils2.pluralize("Collection", !displayOptions.multipleSelected));
        mntmDropCollection.initialize();
        ShortcutHints.applyShortcut(mntmDropCollection, Action2.MAIN_MENU_COLLECTION_DROP);
        mntmDropCollection.addSelectionListener(new ShowDocsListener(this));
    }

    private void addRenameCollectionItem(Menu sourceMenu) {
        AcceleratorMenuItem mntmRenameCollection = new AcceleratorMenuItem(sourceMenu, SWT.PUSH);
        mntmRenameCollection.setText("Rena&me Collection...");
        mntmRenameCollection.initialize();
        mntmRenameCollection.addSelectionListener(new ShowOptionsListener(this));
    }

    private void addOpenMapReduceItem(Menu sourceMenu) {
        if (!AppInfo.isFeatureVisible(Feature.MAP_REDUCE))
            return;
        AcceleratorMenuItem mntmOpenMapreduce = new AcceleratorMenuItem(sourceMenu, SWT.PUSH);
        mntmOpenMapreduce.setText("Open &Map-Reduce");
        ShortcutHints.applyShortcut(mntmOpenMapreduce, Action2.MAIN_MENU_COLLECTION_OPEN_MAP_REDUCE);
        mntmOpenMapreduce.setImage(IconLoader.load(IconName.MapReduceColor));
        mntmOpenMapreduce.addSelectionListener(new ToggleListener(this));
        if (edition.equals("B") && !AppInfo.hasFeature(Feature.MAP_REDUCE)) {
            mntmOpenMapreduce.setEnabled(false);
            mntmOpenMapreduce.setToolTipText("This tool is available from Studio 3T " + Feature.MAP_REDUCE.minimumEnablingEdition().displayString());
        }
    }

    /**
     * Like the SQL item, it is hidden when invisible and disabled with an edition hint in edition
     * "B".
     */
    private AcceleratorMenuItem addOpenAggregationEditorItem(Menu sourceMenu) {
        if (!AppInfo.isFeatureVisible(Feature.AGGREGATION_EDITOR))
            return null;
        AcceleratorMenuItem mntmOpenAggregationEditor = new AcceleratorMenuItem(sourceMenu, SWT.NONE);
        mntmOpenAggregationEditor.setText("Open &Aggregation Editor");
        mntmOpenAggregationEditor.setImage(IconLoader.load(IconName.Aggregation));
        ShortcutHints.applyShortcut(mntmOpenAggregationEditor, Action2.MAIN_MENU_COLLECTION_OPEN_AGGREGATION_EDITOR);
        mntmOpenAggregationEditor.addSelectionListener(new ShowConsoleListener(this));
        if (edition.equals("B") && !AppInfo.hasFeature(Feature.AGGREGATION_EDITOR)) {
            mntmOpenAggregationEditor.setEnabled(false);
            mntmOpenAggregationEditor.setToolTipText("This tool is available from Studio 3T " + Feature.AGGREGATION_EDITOR.minimumEnablingEdition().displayString());
        }
        return mntmOpenAggregationEditor;
    }

    private void addOpenCollectionWithPageSizeItem(Menu sourceMenu) {
        if (!AppInfo.isFeatureVisible(Feature.COLLECTION_TAB))
            return;
        AcceleratorMenuItem mntmOpenCollectionWithCustom = new AcceleratorMenuItem(sourceMenu, SWT.NONE);
        mntmOpenCollectionWithCustom.initialize();
        mntmOpenCollectionWithCustom.setText("Open Collection With Custom &Page Size...");
        mntmOpenCollectionWithCustom.addSelectionListener(new ShowLogsListener(this));
        if (edition.equals("B") && !AppInfo.hasFeature(Feature.COLLECTION_TAB)) {
            mntmOpenCollectionWithCustom.setEnabled(false);
            mntmOpenCollectionWithCustom.setToolTipText("This tool is available from Studio 3T " + Feature.COLLECTION_TAB.minimumEnablingEdition().displayString());
        }
    }

    /**
     * Callers make this the menu's default item when it exists.
     */
    private AcceleratorMenuItem addOpenCollectionTabItem(Menu sourceMenu) {
        if (!AppInfo.isFeatureVisible(Feature.COLLECTION_TAB))
            return null;
        AcceleratorMenuItem mntmOpenCollectionTab = new AcceleratorMenuItem(sourceMenu, SWT.NONE);
        mntmOpenCollectionTab.setImage(IconLoader.load(IconName.Collection));
        mntmOpenCollectionTab.setText("&Open Collection Tab");
        ShortcutHints.applyShortcut(mntmOpenCollectionTab, Action2.MAIN_MENU_COLLECTION_OPEN_COLLECTION_TAB);
        mntmOpenCollectionTab.addSelectionListener(new OpenCollectionTabListener(this));
        if (edition.equals("B") && !AppInfo.hasFeature(Feature.COLLECTION_TAB)) {
            mntmOpenCollectionTab.setEnabled(false);
            mntmOpenCollectionTab.setToolTipText("This tool is available from Studio 3T " + Feature.COLLECTION_TAB.minimumEnablingEdition().displayString());
        }
        return mntmOpenCollectionTab;
    }

    /**
     * Has no edition check, so a visible GridFS view item is always enabled.
     */
    private AcceleratorMenuItem addOpenGridFsViewItem(Menu sourceMenu) {
        if (!AppInfo.isFeatureVisible(Feature.GRIDFS_TAB))
            return null;
        AcceleratorMenuItem mntmOpenGridfsView = new AcceleratorMenuItem(sourceMenu, SWT.NONE);
        mntmOpenGridfsView.setText("&Open GridFS View");
        mntmOpenGridfsView.initialize();
        mntmOpenGridfsView.addSelectionListener(new OpenGridFsViewListener(this) );
        return mntmOpenGridfsView;
    }

    private void addOpenViewWithPageSizeItem(Menu sourceMenu) {
        if (!AppInfo.isFeatureVisible(Feature.COLLECTION_TAB))
            return;
        AcceleratorMenuItem mntmOpenViewWithCustom = new AcceleratorMenuItem(sourceMenu, SWT.NONE);
        mntmOpenViewWithCustom.initialize();
        mntmOpenViewWithCustom.setText("Open &View With Custom Page Size...");
        mntmOpenViewWithCustom.addSelectionListener(new OpenViewWithPageSizeListener(this));
    }

    /**
     * Reuses the collection-tab shortcut hint, since views open in the same kind of tab.
     */
    private AcceleratorMenuItem addOpenViewTabItem(Menu sourceMenu) {
        if (!AppInfo.isFeatureVisible(Feature.COLLECTION_TAB))
            return null;
        AcceleratorMenuItem mntmOpenViewTab = new AcceleratorMenuItem(sourceMenu, SWT.NONE);
        mntmOpenViewTab.setImage(IconLoader.load(IconName.Collection));
        mntmOpenViewTab.setText("&Open View Tab");
        ShortcutHints.applyShortcut(mntmOpenViewTab, Action2.MAIN_MENU_COLLECTION_OPEN_COLLECTION_TAB);
        mntmOpenViewTab.addSelectionListener(new OpenViewTabListener(this));
        return mntmOpenViewTab;
    }

    private void addCopyViewItem(Menu sourceMenu, DisplayOptions displayOptions) {
        if (!AppInfo.isFeatureVisible(Feature.COPY_CONNECTION_TREE_ITEMS))
            return;
        AcceleratorMenuItem mntmCopyView = new AcceleratorMenuItem(sourceMenu, SWT.NONE);
        mntmCopyView.initialize();
        mntmCopyView.setText("&Copy " + TextUtils2.pluralize("View", !displayOptions.multipleSelected));
        ShortcutHints.applyShortcut(mntmCopyView, Action2.MAIN_MENU_COLLECTION_COPY);
        mntmCopyView.addSelectionListener(new CopyViewListener(this));
    }

    private void addEditViewItem(Menu sourceMenu) {
        if (!AppInfo.isFeatureVisible(Feature.AGGREGATION_EDITOR))
            return;
        AcceleratorMenuItem mntmEditView = new AcceleratorMenuItem(sourceMenu, SWT.NONE);
        mntmEditView.initialize();
        mntmEditView.setText("&Edit View");
        // Edit View opens the create-view editor for the selected view through openSelectedView2.
        mntmEditView.addSelectionListener(new RunnableActionListener(this, this::openSelectedView2));
    }

    private void addRenameViewItem(Menu sourceMenu) {
        AcceleratorMenuItem mntmRenameView = new AcceleratorMenuItem(sourceMenu, SWT.PUSH);
        mntmRenameView.setText("Rena&me View...");
        mntmRenameView.initialize();
        mntmRenameView.addSelectionListener(new RenameViewListener(this) );
    }

    private void addDropViewItem(Menu sourceMenu, DisplayOptions displayOptions) {
        AcceleratorMenuItem mntmDropView = new AcceleratorMenuItem(sourceMenu, SWT.PUSH);
        mntmDropView.setText("D&rop " + TextUtils2.pluralize("View", !displayOptions.multipleSelected));
        mntmDropView.initialize();
        ShortcutHints.applyShortcut(mntmDropView, Action2.MAIN_MENU_COLLECTION_DROP);
        mntmDropView.addSelectionListener(new DropViewListener(this));
    }

    private void addReschemaItem(Menu sourceMenu) {
        if (!AppInfo.isFeatureVisible(Feature.RESCHEMA))
            return;
        AcceleratorMenuItem mntmReschema = new AcceleratorMenuItem(sourceMenu, SWT.PUSH);
        mntmReschema.setText("Reschema...");
        mntmReschema.setImage(IconLoader.load(IconName.Reschema));
        mntmReschema.addSelectionListener(new ReschemaListener(this));
        if (edition.equals("B") && !AppInfo.hasFeature(Feature.RESCHEMA)) {
            mntmReschema.setEnabled(false);
            mntmReschema.setToolTipText("This tool is available from Studio 3T " + Feature.RESCHEMA.minimumEnablingEdition().displayString());
        }
    }

    private void addMaskItem(Menu sourceMenu, DisplayOptions displayOptions, String object) {
        if (!AppInfo.isFeatureVisible(Feature.DATA_MASKING))
            return;
        AcceleratorMenuItem mntmMaskCollection = new AcceleratorMenuItem(sourceMenu, SWT.NONE);
        mntmMaskCollection.setText("Mask " + TextUtils2.pluralize(object, !displayOptions.multipleSelected));
        mntmMaskCollection.setImage(IconLoader.load(IconName.DataMasking));
        mntmMaskCollection.addSelectionListener(new MaskListener(this));
        if (edition.equals("B") && !AppInfo.hasFeature(Feature.DATA_MASKING)) {
            mntmMaskCollection.setEnabled(false);
            mntmMaskCollection.setToolTipText("This tool is available from Studio 3T " + Feature.DATA_MASKING.minimumEnablingEdition().displayString());
        }
    }

    private void addCopyBucketItem(Menu sourceMenu, DisplayOptions displayOptions) {
        if (!AppInfo.isFeatureVisible(Feature.COPY_CONNECTION_TREE_ITEMS))
            return;
        AcceleratorMenuItem mntmCopyBucket = new AcceleratorMenuItem(sourceMenu, SWT.NONE);
        mntmCopyBucket.initialize();
        mntmCopyBucket.setText("&Copy " + TextUtils2.pluralize("Bucket", !displayOptions.multipleSelected));
        ShortcutHints.applyShortcut(mntmCopyBucket, Action2.MAIN_MENU_GRIDFS_COPY);
        mntmCopyBucket.addSelectionListener(new CopyBucketListener(this));
    }

    private void addDropBucketItem(Menu sourceMenu, DisplayOptions displayOptions) {
        if (!AppInfo.isFeatureVisible(Feature.GRIDFS_BUCKET_MANAGEMENT))
            return;
        AcceleratorMenuItem mntmDropBucket = new AcceleratorMenuItem(sourceMenu, SWT.PUSH);
        mntmDropBucket.setText("D&rop " + TextUtils2.pluralize("Bucket", !displayOptions.multipleSelected));
        mntmDropBucket.initialize();
        ShortcutHints.applyShortcut(mntmDropBucket, Action2.MAIN_MENU_GRIDFS_DROP);
        mntmDropBucket.addSelectionListener(new DropBucketListener(this));
    }

    /**
     * Generic item bound to LabelledItemListener; the caller sets the accelerator and the default
     * item.
     */
    private AcceleratorMenuItem addLabelledItem(Menu sourceMenu, String option) {
        AcceleratorMenuItem mntmDeleteFiles = new AcceleratorMenuItem(sourceMenu, SWT.NONE);
        mntmDeleteFiles.setText(option);
        mntmDeleteFiles.initialize();
        mntmDeleteFiles.addSelectionListener(new LabelledItemListener(this));
        return mntmDeleteFiles;
    }
    
    private void addCopyCollectionNodeItem(Menu sourceMenu, DisplayOptions displayOptions) {
        if (!AppInfo.isFeatureVisible(Feature.COPY_CONNECTION_TREE_ITEMS))
            return;
        AcceleratorMenuItem mntmCopyCollection = new AcceleratorMenuItem(sourceMenu, SWT.NONE);
        mntmCopyCollection.initialize();
        mntmCopyCollection.setText("&Copy " + TextUtils2.pluralize("Collection", !displayOptions.multipleSelected));
        ShortcutHints.applyShortcut(mntmCopyCollection, Action2.MAIN_MENU_COLLECTION_COPY);
        mntmCopyCollection.addSelectionListener(new CopyCollectionNodeListener(this));
    }

    private void addAnalyzeSchemaItem(Menu sourceMenu) {
        if (!AppInfo.isFeatureVisible(Feature.SCHEMA_EXPLORER))
            return;
        AcceleratorMenuItem mntmAnalyzeSchema = new AcceleratorMenuItem(sourceMenu, SWT.PUSH);
        mntmAnalyzeSchema.setText("&Analyze Schema...");
        mntmAnalyzeSchema.setImage(IconLoader.load(IconName.SolriNia));
        mntmAnalyzeSchema.addSelectionListener(new AnalyzeSchemaListener(this));
        if (edition.equals("B") && !AppInfo.hasFeature(Feature.SCHEMA_EXPLORER)) {
            mntmAnalyzeSchema.setEnabled(false);
            mntmAnalyzeSchema.setToolTipText("This tool is available from Studio 3T " + Feature.SCHEMA_EXPLORER.minimumEnablingEdition().displayString());
        }
    }

    /**
     * Returned as a plain MenuItem; null when the feature is hidden.
     */
    private MenuItem addIntelliShellItem(Menu sourceMenu, String option) {
        if (!AppInfo.isFeatureVisible(Feature.INTELLISHELL))
            return null;
        MenuItem mntmShowAction = new AcceleratorMenuItem(sourceMenu, SWT.NONE);
        mntmShowAction.setText(option);
        mntmShowAction.setImage(IconLoader.load(IconName.IntelliShell));
        ShortcutHints.applyShortcut(mntmShowAction, Action2.MAIN_MENU_FILE_OPEN_INTELLISHELL);
        mntmShowAction.addSelectionListener(new IntelliShellListener(this) );
        return mntmShowAction;
    }

    private void addValueSearchItem(Menu sourceMenu) {
        if (!AppInfo.isFeatureVisible(Feature.VALUE_SEARCH))
            return;
        AcceleratorMenuItem mntmValueSearch = new AcceleratorMenuItem(sourceMenu, SWT.PUSH);
        mntmValueSearch.setImage(IconLoader.load(IconName.Search));
        mntmValueSearch.setText("Search in...");
        ShortcutHints.applyShortcut(mntmValueSearch, Action2.MAIN_MENU_FILE_OPEN_VALUESEARCH);
        mntmValueSearch.addSelectionListener(new ValueSearchListener(this));
        if (edition.equals("B") && !AppInfo.hasFeature(Feature.VALUE_SEARCH)) {
            mntmValueSearch.setEnabled(false);
            mntmValueSearch.setToolTipText("This tool is available from Studio 3T " + Feature.VALUE_SEARCH.minimumEnablingEdition().displayString());
        }
    }
    
    private void addAddDatabaseItem(Menu sourceMenu) {
        AcceleratorMenuItem mntmAddDatabase = new AcceleratorMenuItem(sourceMenu, SWT.PUSH);
        mntmAddDatabase.setText("&Add Database...");
        mntmAddDatabase.initialize();
        mntmAddDatabase.addSelectionListener(new AddDatabaseListener(this));
    }

  /**
   * Editors registered through attach. updatePanels and disposePanelsFor treat them like
   * dataPanels.
   */
  private Set editorPanels = new LinkedHashSet();

  /**
   * Refresh item for database and connection menus, handled by RefreshSelectedItemListener.
   */
  private void addRefreshItem(Menu menu) {
    AcceleratorMenuItem refreshItem =
        new AcceleratorMenuItem(menu, SWT.NONE);
    refreshItem.setText("Refres&h Selected Item");
    refreshItem.initialize();
    ShortcutHints.applyShortcut(refreshItem, 
        Action2.CONNECTION_TREE_REFRESH_SELECTED_ITEM);

    refreshItem.addSelectionListener(new RefreshSelectedItemListener(this));
  }

  /**
   * This group checks hasFeature rather than isFeatureVisible before adding the copy item.
   */
  private void addCopyCollectionsItem(Menu menu) {
    if (!AppInfo.hasFeature(Feature.COPY_CONNECTION_TREE_ITEMS)) return;
    final AcceleratorMenuItem copyAllCollectionsItem =
        new AcceleratorMenuItem(menu, SWT.NONE);
    copyAllCollectionsItem.initialize();
    copyAllCollectionsItem.setText("&Copy Collections");

    ShortcutHints.applyShortcut(copyAllCollectionsItem, 
        Action2.MAIN_MENU_COLLECTION_COPY);

    copyAllCollectionsItem.addSelectionListener(new CopyCollectionsListener(this));
  }

  /**
   * Generic push item whose enabled state is passed in; used for Add Collection.
   */
  private void addTextItem(Menu menu, String text, boolean alwaysInUse) {
    final AcceleratorMenuItem copyAllCollectionsItem =
        new AcceleratorMenuItem(menu, SWT.PUSH);
    copyAllCollectionsItem.setText(text);
    copyAllCollectionsItem.initialize();
    copyAllCollectionsItem.setEnabled(alwaysInUse);

    copyAllCollectionsItem.addSelectionListener(new TextItemListener(this));
  }

  /**
   * Disabled when every selected database is inaccessible, through copyDisabled from
   * getDatabaseMenuState.
   */
  private void addCopyDatabaseItem(Menu menu, DisplayOptions displayOptions) {
    if (!AppInfo.hasFeature(Feature.COPY_CONNECTION_TREE_ITEMS)) return;
    final AcceleratorMenuItem copyAllCollectionsItem =
        new AcceleratorMenuItem(menu, SWT.NONE);
    copyAllCollectionsItem.initialize();
    copyAllCollectionsItem.setText("Copy " + 
        TextUtils2.pluralize("Database", !displayOptions.multipleSelected));

    ShortcutHints.applyShortcut(copyAllCollectionsItem, 
        Action2.MAIN_MENU_DATABASE_COPY_DATABASES);

    copyAllCollectionsItem.setEnabled(!displayOptions.copyDisabled);
    copyAllCollectionsItem.addSelectionListener(new CopyDatabasesListener(this));
  }

  /**
   * Copies everything in the database through CopyAllCollectionsListener; it has no shortcut hint
   * and is disabled by the same copyDisabled flag.
   */
  private void addCopyAllCollectionsItem(Menu menu, DisplayOptions displayOptions) {
    if (!AppInfo.hasFeature(Feature.COPY_CONNECTION_TREE_ITEMS)) return;
    final AcceleratorMenuItem copyAllCollectionsItem =
        new AcceleratorMenuItem(menu, SWT.NONE);
    copyAllCollectionsItem.initialize();
    copyAllCollectionsItem.setText("&Copy All Collections/Views/Buckets");

    copyAllCollectionsItem.setEnabled(!displayOptions.copyDisabled);
    copyAllCollectionsItem.addSelectionListener(new CopyAllCollectionsListener(this));
  }

  private void addCopyViewsItem(Menu menu) {
    if (!AppInfo.hasFeature(Feature.COPY_CONNECTION_TREE_ITEMS)) return;
    final AcceleratorMenuItem copyViewsItem =
        new AcceleratorMenuItem(menu, SWT.NONE);
    copyViewsItem.initialize();
    copyViewsItem.setText("&Copy Views");

    ShortcutHints.applyShortcut(copyViewsItem, 
        Action2.MAIN_MENU_COLLECTION_COPY);

    copyViewsItem.addSelectionListener(new CopyViewsListener(this));
  }

  private void addCopyBucketItem(Menu menu) {
    if (!AppInfo.hasFeature(Feature.COPY_CONNECTION_TREE_ITEMS)) return;

    final AcceleratorMenuItem copyItem =
        new AcceleratorMenuItem(menu, SWT.NONE);
    copyItem.initialize();
    copyItem.setText("&Copy Bucket(s)");

    ShortcutHints.applyShortcut(copyItem, 
        Action2.MAIN_MENU_GRIDFS_COPY);

    copyItem.addSelectionListener(new CopyBucketsListener(this));
  }

  private void addAddBucketItem(Menu menu) {
    if (!AppInfo.hasFeature(Feature.GRIDFS_BUCKET_MANAGEMENT)) return;

    final AcceleratorMenuItem addBucketItem =
        new AcceleratorMenuItem(menu, SWT.PUSH);
    addBucketItem.setText("&Add Bucket...");
    addBucketItem.initialize();

    addBucketItem.addSelectionListener(new AddBucketListener(this));
  }

  /**
   * The label reads Indexes for a multi-selection and Index otherwise.
   */
  private void addDropIndexItem(Menu menu, DisplayOptions displayOptions) {
    final AcceleratorMenuItem dropIndexItem =
        new AcceleratorMenuItem(menu, SWT.PUSH);
    dropIndexItem.setText("&Drop " + (displayOptions.multipleSelected
        ? "Indexes"
        : "Index"));

    ShortcutHints.applyShortcut(dropIndexItem, 
        Action2.MAIN_MENU_INDEX_DROP);

    dropIndexItem.initialize();
    dropIndexItem.addSelectionListener(new DropIndexesListener(this));
  }

  /**
   * The listener receives the options object, so it can read the same indexVisible value the label
   * was chosen from.
   */
  private void addHideIndexItem(Menu menu, DisplayOptions displayOptions) {
    final AcceleratorMenuItem hideIndexItem =
        new AcceleratorMenuItem(menu, SWT.PUSH);
    if (displayOptions.indexVisible) {
      hideIndexItem.setText("&Hide Index");
    } else {
      hideIndexItem.setText("&Unhide Index");
    }
    hideIndexItem.initialize();
    hideIndexItem.addSelectionListener(new ToggleIndexHiddenListener(this, displayOptions));
  }

  private AcceleratorMenuItem addEditIndexItem(Menu menu) {
    final AcceleratorMenuItem editIndexItem = 
        new AcceleratorMenuItem(menu, SWT.PUSH);
    editIndexItem.setText("&Edit Index");
    editIndexItem.initialize();

    ShortcutHints.applyShortcut(editIndexItem, 
        Action2.MAIN_MENU_INDEX_EDIT);

    editIndexItem.addSelectionListener(new EditIndexListener(this));
    return editIndexItem;
  }

  /**
   * Generic push item bound to CustomItemListener; every caller passes an Add Index label.
   */
  private AcceleratorMenuItem addCustomItem(Menu menu, String text) {
    final AcceleratorMenuItem item = 
        new AcceleratorMenuItem(menu, SWT.PUSH);
    item.setText(text);
    item.initialize();
    item.addSelectionListener(new CustomItemListener(this));
    return item;
  }

  private void addCopyIndexItem(Menu menu, DisplayOptions displayOptions) {
    if (!AppInfo.hasFeature(Feature.COPY_CONNECTION_TREE_ITEMS)) return;
    final AcceleratorMenuItem copyIndexItem =
        new AcceleratorMenuItem(menu, SWT.NONE);
    copyIndexItem.initialize();
    copyIndexItem.setText("Copy " + (displayOptions.multipleSelected
        ? "&Indexes"
        : "&Index"));

    ShortcutHints.applyShortcut(copyIndexItem, 
        Action2.MAIN_MENU_INDEX_COPY);

    copyIndexItem.addSelectionListener(new CopyIndexesListener(this));
  }

  private void addOpenDirectConnectionItem(Menu menu) {
    final AcceleratorMenuItem openConnectionItem =
        new AcceleratorMenuItem(menu, SWT.PUSH);
    openConnectionItem.setText("Open Direct Connection");
    openConnectionItem.initialize();
    openConnectionItem.addSelectionListener(new OpenDirectConnectionListener(this));
  }

  private void addAddStoredFunctionItem(Menu menu) {
    final AcceleratorMenuItem addFunctionItem =
        new AcceleratorMenuItem(menu, SWT.PUSH);
    addFunctionItem.setText("&Add Stored Function");
    addFunctionItem.initialize();

    // Adding a stored function reloads the stored-functions panel for the single selected node.
    addFunctionItem.addSelectionListener(
        SelectionListener.widgetSelectedAdapter(selectionEvent ->
            refreshSelectedDetails()
        )
    );
  }

  private void addRemoveFunctionItem(Menu menu, DisplayOptions displayOptions) {
    final AcceleratorMenuItem removeFunctionItem =
        new AcceleratorMenuItem(menu, SWT.PUSH);
    removeFunctionItem.setText("&Remove " +
        TextUtils2.pluralize("Function",
            !displayOptions.multipleSelected) + "...");
    removeFunctionItem.initialize();

    removeFunctionItem.addSelectionListener(
        SelectionListener.widgetSelectedAdapter(selectionEvent ->
            removeFunctions()
        )
    );
  }

  private void addRenameFunctionItem(Menu menu) {
    final AcceleratorMenuItem renameFunctionItem =
        new AcceleratorMenuItem(menu, SWT.PUSH);
    renameFunctionItem.setText("Re&name Function");
    renameFunctionItem.initialize();

    renameFunctionItem.addSelectionListener(
        SelectionListener.widgetSelectedAdapter(selectionEvent ->
            renameFunction()
        )
    );
  }

  private AcceleratorMenuItem addEditFunctionItem(Menu menu, DisplayOptions displayOptions) {
    final AcceleratorMenuItem editFunctionItem =
        new AcceleratorMenuItem(menu, SWT.PUSH);
    editFunctionItem.setText("&Edit " +
        TextUtils2.pluralize("Function",
            !displayOptions.multipleSelected));
    editFunctionItem.initialize();

    editFunctionItem.addSelectionListener(
        SelectionListener.widgetSelectedAdapter(selectionEvent ->
            passSelectedNames()
        )
    );
    return editFunctionItem;
  }

  private void addAddUserItem(Menu menu) {
    final AcceleratorMenuItem addUserItem =
        new AcceleratorMenuItem(menu, SWT.PUSH);
    addUserItem.setText("&Add User...");
    addUserItem.initialize();

    addUserItem.addSelectionListener(
        SelectionListener.widgetSelectedAdapter(selectionEvent ->
            editView()
        )
    );
  }

  private void addDropUserItem(Menu menu, DisplayOptions displayOptions) {
    final AcceleratorMenuItem dropUserItem =
        new AcceleratorMenuItem(menu, SWT.PUSH);
    dropUserItem.setText("&Drop " +
        TextUtils2.pluralize("User", !displayOptions.multipleSelected) + "...");
    dropUserItem.initialize();

    dropUserItem.addSelectionListener(
        SelectionListener.widgetSelectedAdapter(selectionEvent ->
            dropUsers()
        )
    );
  }

  private void addEditUserItem(Menu menu) {
    final AcceleratorMenuItem editUserItem =
        new AcceleratorMenuItem(menu, SWT.PUSH);
    editUserItem.setText("&Edit User...");
    editUserItem.initialize();

    editUserItem.addSelectionListener(
        SelectionListener.widgetSelectedAdapter(selectionEvent ->
            editUser()
        )
    );
  }

  private AcceleratorMenuItem addShowUsersItem(Menu menu, DisplayOptions displayOptions) {
    final AcceleratorMenuItem openSelectedUsersItem =
        new AcceleratorMenuItem(menu, SWT.PUSH);
    openSelectedUsersItem.initialize();
    openSelectedUsersItem.setText("Show &" 
        + TextUtils2.pluralize("User", !displayOptions.multipleSelected));

    openSelectedUsersItem.addSelectionListener(
        SelectionListener.widgetSelectedAdapter(selectionEvent ->
            openSelected()
        )
    );
    return openSelectedUsersItem;
  }

  private void addAddRoleItem(Menu menu) {
    final AcceleratorMenuItem addRoleItem =
        new AcceleratorMenuItem(menu, SWT.PUSH);
    addRoleItem.setText("&Add Role...");
    addRoleItem.initialize();

    addRoleItem.addSelectionListener(
        SelectionListener.widgetSelectedAdapter(selectionEvent ->
            addRole()
        )
    );
  }

  private void addRemoveRoleItem(Menu menu, DisplayOptions displayOptions) {
    final AcceleratorMenuItem removeRolesItem =
        new AcceleratorMenuItem(menu, SWT.PUSH);
    removeRolesItem.setText("&Remove " +
        TextUtils2.pluralize("Role", !displayOptions.multipleSelected) + "...");
    removeRolesItem.initialize();

    removeRolesItem.addSelectionListener(
        SelectionListener.widgetSelectedAdapter(selectionEvent ->
            removeRoles()
        )
    );
  }

  private void addEditRoleItem(Menu menu) {
    final AcceleratorMenuItem editRoleItem =
        new AcceleratorMenuItem(menu, SWT.PUSH);
    editRoleItem.setText("&Edit/View Role...");
    editRoleItem.initialize();

    editRoleItem.addSelectionListener(
        SelectionListener.widgetSelectedAdapter(selectionEvent ->
            editRole()
        )
    );
  }

  private AcceleratorMenuItem addShowRolesItem(Menu menu, DisplayOptions displayOptions) {
    final AcceleratorMenuItem openSelectedRolesItem =
        new AcceleratorMenuItem(menu, SWT.PUSH);
    openSelectedRolesItem.initialize();
    openSelectedRolesItem.setText("Show &" 
        + TextUtils2.pluralize("Role", !displayOptions.multipleSelected));

    openSelectedRolesItem.addSelectionListener(
        SelectionListener.widgetSelectedAdapter(selectionEvent ->
            openSelected()
        )
    );
    return openSelectedRolesItem;
  }

  /**
   * Returns without adding anything when neither direction is enabled or the SQL_MIGRATION feature
   * is missing. Otherwise it adds a cascade with two entries, each enabled by its own flag, plus
   * optional separators before and after.
   */
  private void addSqlMigrationMenu(Menu menu, 
      DisplayOptions displayOptions, boolean separator, boolean separatorAfter) {
    if (!(
          displayOptions.sqlToMongoEnabled
          ||
          displayOptions.mongoToSqlEnabled
         )) return;
    if (!AppInfo.hasFeature(Feature.SQL_MIGRATION)) return;

    if (separator) new MenuItem(menu, SWT.SEPARATOR);
    final AcceleratorMenuItem sqlMigration =
        new AcceleratorMenuItem(menu, SWT.CASCADE);
    sqlMigration.initialize();
    sqlMigration.setText("&SQL Migration");
    if (edition.equals("B") &&
        !AppInfo.hasFeature(Feature.SQL_MIGRATION)) {
      sqlMigration.setEnabled(false);
      sqlMigration.setToolTipText("This tool is available from Studio 3T " + 
          Feature.SQL_MIGRATION.minimumEnablingEdition().displayString());
    }

    final Menu submenu = new Menu(menu);
    sqlMigration.setMenu(submenu);

    final AcceleratorMenuItem sqlToMongoMigration =
        new AcceleratorMenuItem(submenu, SWT.NONE);
    sqlToMongoMigration.initialize();
    sqlToMongoMigration.setText("SQL \u2192 MongoDB Migration");

    sqlToMongoMigration.addSelectionListener(new SqlToMongoMigrationListener(this));
    sqlToMongoMigration.setEnabled(displayOptions.sqlToMongoEnabled);

    final AcceleratorMenuItem mongoToSqlMigration =
        new AcceleratorMenuItem(submenu, SWT.NONE);
    mongoToSqlMigration.initialize();
    mongoToSqlMigration.setText(
        "MongoDB \u2192 SQL Migration");

    mongoToSqlMigration.addSelectionListener(new MongoToSqlMigrationListener(this));

    mongoToSqlMigration.setEnabled(displayOptions.mongoToSqlEnabled);
    if (separatorAfter) new MenuItem(menu, SWT.SEPARATOR);
  }

  /**
   * Added only for a single selected DataSourceNode whose connection exists and is open. Starring
   * depends on its feature flag. Aliases and notes are not offered for connection nodes. The
   * Aliases / Notes cascade is disposed again when none of its entries was created.
   */
  private void addItemActionsMenu(Menu menu, 
      DisplayOptions displayOptions, boolean separator, boolean separatorAfter) {
    final Object selectedElement = getSingleSelected();

    if (selectedElement instanceof DataSourceNode) {
      final DataSourceNode mongoNode = (DataSourceNode) selectedElement;

      final Connection3 connectionView = mongoNode.getConnection();

      if ((connectionView == null) || connectionView.isClosed()) return;

      if (separator) new MenuItem(menu, SWT.SEPARATOR);

      if (FeatureFlags.STARRED_ITEMS.isEnabled()) {
        final AcceleratorMenuItem starredItem =
            new AcceleratorMenuItem(menu, SWT.PUSH);
        // A null isStarred is treated as not starred.
        starredItem.setText(mongoNode.isStarred() != null && mongoNode.isStarred() ?
            "Remove from Starred" : "Add to Starred");
        starredItem.initialize();

        starredItem.addSelectionListener(new ToggleStarredListener(this, mongoNode));
      }

      final AcceleratorMenuItem aliasesAndNotes =
          new AcceleratorMenuItem(menu, SWT.CASCADE);
      aliasesAndNotes.initialize();
      aliasesAndNotes.setText("Aliases / Notes");

      final Menu submenu = new Menu(menu);
      aliasesAndNotes.setMenu(submenu);

      if (FeatureFlags.ITEM_ALIASES.isEnabled() &&
          !(selectedElement instanceof ConnectionNode) &&
          AppInfo.hasFeature(Feature.ITEM_ALIAS)) {
        final AcceleratorMenuItem changeAlias =
            new AcceleratorMenuItem(submenu, SWT.PUSH);
        changeAlias.setText(mongoNode.getAlias() == null
            ? "Add Alias"
            : "Edit Alias");
        changeAlias.initialize();

        changeAlias.addSelectionListener(new EditAliasListener(this, mongoNode));

        if (mongoNode.getAlias() != null) {
          final AcceleratorMenuItem removeAliasItem =
              new AcceleratorMenuItem(submenu, SWT.PUSH);
          removeAliasItem.setText("Remove Alias");
          removeAliasItem.initialize();

          removeAliasItem.addSelectionListener(
              new RemoveAliasListener(this));

          addRunnableItem(submenu, "Copy Alias", this::copyAlias);
        }
      }

      if (FeatureFlags.ITEM_ANNOTATIONS.isEnabled() 
          &&
          !(selectedElement instanceof ConnectionNode) 
          && AppInfo.hasFeature(Feature.ITEM_ANNOTATIONS)) {
        final AcceleratorMenuItem changeNotes =
            new AcceleratorMenuItem(submenu, SWT.PUSH);
        changeNotes.setText(mongoNode.getNote() == null
            ? "Add Note"
            : "Edit Note");
        changeNotes.initialize();

        changeNotes.addSelectionListener(new EditNoteListener(this, mongoNode));

        if (mongoNode.getNote() != null) {
          final AcceleratorMenuItem removeNoteItem =
              new AcceleratorMenuItem(submenu, SWT.PUSH);
          removeNoteItem.setText("Remove Note");
          removeNoteItem.initialize();

          removeNoteItem.addSelectionListener(
              new RemoveNoteListener(this));

          addRunnableItem(submenu, "Copy Note", this::copyAnnotations);
        }
      }

      if (FeatureFlags.ITEM_LABELS.isEnabled()) {
        final AcceleratorMenuItem addLabels =
            new AcceleratorMenuItem(submenu, SWT.PUSH);
        addLabels.setText("Add Labels");
        addLabels.initialize();

        addLabels.addSelectionListener(new AddLabelsListener(this));
      }

      // Removes the empty cascade so the menu does not show a submenu with no entries.
      if (submenu.getItemCount() == 0) aliasesAndNotes.dispose();

      if (separatorAfter) new MenuItem(menu, SWT.SEPARATOR);
    }
  }

  @Override
  protected void populateMenu(Menu parent) {
    for (MenuItem menuItem : parent.getItems())
      menuItem.dispose();
    Object[] objects = getSelectedData();

    if ((objects != null) && (objects.length != 0)) {
      var firstNode = (DataSourceNode) objects[0];
      if (firstNode instanceof t3.utils.opentree.ViewNode) {
        addFunctionMenuItems(parent);
      } else if (firstNode instanceof t3.utils.opentree.CollectionNode) {
        addCollectionMenuItems(parent);
      } else if (firstNode instanceof DatabaseNode) {
        addCommonMenuItems(parent);
      } else if (firstNode instanceof ConnectionNode) {
        fillDatabaseMenu(parent);
      } else if (firstNode instanceof t3.utils.opentree.ViewSource) {
        addViewMenuItems(parent);
      } else if (firstNode instanceof IndexGroupNode) {
        fillIndexMenu(parent);
      } else if (firstNode instanceof IndexNode) {
        fillDocumentMenu(parent);
      } else if (firstNode instanceof ReplicaMemberNode) {
        fillFunctionMenu(parent);
      } else if (firstNode instanceof t3.utils.opentree.folders.SystemCollectionsFolder) {
        fillSimpleMenu(parent);
      } else if (firstNode instanceof CollectionsFolder) {
        fillCollectionMenu(parent);
      } else if (firstNode instanceof ViewsFolder) {
        fillViewMenu(parent);
      } else if (firstNode instanceof BucketsFolder) {
        fillBucketMenu(parent);
      } else if (firstNode instanceof GridFsBucketNode) {
        addBucketMenuItems(parent);
      } else if (firstNode instanceof FunctionsFolder) {
        fillStoredFunctionMenu(parent);
      } else if (firstNode instanceof FunctionItem) {
        fillUserMenu(parent);
      } else if (firstNode instanceof UsersNode) {
        fillObjectMenu(parent);
      } else if (firstNode instanceof UserItem) {
        fillSetMenu(parent);
      } else if (firstNode instanceof t3.utils.opentree.folders.GroupNode) {
        fillRoleMenu(parent);
      } else if (firstNode instanceof RoleItem) {
        fillPrivilegeMenu(parent);
      } else if (firstNode instanceof t3.utils.opentree.CollectionHistoryNode collectionHistory) {
        final AcceleratorMenuItem openCollectionHistory =
            new AcceleratorMenuItem(parent, SWT.NONE);
        openCollectionHistory.setText("Open Collection History");
        openCollectionHistory.initialize();

        openCollectionHistory.addSelectionListener(
            new OpenCollectionHistoryListener(this, collectionHistory));
      }
    } else {
      addConnectMenuItems(parent);
    }

    var allConnectionViews = getAllConnections();

    // Distinct connections of the selected nodes. Replica members are left out, so selecting only
    // a member does not enable Disconnect.
    var selectedConnectionViews =
        Arrays.stream(objects)
        .filter(it -> it instanceof DataSourceNode)
        .map(DataSourceNode.class::cast)
        .filter(node -> !(node instanceof ReplicaMemberNode))
        .map(DataSourceNode::getConnection)
        .collect(Collectors.toSet());

    AcceleratorMenuItem refreshAll =
        new AcceleratorMenuItem(parent, SWT.NONE);
    refreshAll.setText("&Refresh All");
    refreshAll.initialize();
    refreshAll.setEnabled(!allConnectionViews.isEmpty());
    ShortcutHints.applyShortcut(refreshAll, Action2.CONNECTION_TREE_REFRESH_ALL);
    refreshAll.addSelectionListener(new RefreshAllListener(this));

    // The apply callback re-checks the licence, sets the colour on every selected object, then
    // refreshes the viewer, the panels and the window's tabs. The initial colour is the single
    // selected node's colour, or the tree's foreground when it has none or when several nodes are
    // selected.
    if ((AppInfo.hasFeature(Feature.CONNECTION_COLORING)) && (!selectedConnectionViews.isEmpty())) {
      Images.colorPicker(parent,
          t -> {
            if (!AppInfo.checkFeature(parent.getShell(), 
                Feature.CONNECTION_COLORING)) return;
            for (Object obj : objects)
              ((DataSourceNode) obj).setColor(t);
            ConnectionTree.this.treeViewer.refresh();
            ConnectionTree.this.refreshPanels();
            ConnectionTree.this.appWindow.refreshTabsFromModel();
          },
          () -> {
            Color selectedColor = null;
            if (objects.length == 1) {
              selectedColor =
                  ((DataSourceNode) getSelectedData()[0]).getColor();
            }
            if (selectedColor == null) {
              selectedColor = tree.getForeground();
            }
            return selectedColor;
          });
    }

    // This separator always splits the navigation items from the disconnect group.
    new MenuItem(parent, SWT.SEPARATOR);

    AcceleratorMenuItem disconnect =
        new AcceleratorMenuItem(parent, SWT.NONE);
    // "Disconnect" when exactly one connection is involved, otherwise "Disconnect Selected".
    disconnect.setText(
        selectedConnectionViews.size() == 1 ? "Disconnect" : "Disconnect Selected");
    disconnect.initialize();
    disconnect.setEnabled(!selectedConnectionViews.isEmpty());
    ShortcutHints.applyShortcut(disconnect, 
        Action2.CONNECTION_TREE_DISCONNECT);
    disconnect.addSelectionListener(new DisconnectSelectedListener(this));

    AcceleratorMenuItem disconnectOthers =
        new AcceleratorMenuItem(parent, SWT.NONE);
    disconnectOthers.setText("Disconnect Others");
    disconnectOthers.initialize();
    // Enabled only when some but not all open connections are selected. Example: three open and
    // one selected enables it; all three selected disables it.
    disconnectOthers.setEnabled((selectedConnectionViews.size() > 0) &&
                                (selectedConnectionViews.size() < allConnectionViews.size()));
    disconnectOthers.addSelectionListener(
        new DisconnectOthersListener(this,
            allConnectionViews,
            selectedConnectionViews
        )
    );

    AcceleratorMenuItem disconnectAll =
        new AcceleratorMenuItem(parent, SWT.NONE);
    disconnectAll.setText("Disconnect All");
    disconnectAll.initialize();
    disconnectAll.setEnabled((!allConnectionViews.isEmpty()));
    disconnectAll.addSelectionListener(new DisconnectAllListener(this, allConnectionViews));
  }

  /**
   * Disconnects the connections of the selected nodes through refreshItems, then pushes the new
   * connection list to every panel.
   */
  final void refreshMenuItems() {
    refreshItems(getSelectedData());
    updatePanels();
  }

  /**
   * Created once, so addPendingTask always hands the window the same Runnable instance.
   */
  private final Runnable menuRefresh = this::refreshMenuItems;

  /** Has the window refresh the tree's items again after each licence change. */
  void addPendingTask() {
    appWindow.addPendingTask(menuRefresh);
  }

  /**
   * Each panel receives its own freshly built list from getAllConnections, dataPanels first and
   * editorPanels after.
   */
  private void updatePanels() {
    for (ConnectionTreeListener panel : (Set<ConnectionTreeListener>) this.dataPanels) {
      panel.updateConnections(getAllConnections());
    }

    for (ConnectionTreeListener panel : (Set<ConnectionTreeListener>) this.editorPanels) {
      panel.updateConnections(getAllConnections());
    }
  }

  public void refreshPanels() {
    updatePanels();
  }

  /**
   * A panel answering -1 to checkItemRemoved is collected first and disposed after both loops, so
   * no tab is disposed while the sets are being iterated. Only AggregationComposite and
   * EditorComposite panels have a tab item closed; other collected panels are left alone.
   */
  public void disposePanelsFor(Connection3 connectionView, String itemFullName) {
    // panels that answer -1 for the item get their tab closed
    final List panelsToBeDisposed = new ArrayList();

    for (ConnectionTreeListener panel : (Set<ConnectionTreeListener>) this.dataPanels) {
      if (panel.checkItemRemoved(connectionView, itemFullName) == -1) {
        panelsToBeDisposed.add(panel);
      }
    }

    for (ConnectionTreeListener panel : (Set<ConnectionTreeListener>) this.editorPanels) {
      if (panel.checkItemRemoved(connectionView, itemFullName) == -1) {
        panelsToBeDisposed.add(panel);
      }
    }

    for (Object panel : panelsToBeDisposed) {
      if (panel instanceof AggregationComposite) {
        ((AggregationComposite) panel).getTabItem().dispose();
      } else if (panel instanceof EditorComposite) {
        ((EditorComposite) panel).getTabItem().dispose();
      }
    }
  }

  public void dispatchChange(Connection3 connectionView, DatabaseNode databaseSource,
      NamedItem collectionSource, String functionName) {
    // Listeners are notified in registration order. A listener that is not a ConnectionTreeListener fails
    // the cast here.
    changeListeners.forEach((Consumer<ConnectionTreeListener>) t -> t.itemChanged(
        connectionView, databaseSource, collectionSource, functionName));
  }

    /**
     * Notifies the listeners that an item changed.
     */
    public void fireItemChanged(DataSourceNode dataSourceNode) {
        // A database is reported with a null collection name, and any NamedItem with its database
        // and name. Other node types notify nobody.
        if (dataSourceNode instanceof DatabaseNode) {
            DatabaseNode n = (DatabaseNode) dataSourceNode;
            listeners.forEach(l -> l.onItemChanged(n.getConnection(), n.getName(), null));
        } else if (dataSourceNode instanceof NamedItem) {
            NamedItem n = (NamedItem) dataSourceNode;
            listeners.forEach(l -> l.onItemChanged(n.getConnection(), n.getDatabaseName(), n.getName()));
        }
    }

    /**
     * Disconnects the connection of the given item.
     *
     * @param object the item
     */
    private void refreshItem(Object object) {
        // Wraps the single object into an array for refreshItems. editAlias and clearAlias pass a
        // DataSourceNode, so they use the overload taking DataSourceNode.
        refreshItems(new Object[]{object});
    }

    /**
     * Disconnects the connections of the given items.
     *
     * @param selection the items
     */
    private void refreshItems(Object[] selection) {
        // Placeholders and non-source items are dropped. Collecting into a set disconnects each
        // connection once, even when several of its items are selected.
        Arrays.stream(selection)
                .filter(DataSourceNode.class::isInstance)
                .map(DataSourceNode.class::cast)
                .filter(x -> ! (x instanceof TreeData))
                .map(DataSourceNode::getConnection)
                .collect(Collectors.toSet())
                .forEach(appWindow.getController()::disconnect);
    }

    /**
     * Disconnects the open connections that are not in the given set.
     */
    void removeMissingConnections(List connectionsAvantScan, Set connectionsApresScan) {
        // Every element must be a Connection3. Only connections missing from the set are
        // disconnected, and the panels update even when none did.
        for (Connection3 cnx : (List<Connection3>) connectionsAvantScan) {
            // Membership uses the set's own contains semantics; updatePanels below runs even when
            // nothing was disconnected.
            if (!connectionsApresScan.contains(cnx)) {
                appWindow.getController().disconnect(cnx);
            }
        }
        updatePanels();
    }

    /**
     * Only a DataSourceNode is expanded, through the controller, together with its connection.
     */
    public void expandSelected() {
        Object firstSelected = getFirstSelected();
        if (! (firstSelected instanceof DataSourceNode)) {
            return;
        }
        appWindow.getController().expand(((DataSourceNode) firstSelected).getConnection(), firstSelected);
    }

    /**
     * The first selected node must be a DataSourceNode or null. Null is passed to the controller
     * as both the connection and the node.
     */
    public void collapseSelected() {
        Object firstSelected = getFirstSelected();
        Connection3 cnx = (firstSelected != null ? ((DataSourceNode) firstSelected).getConnection() : null);
        appWindow.getController().collapse(cnx, firstSelected);
    }

    /**
     * Builds the Server Info submenu for the first selected node, which must be a DataSourceNode.
     * In MULTIPLE cluster mode with more than one MemberHostPort, charts, status and build info
     * become per-host submenus. Otherwise each is a single entry.
     */
    private void addServerInfoMenu(Menu parentMenu) {
        t3.utils.gui.AcceleratorMenuItem serverInfoItem = new t3.utils.gui.AcceleratorMenuItem(parentMenu, SWT.CASCADE);
        serverInfoItem.setText("Server In&fo");
        serverInfoItem.initialize();
        Menu submenu = new Menu(parentMenu);
        serverInfoItem.setMenu(submenu);

        DataSourceNode source = ((DataSourceNode) this.getFirstSelected());

        List connections = source.getConnection().getHosts();
        List hostPorts = (List)connections.stream().filter(e -> e instanceof MemberHostPort).collect(Collectors.toList());
        // The count uses only MemberHostPort entries, while the loop below lists every host from
        // getHosts.
        if (source.getConnection().getClusterConnectionMode().equals(ClusterConnectionMode.MULTIPLE) && hostPorts.size() > 1) {
            Menu chartsMenu = null;
            if (AppInfo.hasFeature(Feature.SERVER_STATUS_CHARTS)) {
                t3.utils.gui.AcceleratorMenuItem charts = new t3.utils.gui.AcceleratorMenuItem(submenu, SWT.CASCADE);
                chartsMenu = new Menu(submenu);
                charts.setText("Server Status &Charts");
                charts.setMenu(chartsMenu);
            }
            t3.utils.gui.AcceleratorMenuItem status = new t3.utils.gui.AcceleratorMenuItem(submenu, SWT.CASCADE);
            Menu statusMenu = new Menu(submenu);
            status.setText("Server Stat&us");
            status.setMenu(statusMenu);
            t3.utils.gui.AcceleratorMenuItem buildInfo = new t3.utils.gui.AcceleratorMenuItem(submenu, SWT.CASCADE);
            Menu buildInfoMenu = new Menu(submenu);
            buildInfo.setText("Server &Build Info");
            buildInfo.setMenu(buildInfoMenu);
            // chartsMenu is null when the charts feature is missing, so the feature is checked
            // again before each charts item is created.
            for (HostPort connection : ((List<HostPort>)connections)) {
                if (AppInfo.hasFeature(Feature.SERVER_STATUS_CHARTS)) {
                    MenuItem ci = new MenuItem(chartsMenu, SWT.PUSH);
                    ci.setText((connection.getDisplayName()));
                    ci.addSelectionListener(new HostChartsListener(this, connection));
                }
                MenuItem si = new MenuItem(statusMenu, SWT.PUSH);
                si.setText((connection.getDisplayName()));
                si.addSelectionListener(new HostStatusListener(this, connection));
                MenuItem bi = new MenuItem(buildInfoMenu, SWT.PUSH);
                bi.setText(connection.getDisplayName());
                bi.addSelectionListener(new HostBuildInfoListener(this, connection));
            }
        } else {
            if (AppInfo.hasFeature(Feature.SERVER_STATUS_CHARTS)) {
                MenuItem charts = new MenuItem(submenu, SWT.PUSH);
                charts.setText("Server Status &Charts");
                charts.addSelectionListener(new ServerChartsListener(this));
            }

            MenuItem status = new MenuItem(submenu, SWT.PUSH);
            status.setText("Server Stat&us");
            status.addSelectionListener(new ServerStatusListener(this));

            MenuItem buildInfo = new MenuItem(submenu, SWT.PUSH);
            buildInfo.setText("Server &Build Info");
            buildInfo.addSelectionListener(new ServerBuildInfoListener(this));
        }
    }

    /**
     * All-or-nothing. Only nodes whose class is exactly CollectionNode count, so subclasses make
     * the whole result empty. Null entries and placeholders are skipped. Example: [collection a,
     * placeholder b, view c] gives an empty list because of c.
     */
    List<CollectionNode> getCollectionItems() {
        List<CollectionNode> result = new ArrayList();
        Object[] selection = getSelectedData();
        if (selection == null || selection.length == 0) {
            return Collections.emptyList();
        }
        if (!allSameConnection(selection)) {
            return Collections.emptyList();
        }
        for (Object obj : selection) {
            if (obj == null) continue;
            if (obj.getClass().equals(CollectionNode.class)) {
                CollectionNode collection = (CollectionNode) obj;
                if (collection.isPlaceholder()) continue;
                result.add(collection);
                continue;
            }
            return Collections.emptyList();
        }
        return result;
    }

    /**
     * Same rules as getCollectionItems with instanceof ViewSource, so subclasses are accepted.
     */
    List<ViewSource> getViewItems() {
        List<ViewSource> result = new ArrayList();
        Object[] selection = getSelectedData();
        if (selection == null || selection.length == 0) {
            return Collections.emptyList();
        }
        if (!allSameConnection(selection)) {
            return Collections.emptyList();
        }
        for (Object obj : selection) {
            if (obj instanceof ViewSource) {
                ViewSource vw = (ViewSource) obj;
                if (vw.isPlaceholder()) continue;
                result.add(vw);
                continue;
            }
            return Collections.emptyList();
        }
        return result;
    }

    /**
     * All-or-nothing: one item that is not a GridFsBucketNode empties the result; hidden buckets are
     * skipped.
     */
    List<GridFsBucketNode> getBucketItems() {
        // A selection spread over connections also gives an empty list, before any node is looked
        // at.
        List<GridFsBucketNode> result = new ArrayList();
        Object[] selection = getSelectedData();
        if (selection == null || selection.length == 0) {
            return Collections.emptyList();
        }
        if (!allSameConnection(selection)) {
            return Collections.emptyList();
        }
        for (Object obj : selection) {
            if (obj instanceof GridFsBucketNode) {
                GridFsBucketNode bucket = (GridFsBucketNode) obj;
                if (bucket.isPlaceholder()) continue;
                result.add(bucket);
                continue;
            }
            return Collections.emptyList();
        }
        return result;
    }

    /**
     * Same all-or-nothing rule for indexes. Hidden indexes are skipped rather than failing the
     * result.
     */
    List<IndexNode> getIndexItems() {
        List<IndexNode> result = new ArrayList();
        Object[] selection = getSelectedData();
        if (selection == null || selection.length == 0) {
            return Collections.emptyList();
        }
        if (!allSameConnection(selection)) {
            return Collections.emptyList();
        }
        for (Object obj : selection) {
            if (obj instanceof IndexNode) {
                IndexNode index = (IndexNode) obj;
                if (index.isHidden()) continue;
                result.add(index);
                continue;
            }
            return Collections.emptyList();
        }
        return result;
    }

    /**
     * Databases only, all from one connection; no placeholder check applies to databases.
     */
    List<DatabaseNode> getDatabaseItems() {
        Object[] selection = getSelectedData();
        if (selection == null || selection.length == 0) {
            return Collections.emptyList();
        }
        if (!allSameConnection(selection)) {
            return Collections.emptyList();
        }
        List<DatabaseNode> result = new ArrayList();
        for (Object obj : selection) {
            if (obj instanceof DatabaseNode) {
                result.add((DatabaseNode) obj);
                continue;
            }
            return Collections.emptyList();
        }
        return result;
    }

    /**
     * DefaultValueMap creates an empty list the first time a connection is looked up, so each
     * connection gets one list with its nodes in input order.
     */
    List<Pair<Connection3, List<DataSourceNode>>> groupByConnection(Collection<DataSourceNode> nodes) {
        final Map<Connection3, List<DataSourceNode>> groupedByCnx = new DefaultValueMap<>(k -> new ArrayList<>());
        nodes.forEach(n -> groupedByCnx.get(n.getConnection()).add(n));

        return groupedByCnx.entrySet().stream()
                .map(e -> new Pair<Connection3, List<DataSourceNode>>(e.getKey(), e.getValue()))
                .collect(Collectors.toList());
    }

    /**
     * Only valid for collections from a single DB
     */
    public void copyCollections() {
        // Replaces the clipboard, then all-or-nothing: a non-collection, or a collection from a
        // database other than the first one's, clears the collections and returns without a
        // notice. The previous copy is already gone by then. Databases are compared by identity.
        if (!AppInfo.checkFeature(tree.getShell(), Feature.COPY_CONNECTION_TREE_ITEMS)) {
            return;
        }
        Object[] selection = getSelectedData();
        if (selection == null || selection.length == 0) {
            return;
        }
        clipboard = new TreeSelectionModel();
        DatabaseNode oneDB = null;

        for (Object obj : selection) {
            if (!(obj instanceof CollectionNode)) {
                clipboard.collections.clear();
                return;
            }
            CollectionNode cu = (CollectionNode) obj;
            clipboard.collections.add(cu);
            if (oneDB == null) {
                oneDB = cu.getDatabase();
            } else if (oneDB != cu.getDatabase()) {
                clipboard.collections.clear();
                return;
            }
        }

        // Shows the how-to notice with a single OK button.
        MessageDialogs.openNotice(appWindow.getShell(), "Copy Collections", "How to copy collections between databases:\n\n" +
                "Right-click your target database, then choose \"Paste Collections\".",
                2, "copy_collections",
                new String[] { IDialogConstants.OK_LABEL}, 0, -1);
    }


    /**
     * Each index is added through addIndexToBuffer. A non-index aborts, and a duplicate index name
     * empties the list and stops. Example: indexes a, b and another a from a second collection
     * leave an empty clipboard after the warning. INDEX_COPIED fires once per index added, and the
     * log entry and notice only follow a full pass.
     */
    public void copyIndexes() {
        if (!AppInfo.checkFeature(tree.getShell(), Feature.COPY_CONNECTION_TREE_ITEMS)) {
            return;
        }
        Object[] selection = getSelectedData();
        if (selection == null || selection.length == 0) {
            return;
        }
        clipboard = new TreeSelectionModel();

        for (Object obj : selection) {
            if (!(obj instanceof IndexNode)) {
                clipboard.indexes.clear();
                return;
            }

            final IndexNode index = (IndexNode) obj;
            final SourceCollectionNode indexItem = new SourceCollectionNode(index.getConnection(), index.getDatabaseName(), index.getCollectionName(), index.getIndexName());
            addIndexToBuffer(clipboard, indexItem);
            if (clipboard.indexes.isEmpty()) {
                return;
            }
            IndexChangeNotifier.getInstance().fireEvent(IndexEventType.INDEX_COPIED);
        }
        ActivityLogger.INSTANCE.logIndexCopy();
        showIndexCopyNotice();
    }

    /**
     * Index names must be unique in the buffer because paste targets one collection. A clash shows
     * a message and clears the whole list, not just the new entry.
     */
    private void addIndexToBuffer(TreeSelectionModel tsModel, SourceCollectionNode indexItem) {
        final Optional<SourceCollectionNode> first = tsModel.getIndexes().stream().filter(idx -> ((SourceCollectionNode) idx).getIndexName().equals(indexItem.getIndexName())).findFirst();
        if (!first.isPresent()) {
            tsModel.getIndexes().add(indexItem);
        } else {
            MessageDialogs.showInfo(appWindow.getShell(), "Operation not allowed", String.format("You are trying to copy indexes with same name [%s]", indexItem.getIndexName()));
            tsModel.getIndexes().clear();
        }
    }

    private void showIndexCopyNotice() {
        MessageDialogs.openNotice(appWindow.getShell(), "Copy indexes",
                          "How to copy indexes between databases:\n\nRight-click your target collection, then choose \"Paste Index\".",
                          DialogIcon.INFORMATION.imageID, "OpenConnectionsTree::notificationAfterCopyingIndexes",
                          new String[] { "OK", "Cancel" },
                          0, 1);
    }

    /**
     * Copy one Index from the given DB.
     *
     * @param cnx        cannot be null, the connection from which we copy indexes
     * @param dbName     the database that contains the collection.
     * @param collection cannot be blank
     * @param indexName  cannot be blank
     */
    public void copyIndex(Connection3 cnx, String dbName, String collection, String indexName) {
        // Needs a connected connection and non-blank names, or it returns silently. The clipboard
        // is new, so the single index cannot clash with an earlier one.
        if (!AppInfo.checkFeature(tree.getShell(), Feature.COPY_CONNECTION_TREE_ITEMS)) {
            return;
        }
        if (null == cnx || ! cnx.isConnected() || StringUtils.isBlank(dbName) || StringUtils.isBlank(collection) || StringUtils.isBlank(indexName)) {
            return;
        }
        clipboard = new TreeSelectionModel();
        final SourceCollectionNode indexItem = new SourceCollectionNode(cnx, dbName, collection, indexName);
        addIndexToBuffer(clipboard, indexItem);
        ActivityLogger.INSTANCE.logIndexCopy();
        showIndexCopyNotice();
    }

    /**
     * Silent when the clipboard holds no indexes or an argument is missing. selectedTargets
     * becomes the target's name list.
     */
    public void pasteIndexes(Connection3 cnx, String dbName, String collection, List<String> selectedTargets) {
        if (CollectionUtils.isNotEmpty(clipboard.getIndexes())) {
            if (null != cnx && StringUtils.isNotBlank(dbName) && StringUtils.isNotBlank(collection) && null != selectedTargets) {
                ActivityLogger.INSTANCE.logIndexPaste();
                appWindow.copyIndexes(clipboard.indexes, new IndexTargetNode(cnx, dbName, collection, selectedTargets));
            }
        }
    }


    /**
     * Like copyCollections, but for ViewNodes. Every node must also be copyable; one that is not
     * clears the list and returns without a notice.
     */
    public void copySystemCollections() {
        if (!AppInfo.checkFeature(tree.getShell(), Feature.COPY_CONNECTION_TREE_ITEMS)) {
            return;
        }
        Object[] selection = getSelectedData();
        if (selection == null || selection.length == 0) {
            return;
        }
        clipboard = new TreeSelectionModel();
        DatabaseNode oneDB = null;

        for (Object obj : selection) {
            if (!(obj instanceof ViewNode)) {
                clipboard.systemCollections.clear();
                return;
            }
            ViewNode cu = (ViewNode) obj;
            if (!cu.isCopyable()) {
                clipboard.systemCollections.clear();
                return;
            }
            clipboard.systemCollections.add(cu);
            if (oneDB == null) {
                oneDB = cu.getDatabase();
            } else if (oneDB != cu.getDatabase()) {
                clipboard.systemCollections.clear();
                return;
            }
        }

        MessageDialogs.openNotice(appWindow.getShell(), "Copy System Collections", "How to copy collections between databases:\n\n" +
                        "Right-click your target database, then choose \"Paste System Collections\".",
                2, "copy_collections",
                new String[] { IDialogConstants.OK_LABEL}, 0, -1);
    }

    /**
     * Only valid for views from a single DB
     */
    public void copyViews() {
        // Same all-or-nothing single-database rule as copyCollections, applied to ViewSource
        // nodes.
        if (!AppInfo.checkFeature(tree.getShell(), Feature.COPY_CONNECTION_TREE_ITEMS)) {
            return;
        }
        Object[] selection = getSelectedData();
        if (selection == null || selection.length == 0) {
            return;
        }
        clipboard = new TreeSelectionModel();
        DatabaseNode oneDB = null;

        for (Object obj : selection) {
            if (!(obj instanceof ViewSource)) {
                clipboard.views.clear();
                return;
            }
            ViewSource cu = (ViewSource) obj;
            clipboard.views.add(cu);
            if (oneDB == null) {
                oneDB = cu.getDatabase();
            } else if (oneDB != cu.getDatabase()) {
                clipboard.views.clear();
                return;
            }
        }

        MessageDialogs.openNotice(appWindow.getShell(), "Copy Views", "How to copy views between databases:\n\n" +
                        "Right-click your target database, then choose \"Paste Views\".",
                2, "copy_collections",
                new String[] { IDialogConstants.OK_LABEL}, 0, -1);
    }

    /**
     * Only valid for buckets from a single DB
     */
    public void copyBuckets() {
        // Same rule again for buckets, which paste as their files and chunks collections.
        if (!AppInfo.checkFeature(tree.getShell(), Feature.COPY_CONNECTION_TREE_ITEMS)) {
            return;
        }
        Object[] selection = getSelectedData();
        if (selection == null || selection.length == 0) {
            return;
        }
        clipboard = new TreeSelectionModel();
        DatabaseNode oneDB = null;
        for (Object obj : selection) {
            if (!(obj instanceof GridFsBucketNode)) {
                clipboard.buckets.clear();
                return;
            }
            GridFsBucketNode bu = (GridFsBucketNode) obj;
            clipboard.buckets.add(bu);
            if (oneDB == null) {
                oneDB = bu.getDatabase();
            } else if (oneDB != bu.getDatabase()) {
                clipboard.buckets.clear();
                return;
            }
        }

        MessageDialogs.openNotice(appWindow.getShell(), "Copy Buckets", "How to copy buckets between databases:\n\n" +
                "Right-click your target database, then choose \"Paste Buckets\".",
                2, "copy_collections",
                new String[] { IDialogConstants.OK_LABEL}, 0, -1);
    }

    /**
     * Opens the create-view editor for the first selected view; other node types are ignored.
     */
    public void openSelectedView2() {
        Object single = getFirstSelected();
        if (single instanceof ViewSource) {
            appWindow.openCreateViewFor((ViewSource) single);
        }
    }

    /**
     * A NamedItem opens the view editor based on that item, a database or views folder starts an
     * empty one, and anything else is ignored.
     */
    public void openSelectedObject() {
        Object single = getFirstSelected();
        if (single instanceof NamedItem) {
            NamedItem ci = (NamedItem) single;
            appWindow.openCreateView(ci.getConnection(), ci.getDatabaseName(), ci.getName());
        } else if (single instanceof DatabaseNode || single instanceof ViewsFolder) {
            appWindow.addView();
        }
    }

    /**
     * Writes one name per line, joined by the platform line separator. Example: collections a and
     * b copy "a" and "b" on two lines. A selected node that is not a DataSourceNode cancels
     * without copying anything.
     */
    public void copyNames() {
        Object[] selection = getSelectedData();
        if (selection == null || selection.length == 0) {
            return;
        }
        if (!getContextMenuState().showCopyName) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < selection.length; i++) {
            Object selectedItem = selection[i];
            if (! (selectedItem instanceof DataSourceNode)) {
                return;
            } else {
                if (i > 0) sb.append(System.lineSeparator());
                sb.append(((DataSourceNode)selectedItem).getName());
            }
        }
        Clipboard.copyText(sb.toString());
    }

    /**
     * Only acts for exactly one selected node, which must be a ConnectionNode or the cast throws.
     */
    final void exportUri() {
        Object[] selection = getSelectedData();
        if (selection != null && selection.length == 1) {
            app.utils.connman.UriDialog con = new app.utils.connman.UriDialog(appWindow.getShell(), true);
            ConnectionNode cn = (ConnectionNode) selection[0];
            con.setUri(cn.getConnection().getUri());
            con.setSettings(t3.utils.settings.SettingsRegistry.getInstance().node("exportUri"));
            con.setTitle("Export URI");
            con.open();
        }
    }

    /**
     * Needs the alias licence and exactly one selected DataSourceNode.
     */
    public void copyAlias() {
        if (!AppInfo.checkFeature(this.appWindow.getShell(), Feature.ITEM_ALIAS)) {
            return;
        }
        Object[] selection = getSelectedData();
        if (selection == null || selection.length != 1) {
            return;
        }
        Object selectedItem = selection[0];
        if (selectedItem instanceof DataSourceNode) {
            t3.utils.Clipboard.copyText((((DataSourceNode) selectedItem).getAlias()));
        }
    }

    /**
     * Needs the notes licence and exactly one selected DataSourceNode; copies its note as text.
     */
    public void copyAnnotations() {
        if (!AppInfo.checkFeature(this.appWindow.getShell(), Feature.ITEM_ANNOTATIONS)) {
            return;
        }
        Object[] selection = getSelectedData();
        if (selection == null || selection.length != 1) {
            return;
        }
        Object selectedItem = selection[0];
        if (selectedItem instanceof DataSourceNode) {
            t3.utils.Clipboard.copyText((((DataSourceNode) selectedItem).getNote()));
        }
    }

    /**
     * Applies the same per-type checks as the copy shortcuts. A DatabaseNode copies its
     * collections through copyDatabaseCollections, not the databases themselves.
     */
    public void copySelectedItems() {
        if (!AppInfo.checkFeature(tree.getShell(), Feature.COPY_CONNECTION_TREE_ITEMS)) {
            return;
        }
        Object firstElement = getFirstSelected();
        if (firstElement instanceof DatabaseNode) {
            if (getDatabaseMenuState().showCopy) {
                copyDatabaseCollections();
            }
        } else if (firstElement instanceof CollectionsFolder) {
            if (buildDatabaseState().showCopy) {
                copyCollectionGroup();
            }
        } else if (firstElement instanceof BucketsFolder) {
            if (buildBucketState().showCopy) {
                copyBucketGroup();
            }
        } else if (firstElement instanceof ViewsFolder) {
            if (buildCollectionState().showCopy) {
                copyViews2();
            }
        } else if (firstElement instanceof ViewNode) {
            if (getFunctionMenuState().showCopy) {
                copySystemCollections();
            }
        } else if (firstElement instanceof CollectionNode) {
            if (getCollectionMenuState().showCopy) {
                copyCollections();
            }
        } else if (firstElement instanceof ViewSource) {
            if (getViewMenuState().showCopy) {
                copyViews();
            }
        } else if (firstElement instanceof GridFsBucketNode) {
            if (getBucketMenuState().showCopy) {
                copyBuckets();
            }
        } else if (firstElement instanceof IndexNode) {
            if (buildDocumentState().showCopy) {
                copyIndexes();
            }
        }
    }

    /**
     * Replaces the clipboard with every selected database. loaded becomes true once at least one
     * database is added, which marks them for pasting onto a connection. The notice is shown even
     * when no database was selected.
     */
    public void copyDatabases() {
        if (!AppInfo.checkFeature(tree.getShell(), Feature.COPY_CONNECTION_TREE_ITEMS)) {
            return;
        }
        final List<DataSourceNode> selection = getSelectedItems();
        clipboard = new TreeSelectionModel();

        selection.stream()
                .filter(node -> node instanceof DatabaseNode)
                .map(node -> (DatabaseNode) node)
                .forEach(db -> {
                    // A database with no loaded children has them fetched through the content
                    // provider, so the copied node carries its collections.
                    if (db.isEmpty()) {
                        // loads the children of a database that has not been expanded yet
                        ConnectionTreeContentProvider ctcp = (ConnectionTreeContentProvider) getTreeViewer().getContentProvider();
                        ctcp.getChildren(db);
                    }
                    clipboard.nodes.add(db);
                    clipboard.loaded = true;
                });

        MessageDialogs.openNotice(appWindow.getShell(), "Copy Databases", "How to copy databases between servers:\n\n" +
                        "Right-click your target server, then choose \"Paste Database\".",
                2, "CopyDataBasesBetweenServers",
                new String[] { IDialogConstants.OK_LABEL}, 0, -1);
    }

    /**
     * Copies one accessible database for pasting its collections into another database. loaded
     * stays false, which lets getDatabaseMenuState offer Paste.
     */
    public void copyDatabaseCollections() {
        if (!AppInfo.checkFeature(tree.getShell(), Feature.COPY_CONNECTION_TREE_ITEMS)) {
            return;
        }
        Object obj = getSingleSelected();
        if (obj instanceof DatabaseNode) {
            final DatabaseNode db = (DatabaseNode) obj;

            if (db.isInaccessible()) {
                return;
            } else {
                clipboard = new TreeSelectionModel();
                clipboard.nodes.add(db);
            }

            MessageDialogs.openNotice(appWindow.getShell(), "Copy Collections", "How to copy collections between databases:\n\n" +
                            "Right-click your target database, then choose \"Paste Collections\".",
                    2, "copy_collections",
                    new String[] { IDialogConstants.OK_LABEL}, 0, -1);
        }
    }

    /**
     * The folder must be loaded and non-empty. The clipboard holds the list returned by the
     * folder's getItems.
     */
    public void copyCollectionGroup() {
        if (!AppInfo.checkFeature(tree.getShell(), Feature.COPY_CONNECTION_TREE_ITEMS)) {
            return;
        }
        Object obj = getSingleSelected();
        if (obj instanceof CollectionsFolder) {
            CollectionsFolder cGroup = (CollectionsFolder) obj;

            if (!cGroup.isLoaded()) {
                return;
            }

            if (cGroup.getChildCount() == 0) {
                return;
            }

            clipboard = new TreeSelectionModel();
            clipboard.collections = cGroup.getItems();

            MessageDialogs.openNotice(appWindow.getShell(), "Copy Collections", "How to copy collections between databases:\n\n" +
                            "Right-click your target database, then choose \"Paste Collections\".",
                    2, "copy_collections",
                    new String[] { IDialogConstants.OK_LABEL}, 0, -1);
        }
    }

    /**
     * Same rules as copyCollectionGroup, for the buckets folder.
     */
    public void copyBucketGroup() {
        if (!AppInfo.checkFeature(tree.getShell(), Feature.COPY_CONNECTION_TREE_ITEMS)) {
            return;
        }
        Object obj = getSingleSelected();
        if (obj instanceof BucketsFolder) {
            BucketsFolder bGroup = (BucketsFolder)  obj;

            if (!bGroup.isLoaded()) {
                return;
            }

            if (bGroup.getChildCount() == 0) {
                return;
            }

            clipboard = new TreeSelectionModel();
            clipboard.buckets = bGroup.getItems();

            MessageDialogs.openNotice(appWindow.getShell(), "Copy Buckets", "How to copy buckets between databases:\n\n" +
                            "Right-click your target database, then choose \"Paste Buckets\".",
                    2, "copy_collections",
                    new String[] { IDialogConstants.OK_LABEL}, 0, -1);
        }
    }

    /**
     * Same rules for the views folder; the notice uses MessageDialog.INFORMATION as its icon.
     */
    public void copyViews2() {
        if (!AppInfo.checkFeature(tree.getShell(), Feature.COPY_CONNECTION_TREE_ITEMS))
            return;
        Object sel = getSingleSelected();
        if (sel instanceof t3.utils.opentree.folders.ViewsFolder) {
            t3.utils.opentree.folders.ViewsFolder root = (t3.utils.opentree.folders.ViewsFolder) sel;
            if (root.isLoaded() == false)
                return;
            if (root.getChildCount() == 0)
                return;

            clipboard = new TreeSelectionModel();
            clipboard.views = root.getItems();

            MessageDialogs.openNotice(appWindow.getShell(), "Copy Views",
                    "How to copy views between databases:\n\n" +
                    "Right-click your target database, then choose \"Paste Views\".",
                    MessageDialog.INFORMATION, "copy_collections", 
                    new String [] { IDialogConstants.OK_LABEL }, 0, -1);

            return;
        }
    }

    @Deprecated
    public boolean hasCopiedViews() {
        return clipboard.collections.isEmpty() == false;
    }

    @Deprecated
    public boolean hasCopiedNodes() {
        return clipboard.nodes.isEmpty() == false;
    }

    /**
     * Sends selection statistics for a single database or collection. For a collection, the
     * document count is logged only once per connection.database.collection key.
     */
    public void logSelectedDocumentCount() {
        Object [] data = getSelectedData();
        if (data == null || data.length != 1) {
            return;
        } else if (data[0] instanceof DatabaseNode) {
            DatabaseNode db = (DatabaseNode) data[0];
            Connection3 conn = db.getConnection();
            if (conn == null) {
                return;
            }

            conn.getStatsService().databaseSelected(db.getName());
        } else if (data[0] instanceof CollectionNode) {
            CollectionNode node = (CollectionNode) data[0];
            Connection3 conn = node.getConnection();
            if (conn == null) {
                return;
            }
            conn.getStatsService().collectionSelected(node.getDatabaseName(), node.getName());

            String key = node.getConnectionNode()
                    .getName() + "." + node.getDatabaseName() + "." + node.getName();
            if (ActivityLogger.INSTANCE.isCollectionDataAlreadySent(key)) {
                return;
            }
            ListenableFuture<Document2> docCount =
                    conn.getStatsService().fetchStats(node.getDatabaseName(),
                            node.getName());
            docCount.addListener(
                    () -> {
                        Document2 d = null;
                        try {
                            // The listener runs after the future has completed, so the 100 ms
                            // timeout does not wait. Failures are ignored and leave d null.
                            d = docCount.get(100, TimeUnit.MILLISECONDS);
                        } catch (Exception e) {
                            // ignore
                        }
                        if (d != null) {
                            Object o = d.getValueByPath("count");
                            if (o instanceof Number) {
                                // The count is logged only when the "count" path holds a Number,
                                // narrowed to int.
                                ActivityLogger.INSTANCE.logDocumentCount(node,
                                        ((Number) o).intValue());
                            }
                        }
                    }, Runnable::run);
        }
    }

    /**
     * Opens current operations scoped to a connection, a database, or a database and collection.
     * An inaccessible database returns, and other node types are ignored.
     */
    void reloadSelectedItem() {
        Object sel = getFirstSelected();
        if (sel == null) {
            return;
        }

        DatabaseNode db = null;
        CollectionNode coll = null;
        Connection3 conn;
        if (sel instanceof ConnectionNode) {
            conn = ((ConnectionNode) sel).getConnection();
        } else {
            if (sel instanceof CollectionNode) {
                coll = (CollectionNode) sel;
                db = coll.getDatabase();
            } else if (sel instanceof DatabaseNode) {
                db = (DatabaseNode) sel;
            } else if (sel instanceof IndexNode) {
                IndexNode ixItem = (IndexNode) sel;
                db = ixItem.getDatabase();
            } else {
                return;
            }

            if (db.isInaccessible()) {
                return;
            }

            conn = db.getConnectionNode().getConnection();
        }

        appWindow.openCurrentOperations(appWindow.getTabs(), conn, db != null ?
                db.getName() : null, coll != null ? coll.getName() : null);
    }

    /**
     * Reloads the stored-functions panel only for a single selection whose resolveTarget finds
     * one.
     */
    private void refreshSelectedDetails() {
        Object [] data = getSelectedData();
        if (data == null || data.length != 1)
            return;

        ItemPanel details = resolveTarget();
        if (details != null)
            details.reload();
    }

    /**
     * Every selected node must be a FunctionItem or the cast throws; the names are passed to the
     * panel so it selects those functions.
     */
    private void passSelectedNames() {
        Object [] data = getSelectedData();
        if (data == null || data.length == 0)
            return;

        ItemPanel details = resolveTarget();
        if (details != null) {
            @SuppressWarnings("unchecked")
            List<String> names = Arrays.stream(data)
                    .map(FunctionItem.class::cast)
                    .map(NamedItem::getName)
                    .collect(Collectors.toList());

            details.selectFunctions(names);
        }
    }

    /**
     * A null name from the dialog means cancel. The tree is renamed only when the service reports
     * success, and errors are shown in a dialog.
     */
    private void renameFunction() {
        Object [] data = getSelectedData();
        if (data == null || data.length != 1)
            return;

        FunctionItem selected = (FunctionItem) data[0];

        String oldName = selected.getName();

        String newName = DialogHelper.askNewName(appWindow.getShell(), oldName);
        if (newName == null)
            return;

        appWindow.getController()
                .getFunctionService()
                .renameFunction(selected.getConnection(),
                        selected.getDatabaseName(), oldName, newName,
                        DialogHelper.createProgress(appWindow.getShell(),
                                "Rename function"),
                        (Consumer<Boolean>) result -> {
                            if (result) {
                                appWindow.renameField(
                                        selected.getConnection(),
                                        selected.getDatabaseName(),
                                        oldName, newName);
                            }
                },
                (Consumer<Throwable>) t -> DialogHelper.showError(appWindow.getShell(), t));
    }

    /**
     * Every selected node must be a FunctionItem. The connection and database come from the first
     * item's parent folder, so all items are expected in that folder. Nothing is removed without
     * confirmation.
     */
    private void removeFunctions() {
        Object [] data = getSelectedData();
        if (data == null || data.length == 0)
            return;

        @SuppressWarnings("unchecked")
        List<FunctionItem> selected = Arrays.stream(data)
                .map(FunctionItem.class::cast)
                .collect(Collectors.toList());

        List<String> allNames = selected.stream()
                .map(NamedItem::getName)
                .collect(Collectors.toList());

        t3.utils.opentree.folders.FunctionsFolder db =
                (t3.utils.opentree.folders.FunctionsFolder) selected.get(0).getParentFolder();

        String message = DialogHelper.removeConfirmation(allNames);
        boolean result = DialogHelper.confirm(appWindow.getShell(), message);
        if (result == false)
            return;

        appWindow.getController()
                .getFunctionService()
                .removeFunctions(db.getConnection(),
                        db.getDatabaseName(),
                        allNames,
                        () -> appWindow.removeFields(db.getConnection(), db.getDatabaseName(), allNames),
                        t -> MessageDialogs.showError(appWindow.getShell(), "Remove functions", "Failed to remove function(s).", t)
                );
    }

    /**
     * Expects exactly one UsersNode. The edit view opens only when the dialog returns OK.
     */
    private void editView() {
        Object [] items = getSelectedData();
        if (items == null || items.length != 1)
            return;

        UsersNode view = (UsersNode) items[0];
        UserDialog dlg = new UserDialog(appWindow.getShell(), true,
                appWindow.getController().getUserService());

        dlg.setDatabase(view.getConnection(), view.getDatabaseName());

        int result = dlg.open();
        if (result == IDialogConstants.OK_ID) {
            appWindow.addIndex(view.getConnection(), view.getDatabaseName(), dlg.getUser());
        }
    }

    /**
     * The dialog opens in edit mode with the user's current roles; the window is updated only on
     * OK.
     */
    private void editUser() {
        Object [] rawData = getSelectedData();
        if (rawData == null || rawData.length != 1)
            return;

        t3.utils.opentree.UserItem data = (t3.utils.opentree.UserItem) rawData[0];
        UserDialog dlg = new UserDialog(appWindow.getShell(), false, appWindow.getController().getUserService());

        dlg.setDatabase(data.getConnection(), data.getDatabaseName());
        dlg.setRoles(data.getUser().getRoles());

        int result = dlg.open();
        if (result == IDialogConstants.OK_ID) {
            appWindow.updateIndex(data.getConnection(), data.getDatabaseName(),
                    data.getName(), dlg.getUser());
        }
    }

    /**
     * Every selected item must be a UserItem. Connection and database come from the first item's
     * parent UsersNode.
     */
    private void dropUsers() {
        Object [] objs = getSelectedData();
        if (objs == null || objs.length == 0)
            return;

        @SuppressWarnings("unchecked")
        List<t3.utils.opentree.UserItem> selected = Arrays.stream(objs).map(t3.utils.opentree.UserItem.class::cast)
                .collect(Collectors.toList());

        List<t3.utils.auth.model.UserRecord> allData = selected.stream()
                .map(t3.utils.opentree.UserItem::getUser)
                .collect(Collectors.toList());

        String message;
        // Example: one user reads "Drop user "x"?"; three read "Drop 3 users?".
        if (allData.size() == 1) {
            message = "Drop user \"" + allData.get(0).getName() + "\"?";
        } else {
            message = "Drop " + allData.size() + " users?";
        }

        if (MessageDialogs.confirm(appWindow.getShell(),
                "Drop User", message) == false) {
            return;
        }

        Display display = appWindow.getShell().getDisplay();

        UsersNode view = (UsersNode) selected.get(0).getParentFolder();
        // The success callback removes every selected name from the window; the failure callback
        // removes the names in the list the service hands to it.
        // display::asyncExec runs both callbacks on the UI thread.
        appWindow.getController().getUserService()
                .dropUsers(
                        view.getConnection(), view.getDatabaseName(), allData,
                        ignore -> appWindow.removeIndexes(view.getConnection(), view.getDatabaseName(),
                                allData.stream()
                                    .map(t3.utils.auth.model.UserRecord::getName)
                                    .collect(Collectors.toList()))
                        ,
                        (dropped, offender, t) -> {
                            appWindow.removeIndexes(view.getConnection(), view.getDatabaseName(),
                                    dropped.stream()
                                        .map(t3.utils.auth.model.UserRecord::getName)
                                        .collect(Collectors.toList()))
                            ;
                            String offenderName = "";
                            if (offender != null)
                                offenderName = offender.getName();
                            MessageDialogs.showError(appWindow.getShell(), "Drop Users",
                                    "Failed to drop user \"" + offenderName +"\"", t);
                        },
                        display::asyncExec);
    }

    /**
     * Starts a new role with an empty name and USER type in the folder's database. The window adds
     * it only on OK.
     */
    private void addRole() {
        Object [] rawData = getSelectedData();
        if (rawData == null || rawData.length != 1)
            return;

        t3.utils.opentree.folders.GroupNode data = (t3.utils.opentree.folders.GroupNode) rawData[0];
        UserEditDialog dlg = new UserEditDialog(appWindow.getShell(), appWindow.getController().getUserService(), EditMode.ADD_NEW_2_6);
        dlg.setConnection(data.getConnection());
        t3.utils.auth.model.RoleRecord rr = new t3.utils.auth.model.RoleRecord("", data.getDatabaseName());
        rr.setType(t3.utils.security.principal.PrincipalType.USER);
        dlg.setRole(rr);

        int result = dlg.open();
        if (result == IDialogConstants.OK_ID) {
            appWindow.addDocument(data.getConnection(), data.getDatabaseName(), dlg.getRole());
        }
    }

    /**
     * Roles whose type is not USER open read-only, and OK does not write them back.
     */
    private void editRole() {
        Object [] rawData = getSelectedData();
        if (rawData == null || rawData.length != 1)
            return;

        t3.utils.opentree.RoleItem data = (t3.utils.opentree.RoleItem) rawData[0];
        t3.utils.auth.model.RoleRecord rr = data.getRole();
        EditMode mode;
        if (rr.getType().equals(t3.utils.security.principal.PrincipalType.USER) == false)
            mode = EditMode.VIEW_2_6;
        else
            mode = EditMode.EDIT_2_6;

        UserEditDialog dlg = new UserEditDialog(appWindow.getShell(),
                appWindow.getController().getUserService(),
                mode);

        dlg.setConnection(data.getConnection());
        dlg.setRole(rr);

        int result = dlg.open();
        if (result == IDialogConstants.OK_ID) {
            if (mode != EditMode.VIEW_2_6) {
                appWindow.updateDocument(data.getConnection(), data.getDatabaseName(), dlg.getRole());
            }
        }
    }

    /**
     * Same flow as dropUsers. dropRoles gets no database name, and both callbacks remove only the
     * names in the dropped list they receive.
     */
    private void removeRoles() {
        Object [] objs = getSelectedData();
        if (objs == null || objs.length == 0)
            return;

        @SuppressWarnings("unchecked")
        List<t3.utils.opentree.RoleItem> selected = Arrays.stream(objs).map(t3.utils.opentree.RoleItem.class::cast)
                .collect(Collectors.toList());

        @SuppressWarnings("unchecked")
        List<t3.utils.auth.model.RoleRecord> allData = selected.stream()
                .map(t3.utils.opentree.RoleItem::getRole)
                .collect(Collectors.toList());

        String message;
        if (allData.size() == 1) {
            message = "Remove role \"" + allData.get(0).getName() + "\"?";
        } else {
            message = "Remove " + allData.size() + " roles?";
        }

        if (MessageDialogs.confirm(appWindow.getShell(),
                "Remove Roles", message) == false) {
            return;
        }

        Display display = appWindow.getShell().getDisplay();

        t3.utils.opentree.folders.GroupNode view = (t3.utils.opentree.folders.GroupNode) selected.get(0).getParentFolder();
        appWindow.getController().getUserService()
                .dropRoles(
                        view.getConnection(), allData,
                        dropped -> appWindow.removeDocuments(view.getConnection(), view.getDatabaseName(),
                                dropped.stream()
                                        .map(t3.utils.auth.model.RoleRecord::getName)
                                        .collect(Collectors.toList()))
                        ,
                        (dropped, offender, t) -> {
                            appWindow.removeDocuments(view.getConnection(), view.getDatabaseName(),
                                    dropped.stream()
                                            .map(t3.utils.auth.model.RoleRecord::getName)
                                            .collect(Collectors.toList()))
                            ;
                            String offenderName = "";
                            if (offender != null)
                                offenderName = offender.getName();
                            MessageDialogs.showError(appWindow.getShell(), "Remove Roles",
                                    "Failed to remove role \"" + offenderName +"\"", t);
                        },
                        display::asyncExec);
    }

    /**
     * Marks the node shown and adds it to a proxy under the data of the tree's first top-level
     * item. An existing proxy for the same connection node is reused, matched by equals. Both that
     * root and the connection node are refreshed.
     */
    final void showItem() {
        Object obj = getFirstSelected();
        if (!(obj instanceof DataSourceNode))
            return;

        DataSourceNode item = (DataSourceNode) obj;
        item.setShownInTree(true);

        TreeData source = (TreeData) tree.getItem(0).getData();

        ConnectionNode connNode = item.getConnectionNode();
        if (connNode == null)
            return;

        ConnectionProxyNode proxy = null;
        for (ConnectionProxyNode node : source.getItems()) {
            if (node.getConnectionNode().equals(connNode)) {
                proxy = node;
                break;
            }
        }

        if (proxy == null) {
            proxy = new ConnectionProxyNode(source, connNode);
        }

        proxy.addChild(item);

        treeViewer.refresh(source, true);
        treeViewer.update(source, null);
        treeViewer.refresh(connNode, true);
        treeViewer.update(connNode, null);
    }

    /**
     * Reverses showItem. The proxy is removed from the root once its last child is gone; no proxy
     * means nothing to hide.
     */
    final void hideItem() {
        Object obj = getFirstSelected();
        if (!(obj instanceof DataSourceNode))
            return;

        DataSourceNode item = (DataSourceNode) obj;
        item.setShownInTree(false);

        TreeData source = (TreeData) tree.getItem(0).getData();

        ConnectionNode connNode = item.getConnectionNode();
        if (connNode == null)
            return;

        ConnectionProxyNode proxy = null;
        for (ConnectionProxyNode node : source.getItems()) {
            if (node.getConnectionNode().equals(connNode)) {
                proxy = node;
                break;
            }
        }

        if (proxy == null)
            return;

        proxy.removeChild(item);

        if (proxy.getChildren().isEmpty()) {
            source.removeProxy(proxy);
        }

        treeViewer.refresh(source, true);
        treeViewer.update(source, null);
        treeViewer.refresh(connNode, true);
        treeViewer.update(connNode, null);
    }

    /**
     * Stores the trimmed dialog value as the alias, then refreshes through
     * refreshItem(DataSourceNode), which also notifies listeners and closes affected panels.
     */
    void editAlias(boolean isEdit) {
        if (!AppInfo.checkFeature(appWindow.getShell(), Feature.ITEM_ALIAS))
            return;

        Object obj = getFirstSelected();
        if (!(obj instanceof DataSourceNode))
            return;
        DataSourceNode item = (DataSourceNode) obj;

        String message = "%s Alias for %s. Aliases are only saved locally.";
        InputDialog dlg = new AliasNameDialog(this, appWindow.getShell(),
                isEdit ? "Edit Alias" : "Add Alias",
                isEdit ? String.format(message, "Edit the", item.getName())
                        : String.format(message, "Add an", item.getName()),
                item);
        int result = dlg.open();
        if (result != IDialogConstants.OK_ID)
            return;

        item.setAlias(dlg.getValue().trim());
        refreshItem(item);
    }

    final void clearAlias() {
        if (!AppInfo.checkFeature(appWindow.getShell(), Feature.ITEM_ALIAS))
            return;

        Object obj = getFirstSelected();
        if (!(obj instanceof DataSourceNode))
            return;
        DataSourceNode item = (DataSourceNode) obj;
        item.clearAlias();
        refreshItem(item);
    }

    /**
     * Notifies listeners first, then asks panels about the database name; for a collection that is
     * its database's name. The item and then the whole viewer are refreshed.
     */
    private void refreshItem(DataSourceNode item) {
        fireItemChanged(item);
        if (item instanceof CollectionNode) {
            CollectionNode node = (CollectionNode) item;
            disposePanelsFor(item.getConnection(), node.getDatabase().getName());
        } else if (item instanceof DatabaseNode) {
            DatabaseNode node = (DatabaseNode) item;
            disposePanelsFor(item.getConnection(), node.getName());
        }
        treeViewer.refresh(item, true);
        treeViewer.update(item, null);
        treeViewer.refresh();
    }

    /**
     * Saves the note and refreshes only the node, so the PaintItem listener draws or removes the
     * note icon.
     */
    void editNote(boolean isEdit) {
        if (!AppInfo.checkFeature(appWindow.getShell(), Feature.ITEM_ANNOTATIONS))
            return;

        Object obj = getFirstSelected();
        if (!(obj instanceof DataSourceNode))
            return;
        DataSourceNode item = (DataSourceNode) obj;

        StyledString message = TextUtils2.styledName(item.getName(), item.getTypeLabel());
        NoteDialog dlg = new NoteDialog(appWindow.getShell(),
                isEdit ? "Edit Note" : "Add Note",
                isEdit ? new StyledString("Edit the Note for ").append(message)
                        : new StyledString("Add a Note for ").append(message),
                item.getNote());

        int result = dlg.open();
        if (result != IDialogConstants.OK_ID)
            return;

        item.setNote(dlg.getValue());
        treeViewer.refresh(item, true);
        treeViewer.update(item, null);
    }

    final void clearNote() {
        if (!AppInfo.checkFeature(appWindow.getShell(), Feature.ITEM_ANNOTATIONS))
            return;

        Object obj = getFirstSelected();
        if (!(obj instanceof DataSourceNode))
            return;
        DataSourceNode item = (DataSourceNode) obj;
        item.clearNote();
        treeViewer.refresh(item, true);
        treeViewer.update(item, null);
    }

    final void noOp() {
    }


    public TreeSelectionModel getClipboard() {
        return clipboard;
    }

    /**
     * Null when the tree is disposed. Otherwise it holds each selected item's data in SWT's
     * selection order, which may include null.
     */
    private Object [] getSelectedData() {
        if (tree.isDisposed())
            return null;
        TreeItem [] items = tree.getSelection();
        if (items == null)
            return null;
        return Arrays.stream(items)
                .map(Widget::getData)
                .toArray();
    }

    /**
     * Keeps only DataSourceNodes and returns an empty list for a disposed tree, never null.
     */
    public List getSelectedItems() {
        if (tree.isDisposed())
            return new ArrayList<>();
        TreeItem [] items = tree.getSelection();
        if (items == null)
            return new ArrayList<>();
        List result = new ArrayList<>();

        for (TreeItem item : items) {
            Object data = item.getData();
            if (data instanceof DataSourceNode) {
                result.add((DataSourceNode) data);
            }
        }

        return result;
    }

    /**
     * First element in SWT's selection order, or null for an empty selection.
     */
    private Object getFirstSelected() {
        Object [] sel = getSelectedData();
        if (sel.length == 0)
            return null;
        return sel[0];
    }

    /**
     * Null unless exactly one item is selected.
     */
    private Object getSingleSelected() {
        Object [] sel = getSelectedData();
        if (sel.length != 1)
            return null;
        return sel[0];
    }

    /**
     * Nodes that are not DataSourceNodes are ignored. Zero or one distinct connection gives true.
     * Example: two databases of A and a folder of A give true.
     */
    private boolean allSameConnection(Object [] objs) {
        return Arrays.stream(objs)
                .filter(item -> item instanceof DataSourceNode)
                .map(item ->
                        ((DataSourceNode) item).getConnection())
                .distinct()
                .count() <= 1;
    }

    /**
     * Compares by server key. Example: databases copied from a server and the same server's
     * connection selected gives false, hiding Paste Databases.
     */
    private boolean noneAlreadyCopied(Object [] objs) {
        Set alreadyCopied = (Set) clipboard.nodes.stream()
                .map(item -> ((DataSourceNode) item).getConnection()
                        .getServerKey())
                .collect(Collectors.toSet());
        return Arrays.stream(objs)
                .filter(item -> item instanceof DataSourceNode)
                .map(item ->
                        ((DataSourceNode) item).getConnection())
                .map(Connection3::getServerKey)
                .noneMatch(alreadyCopied::contains);
    }

    /**
     * Only IndexNodes take part, compared by their database. A selection without indexes gives
     * true.
     */
    private boolean allSameCollection(Object [] objs) {
        return Arrays.stream(objs)
                .filter(item -> item instanceof IndexNode)
                .map(item ->
                        ((IndexNode) item).getDatabase())
                .distinct()
                .count() <= 1;
    }

    /**
     * Searches only top-level items and matches the connection's id.
     */
    public Connection3 findConnection(UUID connectionId) {
        TreeItem treeItem = findTreeItem(connectionId);
        if (treeItem != null && treeItem.getData() instanceof ConnectionNode) {
            return ((ConnectionNode) treeItem.getData()).getConnection();
        }
        return null;
    }

    private TreeItem findTreeItem(UUID connectionId) {
        Tree tree = getTree();
        if (WidgetUtils.isDisposed(tree)) {
            return null;
        }

        for (TreeItem aChild : tree.getItems()) {
            Object data = aChild.getData();
            if (data instanceof ConnectionNode) {
                ConnectionNode connNode = (ConnectionNode) data;
                if (connNode.getConnection().getId().equals(connectionId)) {
                    return aChild;
                }
            }
        }
        return null;
    }

    @Override
    public boolean isPersistent() {
        return true;
    }


    @Override
    public String getStateId() {
        // Same key as TREE_KEY, under which open loads the saved state.
        return "OpenConnectionsTree";
    }

    public final ViewState createState() {
        ViewState state = new ViewState();
        writeState(state);
        return state;
    }

    /**
     * Saves each top-level connection node's state map plus its expanded flag as a data string, in
     * display order; other top-level items are not saved.
     */
    public void writeState(ViewState memento) {
        List<String> nodeStates = new ArrayList<>();

        for (TreeItem aChild : getTree().getItems()) {
            if (aChild.getData() instanceof ConnectionNode) {
                ConnectionNode cn = (ConnectionNode) aChild.getData();
                PropertyMap mp = new PropertyMap(cn.getState().toMap());
                mp.put("expanded", aChild.getExpanded());
                nodeStates.add(mp.toData());
            }
        }

        memento.put("connectionNodes", nodeStates);
    }

    // Re-creates each saved connection node and restores whether it was expanded.
    public void readState(ViewState memento) {
        @SuppressWarnings("unchecked")
        List<String> nodeStates = (List<String>) memento.get("connectionNodes");
        // "connectionNodes" must be present, and each entry must hold "expanded", or the cast and
        // unboxing below throw. Each node is restored in its own runAfterRestore task.
        nodeStates.stream()
                .map(PropertyMap::new)
                .forEach(mp ->
            runAfterRestore(() -> {
                ParamMap params = new ParamMap();
                ConnectionNode cn = CopyOperation.read(
                        ConnectionNode.class,
                        mp.toData(), params);

                if (cn != null) {
                    appWindow.getController().getConnectionNodes().add(cn);
                    // The stored value is a Boolean, unboxed here; a missing key throws at this
                    // point.
                    boolean expanded = (Boolean) mp.get("expanded");
                    if (expanded) {
                        WidgetUtils.runIfAlive(getTree(), (Runnable) () ->
                                treeViewer.setExpandedState(cn, true));
                    }
                    UUID connId = cn.getConnection().getId();
                    appWindow.getController().restoreConnection(connId);
                }
                // Runs once per saved node, including when CopyOperation.read gives null.
                refreshTree(true);
            })
        );
    }

    @Override
    public PropertyBag getState() {
        // Builds a new snapshot on every call through createState.
        return createState();
    }

	// Members the menus, the listeners and the main window call on the tree.

	private Connection3 resolveConnectionFor(Object node) {
		// The node must be a DataSourceNode or the cast throws.
		return ((DataSourceNode) node).getConnection();
	}

	public boolean hasSelection() {
		return tree.getSelectionCount() > 0;
	}

	/** True when the tree shows no open connection. */
	public boolean isEmpty() {
		// Reads the controller's connection nodes, not the SWT items.
		return appWindow.getController().getConnectionNodes().isEmpty();
	}

	/**
	 * True when the tree is the part in use (it has the focus) and its first selected node belongs
	 * to a connection that is open; otherwise the menus act on the active tab.
	 */
	public boolean isActive() {
		// Requires keyboard focus and a first selected DataSourceNode with a connected connection.
		Object selected = getFirstSelected();
		return tree.isFocusControl() && selected instanceof DataSourceNode && ((DataSourceNode) selected).getConnection() != null
				&& ((DataSourceNode) selected).getConnection().isConnected();
	}

	/** Reads the selected database or folder again; other nodes refresh their whole connection. */
	public void refreshSelectedItem() {
		Object selected = getFirstSelected();
		if (selected instanceof DatabaseNode) {
			refreshDatabase((DatabaseNode) selected);
		} else if (selected instanceof ConnectionHost) {
			// A ConnectionHost reloads its database; any other DataSourceNode asks the controller
			// to refresh the node within its connection.
			refreshDatabase(((ConnectionHost) selected).getDatabase());
		} else if (selected instanceof DataSourceNode) {
			appWindow.getController().refresh(((DataSourceNode) selected).getConnection(), selected, null);
		}
	}

	public void refreshAll() {
		// Refreshes each top-level connection in display order through the controller.
		for (Connection3 connection : getAllConnections()) {
			appWindow.getController().refreshConnection(connection);
		}
	}

	/** Reads the loaded folders of the database again. */
	public void refreshDatabase(DatabaseNode database) {
		// The callback receives an error argument but runs in any case. Only folders already
		// loaded are reset, so unexpanded ones stay lazy. runIfAlive skips the work if the tree is
		// disposed.
		database.getConnection().loadCollections(database.getName(), true, error -> WidgetUtils.runIfAlive(tree, () -> {
			database.forEachFolder(folder -> {
				if (folder.isLoaded()) {
					folder.resetItems();
				}
			});
			treeViewer.refresh(database);
		}));
	}

	/** Refreshes the database, or the whole connection when the database is new to the tree. */
	public void reloadDatabase(Connection3 connection, String databaseName) {
		// An unknown database falls back to refreshing the whole connection, so a new database
		// shows up.
		DatabaseNode database = findDatabaseNode(connection, databaseName);
		if (database != null) {
			refreshDatabase(database);
		} else {
			appWindow.getController().refresh(connection, null, null);
		}
	}

	/** Lists a collection's indexes again when the node is next shown. */
	public void reloadNode(DataSourceNode node) {
		// Only collections are cleared; a null node is skipped.
		if (node instanceof CollectionNode) {
			((CollectionNode) node).clear();
		}
		if (node != null) {
			treeViewer.refresh(node);
		}
	}

	/**
	 * Connections are matched by identity. findMember may return null for a name the connection
	 * does not hold.
	 */
	public DatabaseNode findDatabaseNode(Connection3 connection, String databaseName) {
		for (ConnectionNode node : appWindow.getController().getConnectionNodes()) {
			if (node.getConnection() == connection) {
				return node.findMember(databaseName);
			}
		}
		return null;
	}

	// Tabs and editors that follow the tree; only ConnectionTreeListeners receive its events.

	public void register(Object panel) {
		// Only ConnectionTreeListeners are registered, in dataPanels.
		if (panel instanceof ConnectionTreeListener) {
			addExpandedItem((ConnectionTreeListener) panel);
		}
	}

	public void unregister(Object panel) {
		// Removes any object; no type check is needed for removal.
		dataPanels.remove(panel);
	}

	/**
	 * Only ConnectionTreeListeners are kept in editorPanels.
	 */
	public void attach(Object editor) {
		if (editor instanceof ConnectionTreeListener) {
			editorPanels.add(editor);
		}
	}

	public void detach(Object editor) {
		editorPanels.remove(editor);
	}

	/**
	 * Adds a ConnectionTreeListener to both notification sets; other objects are ignored.
	 */
	public void addListener(Object listener) {
		if (listener instanceof ConnectionTreeListener) {
			addTrackedItem((ConnectionTreeListener) listener);
		}
	}

	public void removeListener(Object listener) {
		// Removes the object from both sets, mirroring addTrackedItem.
		changeListeners.remove(listener);
		listeners.remove(listener);
	}
}
